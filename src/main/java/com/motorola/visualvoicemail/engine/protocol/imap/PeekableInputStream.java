package com.motorola.visualvoicemail.engine.protocol.imap;

import java.io.IOException;
import java.io.InputStream;

/**
 * Lets the response parser look at the next byte without consuming it. Only a peeked byte is held
 * back, so ImapConnection may read the wrapped stream directly whenever nothing is peeked.
 */
public class PeekableInputStream extends InputStream {
    private InputStream in;
    private boolean peeked = false;
    private int peekedByte;

    public PeekableInputStream(InputStream in) {
        this.in = in;
    }

    @Override
    public int read() throws IOException {
        if (peeked) {
            peeked = false;
            return peekedByte;
        }
        return in.read();
    }

    /**
     * A held-back byte is returned on its own, so this never blocks for more than was asked.
     */
    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (len == 0) {
            return 0;
        }
        if (peeked) {
            peeked = false;
            if (peekedByte == -1) {
                return -1;
            }
            b[off] = (byte) peekedByte;
            return 1;
        }
        return in.read(b, off, len);
    }

    /**
     * @return the next byte without consuming it, or -1 at the end of the stream.
     */
    public int peek() throws IOException {
        if (!peeked) {
            peekedByte = in.read();
            peeked = true;
        }
        return peekedByte;
    }
}
