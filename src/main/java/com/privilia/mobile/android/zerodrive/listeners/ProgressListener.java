/*
 * Reports a start, a float progress value, and bytes transferred against a total.
 */
package com.privilia.mobile.android.zerodrive.listeners;

public interface ProgressListener {
    void onStart();

    void onProgress(float perc);

    void onBytesTransferred(long bytes, long total);
}
