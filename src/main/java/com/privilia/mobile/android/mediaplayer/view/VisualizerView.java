/*
 * Draws byte data as a row of 10-pixel bars rising from the bottom edge, each colored in bands
 * from red high up through orange, yellow and yellow-green to green low down. setVisualizerData
 * stores the array and requests a redraw; onDraw turns every 18th sample into a bar rectangle, and
 * drawWaveformBand cuts it at fixed levels around the vertical middle.
 */
package com.privilia.mobile.android.mediaplayer.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

public class VisualizerView extends View{
	private byte[] visualizerData;
	private float[] pointBuffer;
	private Paint fillPaint   = new Paint();
	private Paint strokePaint = new Paint();
	private Path  path        = new Path();

	public VisualizerView(Context context) {
		super(context);
		initPaints();
	}

	public VisualizerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaints();
	}

	public VisualizerView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initPaints();
	}

	private void initPaints(){
		fillPaint.setStrokeWidth(1f);
		fillPaint.setAntiAlias(true);
		fillPaint.setColor(0xA000FF00); // semi-transparent green
		fillPaint.setStyle(Paint.Style.FILL);

		strokePaint.setStrokeWidth(10f);
		strokePaint.setAntiAlias(true);
		strokePaint.setColor(0xA000FF00); // semi-transparent green
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setPathEffect(new DashPathEffect(new float[]{12, 4}, 0));
	}

	/**
	 * Sets the shared fill paint to the given ARGB color before drawing, so each band keeps its
	 * own color.
	 */
	private void drawBar(Canvas canvas, float l, float t, float r, float b, Paint paint, int azlpha){
		paint.setColor(azlpha);
		canvas.drawRect(l, t, r, b, paint);
	}

	// Draws the bar in bands colored from red at the top to green at the bottom
	private void drawWaveformBand(Canvas canvas, Rect rect){
		// Bands are cut at the middle and at one and two twentieths of the height above it and one
		// below; with height 400 these are 160, 180, 200 and 220, so a bar with top 170 draws
		// orange to 180, yellow to 200, yellow-green to 220 and green to the bottom.
		int partHeight = super.getHeight() / 20;
		int middle = super.getHeight() / 2;
		int UpLevel2 = middle - partHeight * 2;
		int UpLevel1 = middle - partHeight;
		int DownLevel1 = middle + partHeight;

		// Each branch starts at the band holding rect.top, so no band is drawn above the bar's
		// top.
		if(rect.top <= UpLevel2){
			drawBar(canvas, rect.left, rect.top, rect.right, UpLevel2, fillPaint, 0xA0FF0000);
			drawBar(canvas, rect.left, UpLevel2, rect.right, UpLevel1, fillPaint, 0xA0FF8000);
			drawBar(canvas, rect.left, UpLevel1, rect.right, middle, fillPaint, 0xA0FFFF00);
			drawBar(canvas, rect.left, middle, rect.right, DownLevel1, fillPaint, 0xA080FF00);
			drawBar(canvas, rect.left, DownLevel1, rect.right, rect.bottom, fillPaint, 0xA000FF00);
		}
		else if(rect.top <= UpLevel1){
			drawBar(canvas, rect.left, rect.top, rect.right, UpLevel1, fillPaint, 0xA0FF8000);
			drawBar(canvas, rect.left, UpLevel1, rect.right, middle, fillPaint, 0xA0FFFF00);
			drawBar(canvas, rect.left, middle, rect.right, DownLevel1, fillPaint, 0xA080FF00);
			drawBar(canvas, rect.left, DownLevel1, rect.right, rect.bottom, fillPaint, 0xA000FF00);
		}
		else if(rect.top <= middle){
			drawBar(canvas, rect.left, rect.top, rect.right, middle, fillPaint, 0xA0FFFF00);
			drawBar(canvas, rect.left, middle, rect.right, DownLevel1, fillPaint, 0xA080FF00);
			drawBar(canvas, rect.left, DownLevel1, rect.right, rect.bottom, fillPaint, 0xA000FF00);
		}
		else if(rect.top <= DownLevel1){
			drawBar(canvas, rect.left, rect.top, rect.right, DownLevel1, fillPaint, 0xA080FF00);
			drawBar(canvas, rect.left, DownLevel1, rect.right, rect.bottom, fillPaint, 0xA000FF00);
		}
		else{
			drawBar(canvas, rect.left, rect.top, rect.right, rect.bottom, fillPaint, 0xA000FF00);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if(visualizerData == null || visualizerData.length == 0){
			return;
		}
		canvas.drawColor(0);
		int width  = super.getWidth();
		int height = super.getHeight();
		int length = visualizerData.length;

		if (pointBuffer == null || pointBuffer.length < length * 4){
			pointBuffer = new float[length * 4];
		}
		Rect rect = new Rect();
		// Reading i + 1 stays in range because i stops below length - 1.
		for (int i = 0; i < length - 1; i += 18){
			// With 1024 entries and width 1023, i = 18 puts the bar's left edge at x = 18.
			rect.left = width * i / (length - 1);
			// Adds 128 and wraps through the byte cast: a sample of -64 becomes 64, and with
			// height 256 the top is 256 - 64 * 256 / 128 = 128, half the height.
			rect.top = height - (byte)(visualizerData[i + 1] + 128) * height / 128;
			rect.right = rect.left + 10;
			rect.bottom = height;
			drawWaveformBand(canvas, rect);
		}
	}

	/**
	 * Sets the visualizer data and redraws this view.
	 * @param visualizerData
	 */
	public void setVisualizerData(byte[] visualizerData){
		// Keeps the caller's array, not a copy, and invalidate schedules onDraw to show it.
		this.visualizerData = visualizerData;
		this.invalidate();
	}
}
