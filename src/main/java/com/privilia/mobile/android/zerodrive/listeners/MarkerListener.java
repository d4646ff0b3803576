/*
 * Declares no methods, so implementing it only marks a class with this type.
 */
package com.privilia.mobile.android.zerodrive.listeners;

public interface MarkerListener {
}
