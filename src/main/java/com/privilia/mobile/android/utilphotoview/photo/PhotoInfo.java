/*
 * Plain holder for a photo's path, MIME type, pixel width and height, and size; every value is
 * stored as given except the MIME type.
 */
package com.privilia.mobile.android.utilphotoview.photo;

import com.privilia.mobile.android.util21.NumberParser;

public class PhotoInfo
{
	private String path;
	/**
	 * Defaults to image/jpeg; setMimeType leaves it unchanged for any value NumberParser.isEmpty
	 * reports as empty.
	 */
	private String mimeType = "image/jpeg";
	private int width;
	private int height;
	private long size;

	public PhotoInfo()
	{
	}

	public String getPath()
	{
		return this.path;
	}

	public void setPath(String path)
	{
		this.path = path;
	}

	public String getMimeType()
	{
		return this.mimeType;
	}

	public void setMimeType(String mimeType)
	{
		if (!NumberParser.isEmpty(mimeType))
			this.mimeType = mimeType;
	}

	public int getWidth()
	{
		return this.width;
	}

	public void setWidth(int width)
	{
		this.width = width;
	}

	public int getHeight()
	{
		return this.height;
	}

	public long getSize()
	{
		return this.size;
	}

	public void setHeight(int height)
	{
		this.height = height;
	}

	public void setSize(long size)
	{
		this.size = size;
	}
}
