/*
 * Reads the whole content of the given FileSource when doWork runs and keeps the bytes for
 * getBytes. It sets result to 0 only when that read returned non-null bytes.
 */
package com.privilia.mobile.android.zerodrive.view.album;

import com.privilia.mobile.android.zerodrive.sync.SyncTask;

public class PlayListBytesTask extends SyncTask 
{
	private FileSource buffer;
	private byte[] bytes;

	public PlayListBytesTask(FileSource source, SyncTaskListener listener)
	{
		super(listener);
		buffer = source;
	}

	@Override
	protected void doWork()
	{
        if (buffer != null)
        	bytes = buffer.readContent();
        
        // 0 marks a successful result
        if (bytes != null)
        	result = 0;
	}

	public byte[] getBytes()
	{
		return bytes;
	}
}
