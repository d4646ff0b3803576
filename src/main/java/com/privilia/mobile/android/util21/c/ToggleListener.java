/*
 * Callback that receives a single boolean state each time onToggle is called.
 */
package com.privilia.mobile.android.util21.c;

public interface ToggleListener
{
    void onToggle(boolean toggled);
}
