package com.motorola.visualvoicemail.utils;

import java.io.Closeable;
import java.io.IOException;

/**
 * Class for I/O related utilities
 */
public class IOUtils {

    /**
     * Disabled constructor
     */
    private IOUtils() {
    }

    /**
     * Closes the stream, ignoring null and any IOException.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException e) {
            // ignored
        }
    }
}
