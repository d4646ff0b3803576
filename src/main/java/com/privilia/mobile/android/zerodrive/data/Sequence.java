/*
 * Keeps an ordered list of segments, each with a start, end, gap and a weight that defaults to 1,
 * along with a start, total and label that are set together by setup. Because setup also empties
 * the segment list, segments must be added after it. Lookups by index return a default instead of
 * throwing when the index falls outside the list: 0, or 1 for weight.
 */
package com.privilia.mobile.android.zerodrive.data;

import java.util.ArrayList;

public class Sequence {
	private ArrayList<Segment> segments;
	private int start;
	private int total;
	private String label;
	
	public Sequence(){
		segments = new ArrayList<Segment>();
	}
	
	public void addSegment(int start, int end, int gap){
		segments.add(new Segment(start, end, gap));
	}
	
	public void addWeightedSegment(int start, int end, int gap, int weight){
		segments.add(new Segment(start, end, gap, weight));
	}
	
	public void setup(int start, int total, String label){
		this.start = start;
		this.total = total;
		this.label = label;
		clearSegments();
	}
	
	public boolean isFirst(int num){
		return num <= 0;
	}
	
	public String getLabel(){
		return label;
	}

	/**
	 * With three segments, isLast is true for 2 and above; with none, every number from -1 upward
	 * counts as last.
	 */
	public boolean isLast(int num){
		return num >= segments.size()-1;
	}
	
	public int getSegmentStart(int num){
		Segment segment = getValidSegment(num);
		return segment == null ? 0 : segment.start;
	}
	
	public void clearSegments(){
		segments.clear();
	}
	
	public int getSegmentCount(){
		return segments.size();
	}
	
	public int getSegmentEnd(int num){
		Segment segment = getValidSegment(num);
		return segment == null ? 0 : segment.end;
	}
	
	public int getSegmentGap(int num){
		Segment segment = getValidSegment(num);
		return segment == null ? 0 : segment.gap;
	}
	
	public int getSegmentWeight(int num){
		Segment segment = getValidSegment(num);
		return segment == null ? 1 : segment.weight;
	}

	private Segment getValidSegment(int num) {
		return (num < 0 || num >= segments.size()) ? null : segments.get(num);
	}
	
	public int getTotal(){
		return total;
	}
	
	class Segment{
		int start;
		int end;
		int gap;
		int weight = 1;
		
		public Segment(int start, int end, int gap){
			this.start = start;
			this.end = end;
			this.gap = gap;
		}
		
		public Segment(int start, int end, int gap, int weight){
			this.start = start;
			this.end = end;
			this.gap = gap;
			this.weight = weight;
		}
	}
}
