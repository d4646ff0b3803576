/*
 * Keeps bitmaps in memory, one per drive file, so they need not be decoded again. A key combines
 * the drive's icon URL, the drive name and the file name. A file with no drive gets no key, so it
 * is neither stored nor found. Every access to the LruCache is synchronized on the cache object,
 * so threads take turns reading and writing it.
 */
package com.privilia.mobile.android.zerodrive.util;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.privilia.mobile.android.zerodrive.data.Drive;
import com.privilia.mobile.android.zerodrive.data.DriveFile;

public class BitmapCache
{
    private LruCache<String, Bitmap> cache;
    
    public BitmapCache()
    {
        // Cache size in bytes: an eighth of the heap, capped at 4 MB
        long maxMemory = Runtime.getRuntime().maxMemory() / 8;
        final int cacheSize = (int)( maxMemory > 4 * 1024 * 1024 ? 4 * 1024 * 1024 : maxMemory );
        
        cache = new LruCache<String, Bitmap>( cacheSize )
        {
            @Override
            protected int sizeOf( String key, Bitmap value )
            {
                // Counting each entry by its byte count matches the byte budget set above; without
                // this override each entry would count as 1.
                return value.getByteCount();
            }
        };
    }
    
    private String buildKey( DriveFile file )
    {
        String key = null;
        Drive drive = file.getDrive();
        
        if ( drive != null )
        {
            // Example: icon URL "u", drive "D" and file "a.jpg" give "u_D_a.jpg"; files with equal
            // names on drives sharing icon URL and name share one entry.
            key = String.format( "%s_%s_%s", drive.getIconUrl(), drive.getName(), file.getName() );
        }
        
        return key;
    }
    
    public Bitmap onFileUpdated( DriveFile file )
    {
        String key = buildKey( file );
        Bitmap value = null;
        
        if ( key != null )
        {
            synchronized ( cache )
            {
                // A miss, or a file without a drive, returns null.
                value = cache.get( key );
            }
        }
        
        return value;
    }
    
    public void clear()
    {
        synchronized ( cache )
        {
            cache.evictAll();
        }
    }
    
    public void put( DriveFile file, Bitmap bitmap )
    {
        if ( file != null && bitmap != null )
        {
            String key = buildKey( file );
            
            if ( key != null )
            {
                synchronized ( cache )
                {
                    // An existing entry is kept, so a second put for the same key does not replace
                    // the stored bitmap.
                    if ( cache.get( key ) == null )
                        cache.put( key, bitmap );
                }
            }
        }
    }
}
