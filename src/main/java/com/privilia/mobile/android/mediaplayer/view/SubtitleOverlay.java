/*
 * Draws subtitle cues as styled TextViews inside a caller-supplied RelativeLayout. Raw subtitle
 * bytes go to a SubtitleParser. The player then calls showSubtitleAt or showNextSubtitle with a
 * playback position, and renderLines places one TextView per returned cue at one of nine anchor
 * spots. TextViews and their LayoutParams are created lazily by index and reused on later renders,
 * so the container's children are treated as these TextViews. Style setters store the new value
 * and restyle views that already exist, and views created later take the stored values when they
 * are made.
 */
package com.privilia.mobile.android.mediaplayer.view;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.privilia.mobile.android.util21.NumberParser;
import com.privilia.mobile.android.util21.d.AnimatedPanel;

import java.util.ArrayList;

public class SubtitleOverlay extends AnimatedPanel {

	/**
	 * Translucent black (alpha 0x40) behind each line; text defaults to opaque white at 14 sp with
	 * 5 px padding.
	 */
	private int backgroundColor = 0x40000000;
	private int textSize = 14;
	private int textColor = 0xffffffff;
	private int padding = 5;
	private SubtitleParser subtitles;
	private RelativeLayout container;
	/**
	 * One LayoutParams per line index, kept across renders, which is why renderLines clears every
	 * anchor rule before adding new ones.
	 */
	private ArrayList<LayoutParams> lineParams = new ArrayList<LayoutParams>();

	/**
	 * Resets the parser and hides both the container and every line view; the views stay attached
	 * so they can be reused.
	 */
	public void clear() {
		subtitles.reset();
		container.setVisibility(View.GONE);
		hideLines();
	}

	public void setTextSize(int size) {
		textSize = size;
		restyleLines();
	}

	public void setPosition(long position) {
		subtitles.setOffset(position);
	}

	public void setCharset(String charset) {
		subtitles.setCharset(charset);
	}

	public void loadSubtitle(String filePath) {
		loadSubtitleData(NumberParser.readBytes(filePath));
	}

	/**
	 * Container visibility follows whether the parser reports cues after taking the data, so data
	 * without cues hides the overlay.
	 */
	public void loadSubtitleData(byte[] data) {
		subtitles.setData(data);
		if (subtitles.hasCues()) {
			container.setVisibility(View.VISIBLE);
		} else {
			container.setVisibility(View.GONE);
		}
	}

	public void setTextColor(int colorInt) {
		textColor = colorInt;
		restyleLines();
	}

	/**
	 * Both show methods do nothing when the parser has no cues, leaving whatever is on screen in
	 * place.
	 */
	public void showSubtitleAt(long position) {
		if (subtitles.hasCues()) {
			renderLines(subtitles.getLines(position));
		}
	}

	public void setPadding(int padding) {
		this.padding = padding;
		restyleLines();
	}

	public void showNextSubtitle(long position) {
		if (subtitles.hasCues()) {
			renderLines(subtitles.collectLines(position));
		}
	}

	public void setBackgroundColor(int colorInt) {
		backgroundColor = colorInt;
		restyleLines();
	}

	private void renderLines(ArrayList<CueGroup> lines) {
		// A null list leaves the current lines as they are, while an empty list hides the whole
		// container without touching its children.
		if (lines == null) return;
		if (lines.size() == 0) {
			container.setVisibility(View.GONE);
		} else {
			// Every child is hidden first, so views from the previous cue beyond the new line
			// count do not stay visible.
			hideLines();
			int l = lines.size();
			for (int i = 0; i < l; i++) {
				CueGroup line = lines.get(i);
				LayoutParams params = getLineParams(i);
				String lineText = line.getText();
				// Blank cues are skipped; no view is shown for that line, although params for its
				// index were already fetched.
				if (TextUtils.isEmpty(lineText)) continue;

				// Passing 0 removes a rule; because params objects are reused, an anchor from the
				// previous render would otherwise combine with the new one.
				params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
				params.addRule(RelativeLayout.CENTER_HORIZONTAL, 0);
				params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
				params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
				params.addRule(RelativeLayout.CENTER_VERTICAL, 0);
				params.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);

				// Alignment is laid out like a numeric keypad: 1-3 bottom, 4-6 middle, 7-9 top;
				// 1/4/7 left, 3/6/9 right, anything else centered.
				switch (line.position) {
				case 1:
				case 4:
				case 7:
					params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
					break;
				case 3:
				case 6:
				case 9:
					params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
					break;
				default:
					params.addRule(RelativeLayout.CENTER_HORIZONTAL);
					break;
				}

				switch (line.position) {
				case 4:
				case 5:
				case 6:
					params.addRule(RelativeLayout.CENTER_VERTICAL);
					break;
				case 7:
				case 8:
				case 9:
					params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
					break;
				default:
					params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
					break;
				}

				// Gravity aligns text inside the view to match its anchor. Position 9 gives
				// ALIGN_PARENT_RIGHT, ALIGN_PARENT_TOP and Gravity.RIGHT, while 2 or any value
				// outside 1 to 9 falls through to bottom center.
				int gravity;
				switch (line.position) {
				case 1:
				case 4:
				case 7:
					gravity = Gravity.LEFT;
					break;
				case 3:
				case 6:
				case 9:
					gravity = Gravity.RIGHT;
					break;
				default:
					gravity = Gravity.CENTER;
					break;
				}

				TextView view = getLineView(i);
				view.setLayoutParams(params);
				view.setGravity(gravity);
				// Cue text is parsed as HTML, so inline markup is shown as styled text.
				view.setText(Html.fromHtml(lineText));
				view.setVisibility(View.VISIBLE);
			}

			container.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The container is stored and the parser created here, before any public method that
	 * dereferences them can run.
	 */
	public SubtitleOverlay(Context context, RelativeLayout container) {
		super(context, container);
		this.container = container;
		this.initLayout();
		this.initSubtitles();
		this.initStyles();
	}

	@Override
	public void destroy() {
		subtitles.release();
	}

	private void initLayout() {

	}

	private void initSubtitles() {
		subtitles = new SubtitleParser();
	}

	private void initStyles() {

	}

	/**
	 * Text size is in scaled pixels; padding is raw pixels on all four sides.
	 */
	private void applyStyle(TextView tv) {
		tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
		tv.setTextColor(textColor);
		tv.setBackgroundColor(backgroundColor);
		tv.setPadding(padding, padding, padding, padding);
	}

	/**
	 * An index at or past the current child count creates, styles and appends a new view;
	 * otherwise the existing child at that index is cast to TextView.
	 */
	private TextView getLineView(int index) {
		TextView view;
		if (index >= container.getChildCount()) {
			view = new TextView(context);
			applyStyle(view);
			container.addView(view);
		} else {
			view = (TextView) container.getChildAt(index);
		}
		return view;
	}

	private LayoutParams getLineParams(int index) {
		LayoutParams params;
		if (index >= lineParams.size()) {
			params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			lineParams.add(params);
		} else {
			params = lineParams.get(index);
		}
		return params;
	}

	/**
	 * Applies the current style to every child so setter changes reach views that already exist.
	 */
	private void restyleLines() {
		int l = container.getChildCount();
		for (int i = 0; i < l; i++) {
			applyStyle((TextView) container.getChildAt(i));
		}
	}

	private void hideLines() {
		int childCount = container.getChildCount();
		for (int i = 0; i < childCount; i++) {
			container.getChildAt(i).setVisibility(View.GONE);
		}
	}

}
