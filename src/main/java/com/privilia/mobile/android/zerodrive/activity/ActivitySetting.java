/*
 * Settings screen built from the preference headers in R.xml.setting_headers, with two fragments
 * that each load one preference XML. isValidFragment admits only these two fragment classes by
 * name, so a header that names any other fragment is refused.
 */
package com.privilia.mobile.android.zerodrive.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;

import com.privilia.mobile.android.zerodrive.R;

import java.util.List;

@SuppressWarnings("deprecation")
@TargetApi(11)
public class ActivitySetting extends PreferenceActivity
{
    @Override
    @SuppressLint("Override")
    protected boolean isValidFragment(String fragmentName)
    {
    	// Compares full class names; any other name, null included, returns false.
    	return PreviewFragment.class.getName().equals(fragmentName) || FileAssociationFragment.class.getName().equals(fragmentName);
    }

	@Override
	public void onBuildHeaders(List<Header> target)
	{
		loadHeadersFromResource(R.xml.setting_headers, target);
	}

    
	@Override
	public void onConfigurationChanged(Configuration config)
	{
		super.onConfigurationChanged(config);
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

   
    /**
     * This fragment shows the preview preferences.
     */
    public static class PreviewFragment extends PreferenceFragment
	{
    	@Override
		public void onCreate(Bundle savedInstanceState)
    	{
    		super.onCreate(savedInstanceState);
    		// Fills this fragment from R.xml.setting_preview when it is created.
    		addPreferencesFromResource(R.xml.setting_preview);
    	}    	
	}   

    public static class FileAssociationFragment extends PreferenceFragment
    {
    	@Override
    	public void onCreate(Bundle savedInstanceState)
    	{
    		super.onCreate(savedInstanceState);
    		// Fills this fragment from R.xml.setting_file_association when it is created.
    		addPreferencesFromResource(R.xml.setting_file_association);
    	}
    }
}
