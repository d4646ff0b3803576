package com.privilia.mobile.android.util21.c;

/**
 * Callback with no arguments, fired when a click occurs.
 */
public interface ClickListener
{
    void onClick2();
}
