/*
 * Callback interface with one no-argument method, onAction.
 */
package com.privilia.mobile.android.util21.c;

public interface ActionListener
{
    void onAction();
}
