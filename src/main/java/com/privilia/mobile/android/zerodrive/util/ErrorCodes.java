package com.privilia.mobile.android.zerodrive.util;

/**
 * An operation's result value carries an error code in its low 16 bits and a warning code in its
 * high 16 bits. A plain code such as 20 is an error code with no warning.
 */
public class ErrorCodes {

	public static int extractErrorCode(int result) {
		return result & 0xFFFF;
	}

	public static int extractWarningCode(int result) {
		return result >>> 16;
	}
}
