/*
 * Holds a private copy of the first length bytes of a read buffer, so the producer can refill its
 * buffer while the chunk waits in the queue.
 */
package com.privilia.mobile.android.zerodrive.streaming;

public class DataChunk {

    private byte [] bytes;

    private int length;

    DataChunk(byte[] bytes, int length) {
        this.bytes = new byte[length];
        this.length = length;
        System.arraycopy(bytes, 0, this.bytes, 0, length);
    }

    public int getLength() {
        return length;
    }

    public byte [] getBytes() {
        return bytes;
    }

}
