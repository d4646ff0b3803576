/*
 * Builds scaled thumbnail bitmaps for drive files with MediaMetadataRetriever. When the file's
 * state is 4 a video frame is grabbed; otherwise the embedded picture is decoded. BitmapScaler
 * then fits the result to the width and height hints. The three entry points differ in what they
 * open: a caller-supplied URL with no headers, the file name as a local path chosen by state, or
 * the download URL with an Authorization header built from the drive. Each returns null when
 * nothing could be read, and each releases its retriever in a finally block.
 */
package com.privilia.mobile.android.zerodrive.util;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.privilia.mobile.android.bitmap.BitmapScaler;
import com.privilia.mobile.android.zerodrive.data.Drive;
import com.privilia.mobile.android.zerodrive.data.DriveFile;

import java.io.IOException;
import java.util.HashMap;

public class MediaThumbnails
{
    
    /**
     * Any exception from opening the URL or extracting the picture is printed and null is
     * returned; for state 4 there is no fallback here when no frame can be read.
     */
    public static Bitmap createThumbnailFromUrl( DriveFile file, String translatedUrl, int widthHint, int heightHint )
    {
        Bitmap bitmap = null;
        MediaMetadataRetriever retriever = null;
        
        try
        {
            retriever = new MediaMetadataRetriever();
            HashMap<String, String> headers = new HashMap<String, String>();
            
            // The header map is passed empty, so the URL is opened without extra request headers.
            retriever.setDataSource( translatedUrl, headers );
            
            Bitmap sampledBitmap;
            
            if ( file.getState() == 4 )
            {
                sampledBitmap = retriever.getFrameAtTime();
            }
            else
            {
                // getEmbeddedPicture gives raw image bytes, or null when the media carries none;
                // decoding them is left to BitmapScaler.
                sampledBitmap = BitmapScaler.decodeBitmap( retriever.getEmbeddedPicture() );
            }
            
            if ( sampledBitmap != null )
            {
                bitmap = BitmapScaler.scaleBitmap( sampledBitmap, widthHint, heightHint );
                
                // When scaleBitmap returns a different bitmap, the sampled one is no longer
                // referenced, so it is recycled at once to free its pixel memory. If the same
                // object comes back, it is the result and must not be recycled.
                if ( sampledBitmap != bitmap )
                    sampledBitmap.recycle();
            }
        }
        catch( Exception ex )
        {
            ex.printStackTrace();
        }
        finally
        {
            // Releasing here frees the retriever on success and failure alike; an IOException from
            // release is ignored so it cannot replace the result.
            if ( retriever != null )
                try { retriever.release(); } catch ( IOException e ) { }
        }
        
        return bitmap;
    }
    
    /**
     * Picks the decoder by state: state 2 goes to StorageUtils.decodeFile with the file name as
     * the path, states 3 and 4 go through a retriever opened on that path, and any other state
     * returns null. Exceptions in the retriever branch are swallowed, which also yields null.
     */
    public static Bitmap createThumbnailByType( DriveFile file, int widthHint, int heightHint )
    {
        Bitmap bitmap = null;
        
        switch ( file.getState() )
        {
            case 2:
                bitmap = StorageUtils.decodeFile( file.getName(), widthHint, heightHint );
                break;
            case 3:
            case 4:
                
                MediaMetadataRetriever retriever = null;
                
                try
                {
                    retriever = new MediaMetadataRetriever();
                    retriever.setDataSource( file.getName() );
                    
                    Bitmap sampledBitmap;
                    
                    if ( file.getState() == 4 )
                    {
                        sampledBitmap = retriever.getFrameAtTime();
                        
                        // If no frame can be grabbed, ThumbnailUtils builds a mini-kind video
                        // thumbnail from the same path before giving up.
                        if ( sampledBitmap == null )
                            sampledBitmap = ThumbnailUtils.createVideoThumbnail( file.getName(), MediaStore.Video.Thumbnails.MINI_KIND );
                    }
                    else
                    {
                        sampledBitmap = BitmapScaler.decodeBitmap( retriever.getEmbeddedPicture() );
                    }
                    
                    if ( sampledBitmap != null )
                    {
                        bitmap = BitmapScaler.scaleBitmap( sampledBitmap, widthHint, heightHint );
                        
                        if ( sampledBitmap != bitmap )
                            sampledBitmap.recycle();
                    }
                }
                catch( Exception ex )
                {
                }
                finally
                {
                    if ( retriever != null )
                        try { retriever.release(); } catch ( IOException e ) { }
                }
                
                break;
        }
        
        return bitmap;
    }
    
    /**
     * Reads from the file's download URL, so the result depends on network access; any exception
     * is swallowed and null is returned.
     */
    public static Bitmap createThumbnail( DriveFile file, int widthHint, int heightHint )
    {
        Bitmap bitmap = null;
        MediaMetadataRetriever retriever = null;
        
        try
        {
            retriever = new MediaMetadataRetriever();
            HashMap<String, String> headers = new HashMap<String, String>();
            Drive drive = file.getDrive();
            
            // The header is added only when the drive exists and has a non-empty hash value;
            // scheme S and hash H give the value "S H". Otherwise the URL is opened without
            // authorization.
            if ( drive != null && !TextUtils.isEmpty( drive.getHashValue() ) )
                headers.put( "Authorization", String.format( "%s %s", DriveAuthHelper.getAuthScheme( drive ), drive.getHashValue() ) );
            
            retriever.setDataSource( file.getDownloadUrl(), headers );
            
            Bitmap sampledBitmap;
            
            if ( file.getState() == 4 )
            {
                sampledBitmap = retriever.getFrameAtTime();
                
                // The fallback reads file.getName() as a local path, not the download URL, so it
                // yields a bitmap only when that name points to a readable local video.
                if ( sampledBitmap == null )
                    sampledBitmap = ThumbnailUtils.createVideoThumbnail( file.getName(), MediaStore.Video.Thumbnails.MINI_KIND );
            }
            else
            {
                sampledBitmap = BitmapScaler.decodeBitmap( retriever.getEmbeddedPicture() );
            }
            
            if ( sampledBitmap != null )
            {
                bitmap = BitmapScaler.scaleBitmap( sampledBitmap, widthHint, heightHint );
                
                if ( sampledBitmap != bitmap )
                    sampledBitmap.recycle();
            }
        }
        catch( Exception ex )
        {
        }
        finally
        {
            if ( retriever != null )
                try { retriever.release(); } catch ( IOException e ) { }
        }
        
        return bitmap;
    }
    
}
