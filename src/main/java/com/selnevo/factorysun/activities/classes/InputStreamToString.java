/*
 * Reads an InputStream to its end and returns it as UTF-8 text.
 */
package com.selnevo.factorysun.activities.classes;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class InputStreamToString {

    /** Reads the whole stream as UTF-8 text */
    public String convertStreamToString(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        // Reads in 4096-byte chunks until read returns -1. The stream is left open for the caller
        // to close.
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        // Decoding once at the end keeps multi-byte characters that are split across chunk edges
        // intact.
        return out.toString("UTF-8");
    }
}
