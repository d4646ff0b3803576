/*
 * Shows one Track in a small info panel: a name line, either a group label or a drive-qualified
 * path, a main icon and two media-type badges. The constructor looks up the views once. After
 * that, setTrack stores the track and calls updateViews, which recomputes every view from the
 * track's flags on each call, or hides the panel when the track is null. An optional BitmapCache,
 * supplied through setThumbnailCache, is checked before a thumbnail is loaded from storage, and
 * any freshly loaded bitmap is added to it.
 */
package com.privilia.mobile.android.zerodrive.view.album;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.privilia.mobile.android.util21.d.AnimatedPanel;
import com.privilia.mobile.android.zerodrive.R;
import com.privilia.mobile.android.zerodrive.data.Track;
import com.privilia.mobile.android.zerodrive.util.BitmapCache;
import com.privilia.mobile.android.zerodrive.util.StorageUtils;

public class PlayFileInfoPanel
   extends AnimatedPanel {
   /**
    * Track drawn by updateViews; null means the panel is hidden.
    */
   private Track track;
   private TextView nameText;
   private TextView pathText;
   private TextView groupText;
   private ImageView audioTypeIcon;
   private ImageView videoTypeIcon;
   private ImageView driveIcon;
   private ImageView iconView;
   /**
    * Optional thumbnail cache; when null, every redraw of an unpinned track loads its thumbnail
    * from storage.
    */
   private BitmapCache thumbnailCache;

   public PlayFileInfoPanel ( Context context, View view )
   {
      super( context, view );
      initEmpty( );
      // findViews reads the inherited view field, so it runs after the super call, and it must run
      // before any updateViews because that method dereferences every view field.
      findViews( );
      setupExtras( );
   }

   @Override
   public void destroy( )
   {
   }

   private void initEmpty( )
   {
   }

   private void findViews( )
   {
      iconView = ( ImageView ) view.findViewById( R.id.PlayFileInfoItemIconImageView );
      audioTypeIcon = ( ImageView ) view.findViewById( R.id.PlayFileInfoItemPlayTypeAudioIconImageView );
      videoTypeIcon = ( ImageView ) view.findViewById( R.id.PlayFileInfoItemPlayTypeVideoIconImageView );
      driveIcon = ( ImageView ) view.findViewById( R.id.PlayFileInfoItemDriveImageView );
      pathText = ( TextView ) view.findViewById( R.id.PlayFileInfoItemPathTextView );

      groupText = ( TextView ) view.findViewById( R.id.PlayFileInfoItemGroupTextView );
      nameText = ( TextView ) view.findViewById( R.id.PlayFileInfoItemNameTextView );
   }

   private void setupExtras( )
   {
   }

   public void updateViews( )
   {
      // A null track hides the panel and returns early, so the views keep whatever the previous
      // track left in them.
      if ( track == null )
      {
         super.hidePanel( );
         return;
      }
      else
      {
         super.showPanel( );
      }

      // Expanded and group-header rows show only the group label; all other rows show a path line
      // instead, with a drive icon only when the track has a drive.
      if ( track.isExpanded( ) )
      {
         driveIcon.setVisibility( View.GONE );
         pathText.setVisibility( View.GONE );
         groupText.setText( track.getDisplayName( ) );
         groupText.setVisibility( View.VISIBLE );
      }
      else if ( track.isGroupHeader( ) )
      {
         driveIcon.setVisibility( View.GONE );
         pathText.setVisibility( View.GONE );
         groupText.setText( track.getDisplayName( ) );
         groupText.setVisibility( View.VISIBLE );
      }
      else if ( track.getDrive( ) == null )
      {
         driveIcon.setVisibility( View.GONE );
         pathText.setText( String.format( "[ Cloud Deleted ] %s", track.getIconUrl( ) ) );
         pathText.setVisibility( View.VISIBLE );
         groupText.setVisibility( View.GONE );
      }
      else
      {
         driveIcon.setVisibility( View.VISIBLE );
         driveIcon.setImageResource( track.getDrive( ).getIconResId( ) );
         // The drive's display name goes in brackets ahead of the URL, e.g. a drive named "Local"
         // and URL "/music/a.mp3" give "[Local]/music/a.mp3".
         pathText.setText( String.format( "[%s]%s",
            track.getDrive( ).getDisplayName( context ),
            track.getIconUrl( ) ) );
         pathText.setVisibility( View.VISIBLE );
         groupText.setVisibility( View.GONE );
      }

      // The name line is hidden for expanded and group-header rows because the group label already
      // shows the display name.
      if ( track.isExpanded( ) || track.isGroupHeader( ) )
      {
         nameText.setVisibility( View.GONE );
      }
      else
      {
         nameText.setText( track.getDisplayName( ) );
         nameText.setVisibility( View.VISIBLE );
      }

      // The icon is made visible up front; only the no-thumbnail fallback with an unrecognised
      // state below turns it INVISIBLE again.
      iconView.setVisibility( View.VISIBLE );
      if ( track.isExpanded( ) )
      {
         iconView.setImageResource( R.drawable.ic_undo_white_96 );
      }
      else if ( track.isPinned( ) )
      {
         if ( track.isGroupHeader( ) )
         {
            iconView.setImageResource( R.drawable.ic_library_music_white_48dp );
         }
         else if ( track.isPlayed( ) )
         {
            iconView.setImageResource( R.drawable.include_child_folder );
         }
         else
         {
            iconView.setImageResource( R.drawable.ic_action_collection );
         }
      }
      else
      {
         // The cache is checked first through onFileUpdated, then storage. A bitmap loaded from
         // storage is put into the cache so the next redraw of the same track can skip storage. If
         // both return null, a state-based placeholder is used.
         Bitmap bitmap = null;
         if ( thumbnailCache != null )
         {
            bitmap = thumbnailCache.onFileUpdated( track );
         }
         if ( bitmap == null )
         {
            bitmap = StorageUtils.loadThumbnail( track );
            if ( bitmap != null && thumbnailCache != null )
            {
               thumbnailCache.put( track, bitmap );
            }
         }
         if ( bitmap == null )
         {
            // 3 = audio, 4 = video
            switch ( track.getState( ) )
            {
            case 3:
               iconView.setImageResource( R.drawable.ic_audiotrack_white_192 );
               iconView.setVisibility( View.VISIBLE );
               break;
            case 4:
               iconView.setImageResource( R.drawable.ic_movie_white_192 );
               iconView.setVisibility( View.VISIBLE );
               break;
            default:
               iconView.setVisibility( View.INVISIBLE );
            }
         }
         else
         {
            iconView.setImageBitmap( bitmap );
            iconView.setVisibility( View.VISIBLE );
         }
      }

      // Badges appear only for pinned, playable rows that are neither expanded nor group headers.
      if ( track.isExpanded( ) || track.isGroupHeader( ) )
      {
         audioTypeIcon.setVisibility( View.GONE );
         videoTypeIcon.setVisibility( View.GONE );
      }
      else if ( !track.isPinned( ) || !track.isPlayable( ) )
      {
         audioTypeIcon.setVisibility( View.GONE );
         videoTypeIcon.setVisibility( View.GONE );
      }
      else
      {
         // 1 = audio, 2 = video, 3 = all media types
         switch ( track.getIndex( ) )
         {
         case 3:
            audioTypeIcon.setVisibility( View.VISIBLE );
            videoTypeIcon.setVisibility( View.VISIBLE );
            break;
         case 1:
            audioTypeIcon.setVisibility( View.VISIBLE );
            videoTypeIcon.setVisibility( View.GONE );
            break;
         case 2:
            audioTypeIcon.setVisibility( View.GONE );
            videoTypeIcon.setVisibility( View.VISIBLE );
            break;
         // Other index values leave both badges with the visibility the previous track gave them.
         default:
            break;
         }
      }
   }

   /**
    * Only the name and path lines are recoloured; the group label keeps its own colour.
    */
   public void setTextColor( int textColor )
   {
      nameText.setTextColor( textColor );
      pathText.setTextColor( textColor );
   }

   public void setTrack( Track track )
   {
      this.track = track;

      updateViews( );
   }

   /**
    * Does not redraw; the cache is used from the next updateViews, for example through setTrack.
    */
   public void setThumbnailCache( BitmapCache thumbnailCache )
   {
      this.thumbnailCache = thumbnailCache;
   }
}
