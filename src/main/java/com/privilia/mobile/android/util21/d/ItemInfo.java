package com.privilia.mobile.android.util21.d;

/**
 * One entry of a function bar or a cycling item: its id, its image and an optional background
 * (0 keeps the item layout's own).
 */
public class ItemInfo
{
    private int id;
    private int imageRes;
    private int backgroundRes;

    public ItemInfo(int id, int imageRes)
    {
        this.id = id;
        this.imageRes = imageRes;
    }

    public int getId()
    {
        return id;
    }

    public int getImageRes()
    {
        return imageRes;
    }

    public int getBackgroundRes()
    {
        return backgroundRes;
    }
}
