/*
 * SeekBar turned on its side. Measuring and sizing swap width and height, drawing rotates the
 * canvas by -90 degrees, and touch is read from the vertical position, so the top is max and the
 * bottom is 0. It keeps its own listener, which onTouchEvent and setProgress call directly.
 */
package com.privilia.mobile.android.zerodrive.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

public class VerticalSeekBar extends SeekBar 
{

    public VerticalSeekBar(Context context, AttributeSet attrs, int defStyle) 
    {
        super(context, attrs, defStyle);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs) 
    {
        super(context, attrs);
    }

    protected void onDraw(Canvas c) 
    {
        // The -90 degree rotation followed by a shift of minus the height maps the horizontal bar
        // drawn by super onto the view's vertical extent, with its start at the bottom.
        c.rotate(-90);
        c.translate(-getHeight(),0);

        super.onDraw(c);
    }

    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
    {
        // Measures with swapped specs, then swaps the result, so super lays out a horizontal bar
        // whose length is this view's height.
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    protected void onSizeChanged(int w, int h, int oldw, int oldh) 
    {
        // Gives super swapped sizes so its internal layout matches the rotated drawing.
        super.onSizeChanged(h, w, oldh, oldw);
    }

    public boolean onTouchEvent(MotionEvent event) 
    {
        if (!isEnabled()) 
        {
            return false;
        }

        switch (event.getAction()) 
        {
        case MotionEvent.ACTION_DOWN:
            if (seekBarListener != null) 
            {
                seekBarListener.onStartTrackingTouch(this);
            }
            break;

        case MotionEvent.ACTION_UP:
            if (seekBarListener != null) 
            {
                seekBarListener.onStopTrackingTouch(this);
            }                           
            break;

        case MotionEvent.ACTION_MOVE:
            // Example: with max 100 and height 200, a touch at Y 50 gives 100 minus 25, so
            // progress is 75. A touch below the bottom gives a negative value, which setProgress
            // stores as 0.
            setProgress(getMax() - (int)(getMax() * event.getY() / getHeight()));
            // Passes the current size through the swapped onSizeChanged again so super re-lays its
            // drawables for the new progress.
            onSizeChanged(getWidth(), getHeight(), 0, 0);
            break;

        case MotionEvent.ACTION_CANCEL:
        default:
            break;
        }
        // Every event returns true while the bar is enabled, so the bar keeps receiving the later
        // events of the same gesture.
        return true;
    }


    /**
     * Held here instead of in SeekBar, because the override below stores it without passing it to
     * super.
     */
    protected OnSeekBarChangeListener seekBarListener;

    public synchronized void setOnSeekBarChangeListener(OnSeekBarChangeListener l) 
    {
        this.seekBarListener = l;
    }


    public synchronized void setProgress(int progress) 
    {
        // Negative progress is stored as 0. The listener still receives the value as passed, with
        // fromUser always false, including during touch moves.
        if (progress >= 0)
        {
            super.setProgress(progress);
        }
        else
        {
            super.setProgress(0);
        }
        
        if (seekBarListener != null) 
        {                   
            seekBarListener.onProgressChanged(this, progress, false);           
        }
    }
}
