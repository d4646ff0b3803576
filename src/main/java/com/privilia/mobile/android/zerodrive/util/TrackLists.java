/*
 * Static helpers that turn drive files into Track objects and arrange them as a tree. A parent
 * link is kept two ways: as a Track reference via setParentTrack, and as a parent id stored in the
 * duration field, where -1 marks a top-level track. updateParentIds writes ids from references.
 * attachChildren and collectChildTracks set references from ids, and collectTracks sets them by
 * matching a file's mime type to its parent file's name. Only pinned tracks or files are descended
 * into as parents, and tree walkers work on copies of the caller's list because they remove
 * entries, while the Track objects themselves change in place.
 */
package com.privilia.mobile.android.zerodrive.util;

import android.content.Context;

import com.privilia.mobile.android.zerodrive.comparator.TrackComparator;
import com.privilia.mobile.android.zerodrive.data.DriveFile;
import com.privilia.mobile.android.zerodrive.data.Track;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class TrackLists
{
    
    /**
     * Applies the same change to the track and then each ancestor, so the parent chain must end in
     * null. Example: state 3 with 42.7 sets sync state 42 on every track in the chain. State 4
     * marks owned at 100, state 5 sets -2, and any other state changes nothing but still recurses.
     */
    public static void applyProgress( Track track, int state, float progressInPercent )
    {
        if ( track != null )
        {
            switch ( state )
            {
                case 3:
                    track.setSyncState( (int)progressInPercent );
                    break;
                case 4:
                    track.setOwned( true );
                    track.setSyncState( 100 );
                    break;
                case 5:
                    track.setSyncState( -2 );
                    break;
            }
            
            applyProgress( track.getParentTrack(), state, progressInPercent );
        }
    }
    
    public static ArrayList<Track> audioTracks( ArrayList<Track> tracks )
    {
        ArrayList<Track> audioTracks = new ArrayList<Track>();
        
        for ( Track track : tracks )
        {
            // Keeps only state 3 tracks in input order; videoTracks below does the same for state
            // 4.
            if ( track.getState() == 3 )
                audioTracks.add( track );
        }
        
        return audioTracks;
    }
    
    public static ArrayList<Track> toTracks( ArrayList<DriveFile> mediaFiles )
    {
        ArrayList<Track> tracks = new ArrayList<Track>();
        
        for ( DriveFile mediaFile : mediaFiles )
        {
            // Each file has its path refreshed before copying, through createTrackFromFile.
            tracks.add( TrackLists.createTrackFromFile( mediaFile ) );
        }
        
        return tracks;
    }
    
    public static Track copyTrack( Track t )
    {
        Track copyTrack = new Track();
        copyTrack.copyTrackFrom( t );
        return copyTrack;
    }
    
    public static void reindexTracks( ArrayList<Track> children )
    {
        int index = 0;
        
        for ( Track child : children )
        {
            // Ranks run from 0 to size-1 in list order, so the list must be sorted first if ranks
            // should follow another order.
            child.setSortRank( index );
            index++;
        }
    }
    
    public static void setTrackEnabled( Track obj, boolean enabled )
    {
        if ( obj != null )
        {
            // Visibility is set on the track and on each ancestor, so enabling a child also makes
            // all its parents visible.
            obj.setVisible( enabled );
            setTrackEnabled( obj.getParentTrack(), enabled );
        }
    }
    
    public static void refreshTracks( ArrayList<Track> tracks )
    {
        // Null or empty input does nothing; excluded tracks are skipped, and every other track has
        // its cache file checked.
        if ( tracks != null && tracks.size() != 0 )
        {
            for ( Track track : tracks )
            {
                if ( !track.isExcluded() )
                    MediaFileHelper.validateCache( track, StorageUtils.getCacheFile( track ) );
            }
        }
    }
    
    public static Track createTrack( long parent, DriveFile file )
    {
        // The path refresh runs before copyFrom, so the track copies the file as it is after that
        // call.
        MediaFileHelper.refreshFilePath( file, false );
        
        Track track = new Track();
        
        track.copyFrom( file );
        track.setSharedOrOffline( true, false );
        // Unlike createTrackFromFile, the parent value is also stored as the track number.
        track.setTrackNumber( parent );
        
        return track;
    }
    
    public static void rebuildTree( ArrayList<Track> allTracks )
    {
        // removeChildTracks removes entries as it walks, so it gets a copy and the caller's list
        // keeps its size. Its lasting effect is the per-sibling-group indexes it sets on the
        // shared Track objects.
        ArrayList<Track> mediaTracks = new ArrayList<Track>();
        
        mediaTracks.addAll( allTracks );
        removeChildTracks( -1, mediaTracks );
    }
    
    public static Track createTrackFromFile( DriveFile file )
    {
        MediaFileHelper.refreshFilePath( file, false );
        
        Track track = new Track();
        
        track.copyFrom( file );
        track.setSharedOrOffline( true, false );
        
        return track;
    }
    
    public static ArrayList<Track> childrenOf( Track parent, ArrayList<Track> fullListOfTracks )
    {
        // A null parent selects top-level tracks, whose stored parent id is -1.
        long parentId = parent != null ? parent.getId() : -1;
        ArrayList<Track> les = new ArrayList<Track>();
        
        for ( Track track : fullListOfTracks )
        {
            // Only direct children match, not deeper descendants.
            if ( track.getDuration() == parentId )
            {
                les.add( track );
            }
        }
        
        return les;
    }
    
    public static ArrayList<Track> buildTracks( long parent, Track topLevel, DriveFile topLevelFile, ArrayList<DriveFile> mediaSources )
    {
        ArrayList<Track> tracks = new ArrayList<Track>();
        ArrayList<DriveFile> files = new ArrayList<DriveFile>();
        
        // collectTracks removes each file it uses, so working on a copy leaves mediaSources
        // intact.
        files.addAll( mediaSources );
        
        collectTracks( parent, topLevel, topLevelFile, files, tracks );
        
        return tracks;
    }
    
    public static ArrayList<Track> copyTracks( ArrayList<Track> tracks )
    {
        ArrayList<Track> m = new ArrayList<Track>();
        
        for ( Track t : tracks )
        {
            m.add( copyTrack( t ) );
        }
        
        return m;
    }
    
    public static ArrayList<DriveFile> filterPlayableFiles( ArrayList<DriveFile> mediaFiles )
    {
        ArrayList<DriveFile> filteredFiles = new ArrayList<DriveFile>();
        
        for ( DriveFile file : mediaFiles )
        {
            // A pinned file is kept whatever its state; any other file only when its state is 3 or
            // 4.
            if ( file.isPinned() || file.getState() == 3 || file.getState() == 4 )
                filteredFiles.add( file );
        }
        
        return filteredFiles;
    }
    
    public static ArrayList<Track> collectChildren( Track parent, ArrayList<Track> mediaTracks )
    {
        ArrayList<Track> children = new ArrayList<Track>();
        ArrayList<Track> tracks = new ArrayList<Track>();
        
        // Copied because collectChildTracks removes each track it assigns.
        tracks.addAll( mediaTracks );
        
        collectChildTracks( parent, tracks, children );
        
        return children;
    }
    
    /**
     * A file belongs to a parent when its mime type equals the parent file's name, so topLevelFile
     * and each file's mime type must be non-null. All direct children are added with indexes 0, 1,
     * 2 in source order before any grandchild. Then each pinned child's subtree is appended in
     * turn, with its own index count starting again at 0.
     */
    private static void collectTracks( long parent, Track topLevel, DriveFile topLevelFile, ArrayList<DriveFile> mediaSources, ArrayList<Track> tracks )
    {
        ArrayList<DriveFile> relations = new ArrayList<DriveFile>();
        ArrayList<DriveFile> filesToRemove = new ArrayList<DriveFile>();
        HashMap<DriveFile, Track> fileTrackBindings = new HashMap<DriveFile, Track>();
        int index = 0;
        
        for ( DriveFile file : mediaSources )
        {
            if ( file.getMimeType().equals( topLevelFile.getName() ) )
            {
                Track track = createTrack( parent, file );
                
                track.setParentTrack( topLevel );
                track.setIndex( index++ );
                
                tracks.add( track );
                filesToRemove.add( file );
                
                if ( file.isPinned() )
                {
                    relations.add( file );
                    fileTrackBindings.put( file, track );
                }
            }
        }
        
        // Removal waits until after the loop, because changing the list while iterating over it
        // would throw ConcurrentModificationException; removed files cannot be picked again at
        // deeper levels.
        mediaSources.removeAll( filesToRemove );
        
        for ( DriveFile parentFile : relations )
        {
            // Each pinned file found at this level becomes the parent for the next pass, and
            // fileTrackBindings supplies the track just built for it.
            collectTracks( parent, fileTrackBindings.get( parentFile ), parentFile, mediaSources, tracks );
        }
        
        fileTrackBindings.clear();
        relations.clear();
        filesToRemove.clear();
    }
    
    public static ArrayList<Track> sortPlayableTracks( Context context, ArrayList<Track> mediaTracks, TrackComparator sortMethod )
    {
        ArrayList<Track> tracks = new ArrayList<Track>();
        ArrayList<Track> tracksToRemove = new ArrayList<Track>();
        // Without offline play every track streams; with it only the tracks queued for download
        // (disc number 4) play.
        boolean playAudio = !AppConfig.settings.offlinePlayAudio;
        boolean playVideos = !AppConfig.settings.offlinePlayVideo;
        
        for ( Track track : mediaTracks )
        {
            // The cache is checked for every track, including excluded and hidden ones, before
            // filtering.
            MediaFileHelper.validateCache( track, StorageUtils.getCacheFile( track ) );
            
            if ( !track.isExcluded() && !track.isHidden() )
            {
                switch ( track.getState() )
                {
                    case 3:
                        
                        // Example: with offline audio on, a state 3 track with disc number 2 is
                        // skipped and one with disc number 4 is kept.
                        if ( !playAudio && track.getDiscNumber() != 4 )
                            break;
                        
                        tracks.add( track );
                        break;
                    case 4:
                        
                        if ( !playVideos && track.getDiscNumber() != 4 )
                            break;
                        
                        tracks.add( track );
                        break;
                }
            }
        }
        
        Collections.sort( tracks, sortMethod );
        
        // Tracks not yet played come first, the played ones are appended after them
        for ( Track track : tracks )
        {
            if ( !track.isPlayed() )
                tracksToRemove.add( track );
        }
        
        // Example: sorted A(played), B, C(played) leaves A and C in tracks and B in
        // tracksToRemove; appending gives B, A, C, so each group keeps its sorted order.
        tracks.removeAll( tracksToRemove );
        tracksToRemove.addAll( tracks );
        
        return tracksToRemove;
    }
    
    /**
     * Sets each track's parent reference from its stored parent id, starting at topLevel, where
     * null means id -1, and then recurses into pinned children. Attached tracks are removed from
     * allTracks so deeper levels scan fewer entries. Tracks whose parent is never reached keep
     * their old reference.
     */
    private static void attachChildren( Track topLevel, ArrayList<Track> allTracks )
    {
        long parent = topLevel != null ? topLevel.getId() : -1;
        ArrayList<Track> toRemove = new ArrayList<Track>();
        ArrayList<Track> parents = new ArrayList<Track>();
        
        for ( Track t : allTracks )
        {
            if ( t.getDuration() == parent )
            {
                toRemove.add( t );
                t.setParentTrack( topLevel );
                
                if ( t.isPinned() )
                    parents.add( t );
            }
        }
        
        allTracks.removeAll( toRemove );
        
        for ( Track t : parents )
        {
            attachChildren( t, allTracks );
        }
    }
    
    /**
     * Produces a depth-first order: the top-level tracks are sorted by sorter, and each is
     * followed at once by its sorted subtree. Tracks that cannot be reached from a top-level track
     * through pinned parents are left out of the result.
     */
    public static ArrayList<Track> sortTrackTree( ArrayList<Track> tracks, TrackComparator sorter )
    {
        ArrayList<Track> sortedTracks = new ArrayList<Track>();
        ArrayList<Track> tracksCopy = new ArrayList<Track>();
        
        tracksCopy.addAll( tracks );
        
        ArrayList<Track> parentTracks = topLevelTracks( tracksCopy );
        
        Collections.sort( parentTracks, sorter );
        // Removing the parents first keeps them from being scanned again as children.
        tracksCopy.removeAll( parentTracks );
        
        for ( Track parentTrack : parentTracks )
        {
            sortedTracks.add( parentTrack );
            collectSortedChildTracks( parentTrack, tracksCopy, sortedTracks, sorter );
        }
        
        return sortedTracks;
    }
    
    /**
     * Unlike sortPlayableTracks, excluded tracks are kept and neither the cache check nor the
     * offline settings apply; only hidden tracks and states other than 3 and 4 are dropped.
     */
    public static ArrayList<Track> sortMediaTracks( ArrayList<Track> tracks, TrackComparator sortMethod )
    {
        ArrayList<Track> mediaTracks = new ArrayList<Track>();
        
        for ( Track track : tracks )
        {
            if ( !track.isHidden() )
            {
                switch ( track.getState() )
                {
                    case 3:
                        mediaTracks.add( track );
                        break;
                    case 4:
                        mediaTracks.add( track );
                        break;
                }
            }
        }
        
        Collections.sort( mediaTracks, sortMethod );
        
        return mediaTracks;
    }
    
    public static void relinkTracks( ArrayList<Track> allTracks )
    {
        ArrayList<Track> tracks = new ArrayList<Track>();
        tracks.addAll( allTracks );
        // Works on a copy because attachChildren shrinks the list; only the parent references on
        // the tracks change.
        attachChildren( null, tracks );
    }
    
    /**
     * Clears ownership and sets sync state -2 on the track and every ancestor, the same value
     * applyProgress uses for state 5.
     */
    public static void resetTrackState( Track obj )
    {
        if ( obj != null )
        {
            obj.setOwned( false );
            obj.setSyncState( -2 );
            resetTrackState( obj.getParentTrack() );
        }
    }
    
    public static ArrayList<Track> videoTracks( ArrayList<Track> mediaFiles )
    {
        ArrayList<Track> videoTracks = new ArrayList<Track>();
        
        for ( Track track : mediaFiles )
        {
            if ( track.getState() == 4 )
                videoTracks.add( track );
        }
        
        return videoTracks;
    }
    
    public static ArrayList<Track> topLevelTracks( ArrayList<Track> tracks )
    {
        ArrayList<Track> topLevelTracks = new ArrayList<Track>();
        
        for ( Track track : tracks )
        {
            // Only -1 marks top level; a track whose parent id names no existing track is not
            // returned here.
            if ( track.getDuration() == -1 )
                topLevelTracks.add( track );
        }
        
        return topLevelTracks;
    }
    
    /**
     * Breadth order: all direct children of parent are added, each with its parent reference set,
     * before any of their own children. parent must be non-null because its id is read.
     */
    private static void collectChildTracks( Track parent, ArrayList<Track> mediaTracks, ArrayList<Track> tracks )
    {
        ArrayList<Track> container = new ArrayList<Track>();
        ArrayList<Track> tracksCollected = new ArrayList<Track>();
        
        for ( Track track : mediaTracks )
        {
            if ( track.getDuration() == parent.getId() )
            {
                track.setParentTrack( parent );
                
                container.add( track );
                
                if ( track.isPinned() )
                    tracksCollected.add( track );
            }
        }
        
        tracks.addAll( container );
        mediaTracks.removeAll( container );
        
        for ( Track track : tracksCollected )
        {
            collectChildTracks( track, mediaTracks, tracks );
        }
    }
    
    private static void collectSortedChildTracks( Track parent, ArrayList<Track> mediaTracks, ArrayList<Track> container, TrackComparator sorter )
    {
        ArrayList<Track> tracksCollected = new ArrayList<Track>();
        for ( Track track : mediaTracks )
        {
            if ( track.getDuration() == parent.getId() )
            {
                tracksCollected.add( track );
            }
        }
        
        Collections.sort( tracksCollected, sorter );
        // Removing the group before recursing stops any track from being placed twice.
        mediaTracks.removeAll( tracksCollected );
        
        for ( Track track : tracksCollected )
        {
            container.add( track );
            
            // Each child is followed immediately by its own subtree, which makes the output
            // depth-first.
            if ( track.isPinned() )
                collectSortedChildTracks( track, mediaTracks, container, sorter );
        }
    }
    
    /**
     * Assigns indexes 0, 1, 2 within each sibling group in list order, then recurses into the
     * pinned members; removing the group first means each track is numbered only once.
     */
    private static void removeChildTracks( long parent, ArrayList<Track> mediaTracks )
    {
        ArrayList<Track> tracksCollected = new ArrayList<Track>();
        ArrayList<Track> tracksToRemove = new ArrayList<Track>();
        
        for ( Track track : mediaTracks )
        {
            if ( track.getDuration() == parent )
            {
                tracksToRemove.add( track );
                
                if ( track.isPinned() )
                    tracksCollected.add( track );
            }
        }
        
        int index = 0;
        
        for ( Track track : tracksToRemove )
        {
            track.setIndex( index );
            index++;
        }
        
        mediaTracks.removeAll( tracksToRemove );
        
        for ( Track track : tracksCollected )
        {
            removeChildTracks( track.getId(), mediaTracks );
        }
    }
    
    // Returns the tracks without a parent; every other track takes its parent's id
    public static ArrayList<Track> updateParentIds( ArrayList<Track> tracks )
    {
        ArrayList<Track> rootTracks = new ArrayList<Track>();
        
        for ( Track track : tracks )
        {
            if ( track.getParentTrack() == null )
            {
                rootTracks.add( track );
                continue;
            }
            
            // Writes the parent's id into the duration field, the form that the id-based helpers
            // read. Root tracks keep their current value, so topLevelTracks finds them only if
            // that value is already -1.
            track.setDuration( track.getParentTrack().getId() );
        }
        
        return rootTracks;
    }
    
}
