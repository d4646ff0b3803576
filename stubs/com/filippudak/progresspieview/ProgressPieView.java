/*
 * Replacement for the ProgressPieView library (com.filippudak.progresspieview), which no registry
 * serves: a small working view that draws a filled circle, a pie slice for progress, a stroke and
 * an optional centred text. Only the members the app calls.
 */
package com.filippudak.progresspieview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class ProgressPieView extends View {
	private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF rect = new RectF();
	private int max = 100;
	private int progress;
	private boolean showText;
	private String text;

	public ProgressPieView(Context context) {
		this(context, null);
	}

	/**
	 * XML attributes reach only View here; no pie settings are read from them, unlike the library
	 * view, which reads its own ppv attributes.
	 */
	public ProgressPieView(Context context, AttributeSet attrs) {
		super(context, attrs);
		backgroundPaint.setColor(0xFFE0E0E0);
		progressPaint.setColor(0xFF3F7FBF);
		strokePaint.setColor(0xFF3F7FBF);
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setStrokeWidth(2 * context.getResources().getDisplayMetrics().density);
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setTextSize(12 * context.getResources().getDisplayMetrics().scaledDensity);
	}

	public void setMax(int max) {
		this.max = max;
		invalidate();
	}

	public void setProgress(int progress) {
		this.progress = Math.max(0, Math.min(progress, max));
		invalidate();
	}

	public void setShowText(boolean showText) {
		this.showText = showText;
		invalidate();
	}

	public void setText(String text) {
		this.text = text;
		invalidate();
	}

	public String getText() {
		return text;
	}

	public void setTextColor(int color) {
		textPaint.setColor(color);
		invalidate();
	}

	@Override
	public void setBackgroundColor(int color) {
		backgroundPaint.setColor(color);
		invalidate();
	}

	public void setStrokeColor(int color) {
		strokePaint.setColor(color);
		progressPaint.setColor(color);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float inset = strokePaint.getStrokeWidth();
		rect.set(inset, inset, getWidth() - inset, getHeight() - inset);
		canvas.drawOval(rect, backgroundPaint);
		if (max > 0) {
			canvas.drawArc(rect, -90, 360f * progress / max, true, progressPaint);
		}
		canvas.drawOval(rect, strokePaint);
		if (showText && text != null) {
			float y = rect.centerY() - (textPaint.descent() + textPaint.ascent()) / 2;
			canvas.drawText(text, rect.centerX(), y, textPaint);
		}
	}
}
