package com.privilia.mobile.android.util21.c;

/**
 * Callback with no arguments, fired when the edited photo changes.
 */
public interface ClickListener
{
    void onPhotoChanged();
}
