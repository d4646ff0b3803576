/*
 * Base for a clickable item: binds an image and an optional label to a root view and registers
 * itself as click listener on both, so subclasses react through onClick. show and hide toggle the
 * root view, while image and alpha calls go only to the image and are ignored when there is none.
 */
package com.privilia.mobile.android.util21.d;

import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public abstract class BaseItem implements View.OnClickListener
{
    private int id = 0;
    private ImageView imageView;
    private TextView textView;
    private View view;

    /**
     * Label defaults applied once in the constructor; the one-argument setTextSize reads 12 as
     * scaled pixels.
     */
    private int textColor = Color.WHITE;
    private int textSize = 12;

    public BaseItem(int id, View view, ImageView imageView, TextView textView)
    {
        this.id = id;
        this.view = view;
        this.imageView = imageView;
        this.textView = textView;
        // Registering this in the constructor sends clicks to the subclass's onClick override.
        if (this.imageView != null)
            this.imageView.setOnClickListener(this);
        if (this.textView != null)
        {
            this.textView.setOnClickListener(this);
            this.textView.setTextColor(textColor);
            this.textView.setTextSize(textSize);
        }
    }

    public int getId()
    {
        return this.id;
    }

    public void setAlpha(int alpha)
    {
        // ImageView alpha runs from 0, transparent, to 255, opaque.
        if (imageView != null)
            imageView.setAlpha(alpha);
    }

    public void show()
    {
        view.setVisibility(View.VISIBLE);
    }

    public void setImage(int imageRes)
    {
        if (imageView != null)
            imageView.setImageResource(imageRes);
    }

    public void hide()
    {
        view.setVisibility(View.GONE);
    }
}
