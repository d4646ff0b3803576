/*
 * Lets the user split free storage, in whole megabytes, between a system reserve and three caches
 * for photos, audio and video, and saves the split through Settings2. onCreate reads the usable
 * space of the cache root and the stored sizes. adjustCaches then sets the usable cache to total
 * minus reserve and shrinks the caches whose sum exceeds it. Each drag rebalances the other caches
 * in memory, and the values are saved only when a drag ends. The auto-adjust button calls
 * StorageUtils.updateStorageLimits and reloads all four sizes from Settings2.
 */
package com.privilia.mobile.android.zerodrive.activity;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.privilia.mobile.android.zerodrive.R;
import com.privilia.mobile.android.zerodrive.data.database.Settings2;
import com.privilia.mobile.android.zerodrive.util.StorageUtils;

import java.util.Locale;

public class ActivitySettingCache extends Activity implements 
	SeekBar.OnSeekBarChangeListener,
	View.OnClickListener
{
    // minimum system keep space
    private int minKeep=500, maxKeep=2000;
    private TextView systemFreeText;
    private TextView systemKeepText;
    private SeekBar systemKeepSeekBar;
    private TextView usableCacheText;
    private TextView photoCacheText;
    private SeekBar photoCacheSeekBar;
    private TextView audioCacheText;
    private SeekBar audioCacheSeekBar;
    private TextView videoCacheText;
    private SeekBar videoCacheSeekBar;
    private Button autoAdjustButton;
	/**
	 * keepSize is the reserve in MB, shown on its bar as progress keepSize - minKeep. usableCache
	 * is totalSpace - keepSize and serves as the maximum of every cache bar.
	 */
	private int keepSize=1000, usableCache;
	private int photoCacheSize=100;
	private int audioCacheSize=200;
	private int videoCacheSize=1000;
	/**
	 * Usable space of the cache root in whole MB, read once in loadCacheSizes.
	 */
	private int totalSpace;

	/**
	 * Counts how many bars are active in order to distribute the difference
	 * for the amount of space that bar takes up to total space. ie: calculate
	 * the extra space to remove so that the other active bars take what that bar
	 * was using.
	 */
	private int countActiveBars(SeekBar exclude)
	{
		int c = 0;
		// exclude the bar the user is moving. get active bars
		// for count. If the cache is active, it will count as
		// one. It it's at zero, then it is inactive and should
		// not count.
		if (exclude != photoCacheSeekBar)
		{
			c += photoCacheSize > 0 ? 1 : 0;
		}
		if (exclude != audioCacheSeekBar)
		{
			c += audioCacheSize > 0 ? 1 : 0;
		}
		if (exclude != videoCacheSeekBar)
		{
			c += videoCacheSize > 0 ? 1 : 0;
		}
		// Example: with photo 100, audio 0 and video 1000, excluding the photo bar gives 1;
		// passing null excludes nothing and gives 2.
		return c;
	}
	
	private String formatMb(int space)
	{
		// Locale.ENGLISH keeps the digits in ASCII whatever the device locale is.
		return String.format(Locale.ENGLISH, "%d MB", space);
	}
	
	private void loadCacheSizes()
	{
		StorageUtils.initDirectories(this);
		// getUsableSpace returns bytes; dividing by 1048576 gives whole megabytes, with the
		// remainder truncated.
		totalSpace = (int) (StorageUtils.getCacheRoot().getUsableSpace() / 1048576L);
		keepSize = Settings2.getKeepSize(this);
		// A stored reserve larger than free space falls back to minKeep, and if even that does not
		// fit, to totalSpace. Example: totalSpace 300 with a stored 1000 gives 500, which is still
		// too big, so it becomes 300.
		if ((totalSpace - (keepSize)) < 0) keepSize = minKeep;
		if ((totalSpace - (keepSize)) < 0) keepSize=totalSpace;
		// Lowering maxKeep to the free space shrinks the keep bar's range, maxKeep - minKeep, on
		// small storage.
		if (maxKeep > totalSpace) maxKeep = totalSpace;
		audioCacheSize = Settings2.getAudioCacheSize(this);
		videoCacheSize = Settings2.getVideoCacheSize(this);
		photoCacheSize = Settings2.getPhotoCacheSize(this);
	}
	
	private void autoAdjust()
	{
		StorageUtils.updateStorageLimits(this, false);
		keepSize = Settings2.getKeepSize(this);
		audioCacheSize = Settings2.getAudioCacheSize(this);
		videoCacheSize = Settings2.getVideoCacheSize(this);
		photoCacheSize = Settings2.getPhotoCacheSize(this);
		// usableCache must be set before updateSeekBarMax so the cache bars get the new maximum.
		usableCache = totalSpace - (keepSize);
		updateSeekBarMax();
		refreshKeepViews();
		refreshAudioViews();
		refreshVideoViews();
		refreshPhotoViews();
	}
	
	private void bindViews()
	{
		systemFreeText = (TextView) super.findViewById(R.id.SettingCacheSystemFreeTextView);
		systemKeepText = (TextView) super.findViewById(R.id.SettingCacheSystemKeepTextView);
		systemKeepSeekBar = (SeekBar) super.findViewById(R.id.SettingCacheSystemKeepSeekBar);
		systemKeepSeekBar.setMax(maxKeep-minKeep);
		usableCacheText = (TextView) super.findViewById(R.id.SettingCacheUsableCacheTextView);
		photoCacheText = (TextView) super.findViewById(R.id.SettingCachePhotoCacheTextView);
		photoCacheSeekBar = (SeekBar) super.findViewById(R.id.SettingCachePhotoCacheSeekBar);
		audioCacheText = (TextView) super.findViewById(R.id.SettingCacheAudioCacheTextView);
		audioCacheSeekBar = (SeekBar) super.findViewById(R.id.SettingCacheAudioCacheSeekBar);
		videoCacheText = (TextView) super.findViewById(R.id.SettingCacheVideoCacheTextView);
		videoCacheSeekBar = (SeekBar) super.findViewById(R.id.SettingCacheVideoCacheSeekBar);
		autoAdjustButton = (Button) super.findViewById(R.id.SettingCacheAutoAdjustButton);
	}
	
	private void bindListeners()
	{
		systemKeepSeekBar.setOnSeekBarChangeListener(this);
       	photoCacheSeekBar.setOnSeekBarChangeListener(this);
		audioCacheSeekBar.setOnSeekBarChangeListener(this);
		videoCacheSeekBar.setOnSeekBarChangeListener(this);
		autoAdjustButton.setOnClickListener(this);
	}
	
	private void refreshViews()
	{
		refreshKeepViews();
		refreshUsableView();
		refreshAudioViews();
		refreshVideoViews();
		refreshPhotoViews();
	}
	
	private void refreshKeepViews()
	{
		systemKeepText.setText(formatMb(keepSize));
		systemKeepSeekBar.setMax(maxKeep-minKeep);
		systemKeepSeekBar.setProgress(keepSize-minKeep);	
	}
	
	private void refreshUsableView()
	{
		usableCacheText.setText(formatMb(usableCache));
	}
	
	private void refreshPhotoViews()
	{
		photoCacheText.setText(formatMb(photoCacheSize));
		photoCacheSeekBar.setProgress(photoCacheSize);
	}
	
	private void refreshAudioViews()
	{
		audioCacheText.setText(formatMb(audioCacheSize));
		audioCacheSeekBar.setProgress(audioCacheSize);	
	}
	
	private void refreshVideoViews()
	{
		videoCacheText.setText(formatMb(videoCacheSize));
		videoCacheSeekBar.setProgress(videoCacheSize);	
	}
	
	/**
	 * Always call this after changing a system keep space
	 * or cache space, as it will rebalance the caches whenever they exceed
	 * the maximum amount.
	 */
	private void adjustCaches()
	{
		// update usable cache
		usableCache = totalSpace - (keepSize);
		updateSeekBarMax();
		// check for overflow
		int overflow = calcOverflow();
		// Photo and audio each lose overflow/active, and video then takes whatever is left of
		// usableCache, so the sum equals usableCache unless a clamp to zero applies. Example:
		// usable 1000 with photo 100, audio 200 and video 1000 gives overflow 300 and active 3, so
		// photo becomes 0, audio 100 and video 900.
		if (overflow > 0)
		{
			int active = countActiveBars(null);
			if (active==0)
			{
				// No active cache means none can give space back; returning here also avoids
				// dividing by zero.
				return;
			}
			photoCacheSize -= (overflow/active);
			if (photoCacheSize < 0) photoCacheSize = 0;
			audioCacheSize -= (overflow/active);
			if (audioCacheSize < 0) audioCacheSize=0;
			videoCacheSize = usableCache - (audioCacheSize + photoCacheSize);
			if (videoCacheSize < 0) videoCacheSize=0;
			refreshPhotoViews();
			refreshAudioViews();
			refreshVideoViews();
		}
	}
	
	private void updateSeekBarMax()
	{
		audioCacheSeekBar.setMax(usableCache);
		videoCacheSeekBar.setMax(usableCache);
		photoCacheSeekBar.setMax(usableCache);
		refreshUsableView();	
	}
	
	private int calcOverflow()
	{
		// check for overflow
		return (audioCacheSize + videoCacheSize + photoCacheSize) - usableCache;
	}
    
	/**
	 * Called only from onStopTrackingTouch, so positions passed during a drag are never stored.
	 */
	private void saveSettings()
	{
		Settings2.setKeepSize(this, keepSize);
		Settings2.setPhotoCacheSize(this, photoCacheSize);
		Settings2.setAudioCacheSize(this, audioCacheSize);
		Settings2.setVideoCacheSize(this, videoCacheSize);
	}
    
	@Override
	public void onClick(View view)
	{
		if (view.getId() == autoAdjustButton.getId())
		{
			autoAdjust();
		}
	}
    
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_cache_view);
		loadCacheSizes();
		bindViews();
		bindListeners();
		// Must follow bindViews because it sets the bar maxima and may refresh the views; it also
		// shrinks stored caches that no longer fit the current free space.
		adjustCaches();
		// system free stays the same
		systemFreeText.setText(formatMb(totalSpace));
		refreshViews();
	}
    
	@Override
	public void onProgressChanged(SeekBar seekBar, int value, boolean isUser)
	{
		// Only user drags rebalance; the setProgress calls in the refresh methods report isUser as
		// false, so they do not run this logic again.
		if (isUser)
		{
			if (seekBar == systemKeepSeekBar)
			{
				// Keep progress is an offset from minKeep; for example, progress 300 means an 800
				// MB reserve.
				keepSize = minKeep + value;
				systemKeepText.setText(formatMb(keepSize));
				adjustCaches();
            } else
            if (seekBar == photoCacheSeekBar)
            {
            	photoCacheSize = value;
                refreshPhotoViews();
    			// check for overflow
    			int overflow = calcOverflow();
    			if (overflow > 0)
    			{
    				// Audio absorbs an even share and video takes the rest. Example: usable 1000
    				// with audio 200 and video 700, and photo raised to 300, gives overflow 200
    				// and active 2, so audio becomes 100 and video 600.
    				int active = countActiveBars(photoCacheSeekBar);
    				if (active == 0)
    				{
    					return;
    				}
                	audioCacheSize -= (overflow/active);
                	if (audioCacheSize < 0)
                	{
                		audioCacheSize=0;
                	}
                	videoCacheSize = usableCache - (audioCacheSize+photoCacheSize);
                	if (videoCacheSize < 0)
                	{
                		videoCacheSize=0;
                	}
                	refreshAudioViews();
                	refreshVideoViews();
                }
            } else
       		if (seekBar == audioCacheSeekBar)
			{
				audioCacheSize = value;
                refreshAudioViews();
    			// check for overflow
    			int overflow = calcOverflow();
    			if (overflow > 0)
    			{
    				// Same scheme for the audio bar: photo loses an even share and video is set to
    				// what remains.
    				int active = countActiveBars(audioCacheSeekBar);
    				if (active==0)
    				{
    					return;
    				}
    				photoCacheSize -= (overflow/active);
                	if (photoCacheSize < 0) photoCacheSize=0;
                	videoCacheSize = usableCache - (photoCacheSize+audioCacheSize);
                	if (videoCacheSize < 0) videoCacheSize=0;
                	refreshPhotoViews();
                	refreshVideoViews();
				}
			} else
            if (seekBar == videoCacheSeekBar)
            {
            	videoCacheSize = value;
                refreshVideoViews();
    			// check for overflow
    			int overflow = calcOverflow();
    			if (overflow > 0)
    			{
    				// For the video bar, photo loses the share and audio takes the remainder, so
    				// the bar being moved keeps its value.
    				int active = countActiveBars(videoCacheSeekBar);
    				if (active == 0)
    				{
    					return;
    				}
		        	photoCacheSize -= (overflow/active);
	               	if (photoCacheSize < 0)
	               	{
	               		photoCacheSize=0;
	               	}
	               	audioCacheSize = usableCache - (photoCacheSize+videoCacheSize);
	               	if (audioCacheSize < 0)
	               	{
	               		audioCacheSize=0;
	               	}
	               	refreshPhotoViews();
	               	refreshAudioViews();
    			}
    		}
    	}
	}
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}
    
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	    // save settings
		saveSettings();
		refreshViews();
	}
}
