/*
 * Runs a timed integer counter on an Android Handler and reports it to a Listener. start() posts a
 * start message and then a tick every interval milliseconds. Each tick reports the current value
 * and the range, advances by the step, and finishes once the value reaches the end. stop() cancels
 * pending messages and posts a separate message that calls onStep with the range. Callbacks run on
 * the thread whose Looper the Handler was bound to in the constructor.
 */
package com.privilia.mobile.android.util21;

import android.os.Handler;
import android.os.Message;

public class StepAnimator implements Handler.Callback {
	public interface Listener {
		void onStart(StepAnimator stepAnimator);
		void onStep(StepAnimator stepAnimator, int percent);
		void onProgress(StepAnimator stepAnimator, int percent, int total);
		void onFinish(StepAnimator stepAnimator);
	}

	/**
	 * Delay between ticks; a change applies from the next tick scheduled after it.
	 */
	private long interval = 1000;//毫秒間隔
	/**
	 * Starts true so the first start() is accepted; while a run is in progress, further start()
	 * calls are ignored.
	 */
	private boolean finished = true;
	private boolean paused = false;
	private Handler handler;
	private Listener listener;
	private int from;
	private int to;
	private int step;
	private int range;

	/**
	 * Pending start and tick messages are removed; message 3 then delivers onStep with the last
	 * run's range.
	 */
	public void stop() {// 強制停止
		finished = true;
		handler.removeMessages(0);
		handler.removeMessages(1);
		handler.removeMessages(2);
		handler.sendEmptyMessage(3);
	}

	public void start(int startAt, int endAt, int shiftValue) {
		if (finished) {
			finished = false;
			paused = false;
			this.from = startAt;
			this.step = shiftValue;
			this.to = endAt;
			// Range is end minus start, reported unchanged as the total in every progress call.
			this.range = endAt - startAt;

			handler.removeMessages(0);
			handler.removeMessages(1);
			handler.removeMessages(2);
			handler.removeMessages(3);

			// The start callback fires at once and the first tick one interval later.
			handler.sendEmptyMessage(0);
			handler.sendEmptyMessageDelayed(1, interval);
		}
	}

	public void setInterval(long ms) {
		interval = ms;
	}

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	protected void notifyStart(StepAnimator stepAnimator) {
		if (listener != null) listener.onStart(stepAnimator);
	}

	protected void notifyStep(StepAnimator stepAnimator, int backShift) {
		if (listener != null) listener.onStep(stepAnimator, backShift);
	}

	protected void notifyProgress(StepAnimator stepAnimator, int progress, int total) {
		if (listener != null) listener.onProgress(stepAnimator, progress, total);
	}

	protected void notifyFinish(StepAnimator stepAnimator) {
		if (listener != null) listener.onFinish(stepAnimator);
	}

	@Override
	public boolean handleMessage(Message msg) {
		boolean handled = true;
		switch (msg.what) {
		case 0:
			notifyStart(this);
			break;
		// Example: start(0, 100, 25) reports progress 0, 25, 50 and 75 one interval apart; then
		// from reaches 100 and onFinish fires with no progress call for 100. With start below end,
		// a step of zero or less never reaches the end, so ticking continues until stop().
		case 1:
			if (!finished && !paused) {
				notifyProgress(this, from, range);
				from += step;
				if (from >= to) {
					finished = true;
					notifyFinish(this);
				} else {
					handler.sendEmptyMessageDelayed(1, interval);
				}
			}
			break;
		case 3:
			notifyStep(this, range);
			break;
		default:
			handled = false;
			break;
		}
		return handled;
	}

	public boolean isFinished() {
		return this.finished;
	}

	/**
	 * The Handler binds to the Looper of the constructing thread, so construct on a thread that
	 * has one.
	 */
	public StepAnimator(long interval) {
		this.interval = interval;
		handler = new Handler(this);
	}

	/**
	 * Defaults to a one-second interval.
	 */
	public StepAnimator(){
		this(1000);
	}
}
