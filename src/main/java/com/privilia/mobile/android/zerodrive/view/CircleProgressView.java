/*
 * Custom view that draws a ring as two stroked arcs. The remain arc covers remain as a fraction of
 * total and starts at the top, running clockwise in remainColor. The rest of the circle is drawn
 * in totalColor. The setters only store values. Paints and arc bounds are rebuilt from those
 * values on each onDraw, so a change shows only after the next redraw.
 */
package com.privilia.mobile.android.zerodrive.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/*
 * Draw a circle progress view
 */
public class CircleProgressView extends View
{
	Paint totalPaint = new Paint();
	Paint remainPaint = new Paint();
	RectF arcRect = new RectF();	

	private float margin;	
	private float circleWidth = 10f;	
	private int totalColor;	
	private int remainColor;	
	private long remain = 0;
	/**
	 * total defaults to 100, so remain can be given as a percentage without calling setTotal.
	 */
	private long total = 100;
	
	public CircleProgressView(Context context) 
	{
		super(context);
	}

	public CircleProgressView(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
	}

	public CircleProgressView(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
	}
	
	/**
	 * Insets the arc rectangle by margin plus half the stroke width so the whole stroke stays
	 * inside the measured bounds. For example, margin 4 and width 10 on a 100-pixel square give a
	 * rectangle from 9 to 91.
	 */
	private void updatePaints()
	{
		float x1 = margin + circleWidth / 2;
		float y1 = margin + circleWidth / 2;
		float x2 = super.getMeasuredWidth() - margin - circleWidth / 2;
		float y2 = super.getMeasuredHeight() - margin - circleWidth / 2;
		
		totalPaint.setColor(totalColor);
		totalPaint.setStyle(Paint.Style.STROKE);
		totalPaint.setStrokeWidth(circleWidth);
		totalPaint.setAntiAlias(true);

		remainPaint.setColor(remainColor);
		remainPaint.setStyle(Paint.Style.STROKE);
		remainPaint.setStrokeWidth(circleWidth);
		remainPaint.setAntiAlias(true);

		arcRect.set(x1, y1, x2, y2);
	}
	
	@Override
	public void onDraw(Canvas canvas) 
	{
		updatePaints();

		// Angles follow Canvas, where 0 is three o'clock and -90 is the top. With remain 25 of
		// total 100, the angle is 90 degrees. The remain arc then sweeps from -90 to 0, and the
		// total arc starts at 0 and sweeps the other 270 degrees.
		float remainAngle = (remain * 360f / total);
		canvas.drawArc(arcRect, remainAngle - 90, 360 - remainAngle, false, totalPaint); // total
		canvas.drawArc(arcRect, -90, remainAngle, false, remainPaint); // remain
	}
	
	public void setCircleWidth(float circleWidth)
	{
		this.circleWidth = circleWidth;
	}
	
	public void setMargin(float margin)
	{
		this.margin = margin;
	}
	
	public void setRemain(long remain)
	{
		this.remain = remain;
	}

	public void setRemainColor(int color)
	{
		this.remainColor = color;
	}

	public void setTotal(long total)
	{
		this.total = total;
	}

	public void setTotalColor(int color)
	{
		this.totalColor = color;
	}
}
