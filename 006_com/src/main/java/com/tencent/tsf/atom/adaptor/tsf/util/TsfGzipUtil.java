/*
 * Packs text into an in-memory gzip stream and returns the compressed bytes as Base64 text, all in
 * one static call.
 */
package com.tencent.tsf.atom.adaptor.tsf.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Base64;
import java.util.zip.GZIPOutputStream;

public class TsfGzipUtil {

    /**
     * The text in the given charset, gzip-compressed, as Base64.
     */
    public static String compressBase64Encode(String text, String charset) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
            gzip.write(text.getBytes(charset));
        }
        // Read only after the try block has closed the stream, because closing writes the gzip
        // trailer; bytes taken earlier would be incomplete.
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }
}
