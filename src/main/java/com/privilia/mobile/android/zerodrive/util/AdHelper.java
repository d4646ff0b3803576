/*
 * Shows interstitial ads on a random schedule. init decides from the placeholder view whether ads
 * run at all, creates the interstitial and starts a long first timer. When that timer ends, a
 * shorter timer requests an ad and rearms itself each time it finishes. pause and stop halt only
 * the short timer, and resume restarts it only if the first wait has passed.
 */
package com.privilia.mobile.android.zerodrive.util;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.privilia.mobile.android.util21.StepAnimator;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.Random;

public class AdHelper implements StepAnimator.Listener{
	
	private StepAnimator interstitialTimer = new StepAnimator();
	
	private StepAnimator reloadTimer = new StepAnimator();

    /**
     * Set once by init; while false, neither timer is started, so no ad is ever requested.
     */
    private boolean showAds = false;
    
    private Random random;   
   
    private InterstitialAd interstitial;
        
    /**
     * Stays true until reloadTimer finishes; until then scheduleRepeat returns early, so resume
     * cannot start the short timer during the first long wait.
     */
    private boolean initialLoad = true;
    
    private boolean paused = false;
    
    /**
     * Returns false only when layout params exist and both width and height are negative (as for
     * MATCH_PARENT or WRAP_CONTENT) or larger than 10; for example, width 300 with height 5 gives
     * true.
     */
    private boolean isSmallOrHidden(View placeHolder) {
    	
    	if(placeHolder == null || placeHolder.getVisibility() == View.GONE) {
    		
    		return true;
    		
    	}
    	
    	ViewGroup.LayoutParams params;
    	
    	params = placeHolder.getLayoutParams();
    	
    	if((params != null) && 
    		(((params.width < 0) || (params.width > 10)) && 
    		 ((params.height < 0) || (params.height > 10)))) {
    		
    		return false;
    		
    	}else{
    		
    		return true;
    		
    	}
    	
    }
   
    private void requestAd(){
    	
    	AdRequest adRequest = new AdRequest.Builder()
    	        .addTestDevice("YOUR_TEST_DEVICE_ID")       
    	        .build();
    
    	interstitial.loadAd(adRequest);
    	
    }
    
    private void scheduleLongReload() {
    	
    	int interval;
    	
    	if(!showAds) {
    		
    		return;
    		
    	}
    	    	
    	if(null == random) {
    		
    		random = new Random();
    		
    	}
    	
    	// nextInt(300000) returns 0 to 299999, so the first wait is between 300000 and 599999 ms,
    	// five to just under ten minutes.
    	interval = 60000 * 5 + random.nextInt(60000 * 5);
    	
    	reloadTimer.setInterval(interval);
    	
    	reloadTimer.start(0, 1, 1);
    	
    }
    
    private void scheduleRepeat() {
    	
    	int interval;
    	
    	if(!showAds || initialLoad || paused) {
    		
    		return;
    		
    	}
    	    	
    	if(null == random) {
    		
    		random = new Random();    		
    		
    	}
    	
    	// Gives 30000 to 59999 ms between ad requests.
    	interval = 1000 * 30 + random.nextInt(1000 * 30);
    	
    	interstitialTimer.setInterval(interval);
    	
    	interstitialTimer.start(0, 1, 1);
    	
    }
    
    public void resume() {    	    
		
    	paused =  false;
    	
    	// An ad that loaded while paused was not shown by the listener, so it is shown here.
    	if(interstitial != null && interstitial.isLoaded()) {
    		
    		interstitial.show();
    		
    	}
    	
		scheduleRepeat();
	
	}
    
	public void init(Activity activity, View placeHolder) {
		
		showAds = isSmallOrHidden(placeHolder);
						 
		interstitial = new InterstitialAd(activity);
	    
	    interstitial.setAdUnitId("YOUR_AD_UNIT_ID");
	    
	    AdListener adListener = new AdListener() {
	    	
	    	@Override
		    public void onAdLoaded() {
		    	
		    	// A loaded ad is shown at once unless paused; then it waits for resume.
		    	if(!paused) {
		    		
		    		interstitial.show();
		    		
		    	}
		    	
			}

		};
		
		interstitial.setAdListener(adListener);
	    
	    interstitialTimer.setListener(this);
	    
	    reloadTimer.setListener(this);
	    
	    scheduleLongReload();
		
	}

	@Override
	public void onStart(StepAnimator caller) {
	
		
		
	}

	@Override
	public void onStep(StepAnimator caller, int fromStep) {
				
		
		
	}

	@Override
	public void onProgress(StepAnimator caller, int fromStep, int currentProgress) {
		
		
		
	}
	
	public void pause() {
    	
    	paused =  true;
		
		interstitialTimer.stop();
	
	}
    
	@Override
	public void onFinish(StepAnimator caller) {		
		
		// The timers are told apart by identity: the short one requests an ad and rearms itself,
		// while the long one ends the initial wait and starts the repeat cycle.
		if(caller == interstitialTimer) {
			
			requestAd();
			
			scheduleRepeat();
			
		}else if(caller == reloadTimer) {
			
			initialLoad = false;			
			
			scheduleRepeat();
			
		}
		
	}
	
	/**
	 * Same effect as pause; reloadTimer keeps running in both, and if it fires while paused,
	 * scheduleRepeat does nothing until resume.
	 */
	public void stop() {
		
		paused =  true;
		
		interstitialTimer.stop();
		
	}

}
