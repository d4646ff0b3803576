/*
 * Interface with no methods; HttpServer implements it and registers itself on its MediaStreamer.
 */
package com.privilia.mobile.android.zerodrive.streaming;

public interface ConnectionListener {

}
