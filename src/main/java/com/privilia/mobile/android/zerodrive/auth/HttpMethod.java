/*
 * Lists the HTTP verbs whose names go into OAuth signature base strings.
 */
package com.privilia.mobile.android.zerodrive.auth;

public enum HttpMethod
{
	GET, POST, PUT, DELETE, HEAD, OPTIONS, TRACE
}
