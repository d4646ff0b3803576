/*
 * Wraps a source stream and hands back its bytes after passing them through a Cipher, so data is
 * decrypted as the caller reads it. Each read call pulls at most one 4096-byte chunk from the
 * source and feeds it to cipher.update. The output is appended to an internal buffer, and the
 * caller's array is filled from the front of that buffer. When the source reports end of input,
 * doFinal supplies the last bytes and the source is closed. A read can return 0 while input
 * remains, so read() loops until it gets a byte or -1.
 */
package com.privilia.mobile.android.zerodrive.sync.mega;

import java.io.IOException;
import java.io.InputStream;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;

public class DecryptingInputStream extends InputStream {
    private boolean finished;
    private boolean closed;
    private InputStream input;
    private Cipher cipher;

    /**
     * Size of the chunk taken from the source on each read call.
     */
    private byte[] inBuffer = new byte[4096];
    /**
     * Holds decrypted bytes not yet handed to the caller. The fill check in read keeps outCount
     * below 0x100000 minus 4096 before a chunk is added, so one chunk's cipher output still fits
     * under this larger size.
     */
    private byte[] outBuffer = new byte[0x100400];
    private int outCount = 0;

    public DecryptingInputStream(InputStream input, Cipher cipher) {
        this.input = input;
        this.cipher = cipher;
    }

    private void closeInput() {
        if (!closed) {
            closed = true;
            try { input.close(); } catch (IOException ex) { }
        }
    }

    @Override
    public void close() {
        this.closeInput();
    }

    @Override
    public int read() throws IOException {
        byte[] inBuf = new byte[1];
        int count;
        do {
            count = read(inBuf, 0, 1);
        } while (count==0);
        if (count==-1) {
            return -1;
        }
        return inBuf[0] & 0xFF;
    }

    @Override
    public int read(byte[] buffer) throws IOException {
        return read(buffer, 0, buffer.length);
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        // New input is pulled only while the buffered plaintext plus one more chunk stays under
        // 0x100000, so a caller that reads slowly stops further source reads until it drains the
        // buffer.
        if (!finished && (outCount + inBuffer.length) < 0x100000) {
            int byteCount = input.read(inBuffer, 0, inBuffer.length);
            byte[] outAry = null;
            // A -1 from the source marks end of input: the flag is set first so no later call
            // reads the closed source again.
            if (byteCount==-1) {
                finished = true;
                this.closeInput();
                try {
                    outAry = cipher.doFinal();
                } catch (IllegalBlockSizeException | BadPaddingException ex) {
                }
            } else if (byteCount > 0) {
                outAry = cipher.update(inBuffer, 0, byteCount);
            }
            
            if (outAry!=null && outAry.length > 0) {
                System.arraycopy(outAry, 0, outBuffer, outCount, outAry.length);
                outCount += outAry.length;
            }
        }

        int count;
        if (outCount==0) {
            // With nothing buffered, -1 is returned only after end of input; otherwise 0 means no
            // bytes are ready yet.
            count = (finished ? -1 : 0);
        } else {
            count = Math.min(len, outCount);
            if (count==0) {
                count = 0;
            } else {
                System.arraycopy(outBuffer, 0, b, off, count);
                outCount -= count;
                // The remaining bytes are shifted to the front so the buffer always starts at
                // index 0; for example, with 100 bytes buffered and len 30, 30 are copied out and
                // the other 70 move to indexes 0 to 69.
                System.arraycopy(outBuffer, count, outBuffer, 0, outCount);
            }
        }

        return count;
    }
}
