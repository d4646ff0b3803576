/*
 * Turns SRT subtitle bytes into a time-sorted list of cues and, for a player position, returns the
 * cues showing at that time grouped by alignment. setData and setCharset decode the bytes,
 * detecting the charset when none is set, match each block, parse it with parseCue and sort the
 * result; setCharset needs setData to have run first. getLines moves the cursor (index, nextStart)
 * to the position shifted by offset, and collectLines gathers matches from that cursor, so
 * collectLines alone suits forward playback.
 */
package com.privilia.mobile.android.mediaplayer.view;

import android.text.TextUtils;

import com.privilia.mobile.android.util21.NumberParser;

import org.mozilla.universalchardet.UniversalDetector;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Regex: \d+\r\n[\s]*\d{2}:\d{2}:\d{2},\d{3}[\s]*-->[\s]*\d{2}:\d{2}:\d{2},\d{3}\r\n[\s\S]*?\r\n\r\n
 */
public class SubtitleParser{
	private byte[] data;
	private CueComparator comparator = new CueComparator();
	private ArrayList<Cue> cues = new ArrayList<Cue>(); // SRT file data representation
	private StringBuilder textBuilder = new StringBuilder();
	/**
	 * A block matches only with CRLF breaks: a number line, a line of two times with two-digit
	 * fields, then text up to an empty line, which the last block needs too.
	 */
	private Pattern cuePattern = Pattern.compile("\\d+\\r\\n[\\s]*\\d{2}:\\d{2}:\\d{2},\\d{3}[\\s]*-->[\\s]*\\d{2}:\\d{2}:\\d{2},\\d{3}\\r\\n[\\s\\S]*?\\r\\n\\r\\n");
	/**
	 * Matches an override tag such as {\an8}, with one digit only.
	 */
	private Pattern alignmentPattern = Pattern.compile("\\{\\\\an\\d{1}\\}");
	private boolean cuesAvailable = false;
	private boolean collecting = false;
	/**
	 * Position in the sorted cues where collectLines starts scanning; -2 means the last cue was
	 * passed.
	 */
	private int index = 0;
	private String charset = "";
	private long offset = 0; // offset of the player with the SRT in milliseconds
	private long nextStart;
	private long lastPosition;

	public SubtitleParser() {
	}

	private SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm:ss,SSS", Locale.US);
	
	private ArrayList<Cue> filterByAlignment(ArrayList<Cue> cuesIn, int alignment) {
		ArrayList<Cue> ret = new ArrayList<Cue>();
		for (Cue c : cuesIn) {
			if (c.alignment == alignment) {
				ret.add(c);
			}
		}
		return ret;
	}

	/**
	 * Parses the text and rebuilds milliseconds from the calendar fields, so 01:02:03,004 gives
	 * 3600000 + 120000 + 3000 + 4 = 3723004; text that fails to parse gives -1.
	 */
	private long parseTime(String timeStr) {
		Calendar cal = Calendar.getInstance();

		try {
			cal.setTimeInMillis(timeFormat.parse(timeStr).getTime());
			int hour = cal.get(Calendar.HOUR_OF_DAY);
			int min = cal.get(Calendar.MINUTE);
			int sec = cal.get(Calendar.SECOND);
			int mil = cal.get(Calendar.MILLISECOND);
			return sec * 1000 + min * 60 * 1000 + hour * 60 * 60 * 1000 + mil;

		} catch (ParseException e) {
			return -1;
		}
	}

	private Cue parseCue(String cueStr) {
		String[] lines = cueStr.split("\n");
		if (lines == null || lines.length < 3) {
			return null;
		}

		String[] times = lines[1].split("[\\s]*-->[\\s]*");
		if (times == null || times.length < 2) {
			return null;
		}

		long startTime = parseTime(times[0]);
		long endTime = parseTime(times[1]);
		if (startTime == -1 || endTime == -1) {
			return null;
		}

		textBuilder.setLength(0);
		for (int i = 2; i < lines.length; i++) {
			textBuilder.append(lines[i].trim());
			textBuilder.append("\n");
		}
		if (textBuilder.length() > 0) {
			textBuilder.setLength(textBuilder.length() - 1);
		}
		String text = textBuilder.toString();
		int alignment = 2;
		Matcher matcher = alignmentPattern.matcher(text);
		// The first tag naming 1 to 9 sets the alignment; a tag such as {\an0} is passed over.
		while (matcher.find()) {
			String alignmentString = matcher.group();
			alignmentString = alignmentString.replace("{\\an", "").replace("}", "");
			int tempAlign = NumberParser.parseInt(alignmentString);
			if (tempAlign >= 1 && tempAlign <= 9) {
				alignment = tempAlign;
				break;
			}
		}
		// strip remaining override tags
		text = text.replaceAll("\\{\\\\.*?\\}", "");

		Cue cue = new Cue();
		cue.startTime = startTime;
		cue.endTime = endTime;
		cue.text = text;

		cue.alignment = alignment;

		return cue;
	}

	private void parseAll() {
		String charset = this.charset;
		if(TextUtils.isEmpty(charset)){
			UniversalDetector detector = new UniversalDetector(null);
	    	detector.handleData(this.data, 0, this.data.length);
	        detector.dataEnd();
	        charset = detector.getDetectedCharset();
	        // The detector names no charset for plain ASCII, which UTF-8 reads as it is.
	        if (charset == null) {
	        	charset = "UTF-8";
	        }
		}
		
		cues.clear();

		try {
			String str = new String(data, charset);
			Matcher matcher = cuePattern.matcher(str);
			while (matcher.find()) {
				String cueStr = matcher.group().replaceAll("\\r\\n", "\n");
				Cue cue = parseCue(cueStr);

				if (cue != null) {
					cues.add(cue);
				}
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		if (cues.size() == 0) {
			cuesAvailable = false;
			return;
		} else {
			cuesAvailable = true;
		}

		Collections.sort(cues, comparator);
		nextStart = cues.get(0).startTime;
		index = 0;
		lastPosition = 0;
	}

	/**
	 * Stores position plus offset in nextStart, then walks the sorted cues: index follows each cue
	 * starting at or before that time, and the first cue ending at or after it sets nextStart to
	 * its start. For cues 0-1000 and 2000-3000 at 1500, index ends at 0 and nextStart at 2000, so
	 * collectLines returns an empty list until 2000.
	 */
	private void updateIndex(long position) {
		nextStart = position + offset;
		for (Cue cue : cues) {
			if (nextStart >= cue.startTime) {
				index = cues.indexOf(cue); 
			}
			if (nextStart <= cue.endTime) {
				nextStart = cue.startTime;
				return;
			}
		}
	}

	public void release() {
	}
	
	/**
	 * Re-aims the cursor at the last queried position so the new offset applies from the next
	 * call.
	 */
	public void setOffset(long offset) {
		if (this.offset != offset) {
			this.offset = offset;
			updateIndex(lastPosition);
		}
	}

	public void setCharset(String charset) {
		// Reparses only when the charset changes, with null and empty counted as the same; an
		// empty value switches back to detection.
		if ((!TextUtils.isEmpty(this.charset) || !TextUtils.isEmpty(charset)) && (TextUtils.isEmpty(charset) || !charset.equals(this.charset))) {
			this.charset = charset;
			parseAll();
		}
	}

	public void setData(byte[] data) {
		if (data == null || data.length == 0) {
			return;
		}

		this.data = data;
		parseAll();
	}

	/**
	 * Use this method to collect all SRT text that corresponds to a given time if there are available cues
	 * @return SRT text that corresponds to a given time if there are available cues
	 */
	public ArrayList<CueGroup> getLines(long position) {
		// Resetting to 0 covers positions before the first cue, where updateIndex leaves index
		// untouched.
		index = 0;
		this.lastPosition = position;

		updateIndex(position);
		return collectLines(position);
	}

	/**
	 * Drops the cues but keeps data and charset, so hasCues stays false until setData or a charset
	 * change parses again.
	 */
	public void reset() {
		offset = 0;
		lastPosition = 0;
		index = 0;
		cues.clear();
		cuesAvailable = false;
		collecting = false;
	}

	/**
	 * Use this method to collect all SRT text that corresponds to a given time if there are available cues
	 * @return SRT text that corresponds to a given time if there are available cues
	 */
	public ArrayList<CueGroup> collectLines(long position) {
		// Returns null, not an empty list, if called while another call is inside the scan.
		if (collecting) {
			return null;
		} else {
			ArrayList<CueGroup> ret = new ArrayList<CueGroup>();
			if (!cuesAvailable || index == -2) {
				return ret;
			}
			long time = position + offset;
			if (time >= nextStart) {
				this.lastPosition = position;
				collecting = true;
				boolean isFirst = true;
				ArrayList<Cue> mCues = new ArrayList<Cue>();
				int size = cues.size();
				// Collects every cue whose span contains time, and the first match becomes the new
				// index; if a later-starting cue comes before any match, index moves one step and
				// the scan stops.
				for (int i = index; i < size; i++) {
					Cue cue = cues.get(i); 
					if (time >= cue.startTime && time <= cue.endTime) {
						if (isFirst) {
							isFirst = false;
							index = i;
						}
						mCues.add(cue);
					} else if (time < cue.startTime && mCues.size() == 0) {
						index++;
						break;
					}
				}

				// Past the last cue, index becomes -2 and results stay empty until getLines or a
				// reparse; otherwise nextStart is the start of the cue at index.
				if (index >= cues.size()) {
					index = -2;
					collecting = false;
					return ret;
				} else {
					nextStart = cues.get(index).startTime;
				}

				if (mCues.size() == 0) {
					collecting = false;
					return ret;
				}

				// Makes one CueGroup per alignment in order 1 to 9: at 1500, cue A 0-3000 with
				// {\an2} and B 1000-2000 with {\an8} give a group at position 2 holding A, then
				// one at 8 holding B.
				for (int i : Cue.ALIGNMENTS) {
					ArrayList<Cue> result = filterByAlignment(mCues, i);
					if (result.size() > 0) {
						CueGroup cueGroup = new CueGroup();
						cueGroup.position = i;
						cueGroup.addCues(result);
						ret.add(cueGroup);
						mCues.removeAll(result);
					}
				}

				collecting = false;
			}
			return ret;
		}
	}
	
	public boolean hasCues(){
		return cuesAvailable;
	}
}
