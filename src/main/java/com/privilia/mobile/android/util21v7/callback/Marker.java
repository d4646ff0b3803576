package com.privilia.mobile.android.util21v7.callback;

/**
 * Method-less interface; a class implementing it gains only this type.
 */
public interface Marker
{
}
