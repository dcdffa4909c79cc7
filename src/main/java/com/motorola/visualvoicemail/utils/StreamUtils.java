package com.motorola.visualvoicemail.utils;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Class for stream related utilities
 */
public class StreamUtils {
    private static final String TAG = "VvmStreamUtils";

    /**
     * Disabled constructor
     */
    private StreamUtils() {
    }

    /**
     * Copies streams - does buffered transfer and closes the output stream after operation
     * @param in
     * @param out
     * @return  true if success; false otherwise
     */
    public static boolean copyStreams(final InputStream in, final OutputStream out) {
        // out is always closed here. in is never closed; the caller owns it.
        try {
            try {
                final byte[] buffer = new byte[4096];
                int len;
                // read returns -1 at end of stream. A zero-length read writes nothing and loops
                // again.
                while ((len = in.read(buffer)) >= 0) {
                    out.write(buffer, 0, len);
                }
            } catch (final IOException e) {
                if (VvmSettings.DEBUG) {
                    Log.d(TAG, "in copyStreams 1st try IOE: " + e.getMessage());
                }
                return false;
            } catch (final IndexOutOfBoundsException e) {
                if (VvmSettings.DEBUG) {
                    Log.d(TAG, "in copyStreams 1st try Index Exception: " + e.getMessage());
                }
                return false;
            } finally {
                // If close fails, the result is false even after every byte was written.
                out.close();
            }
        } catch (final IOException e2) {
            if (VvmSettings.DEBUG) {
                Log.d(TAG, "in copyStreams, IOE: " + e2.getMessage());
            }
            return false;
        }
        return true;
    }

    /**
     * Copy input stream to file
     * @param inputStream
     * @param outputFile
     * @return          true for success; false otherwise
     */
    public static boolean copyToFile(final InputStream inputStream, final File outputFile) {
        // If the file cannot be opened, FileNotFoundException is caught and false is returned. An
        // existing file is truncated.
        try {
            final OutputStream out = new FileOutputStream(outputFile);
            return copyStreams(inputStream, out);
        } catch (final IOException e) {
            Log.e(TAG, "in copyToFile, IOE: "+ e.getMessage());
            return false;
        }
    }
}
