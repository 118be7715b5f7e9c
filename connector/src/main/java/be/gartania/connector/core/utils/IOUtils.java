/*
 * Byte-array helpers; here, a GZIP decompression done entirely in memory.
 */
package be.gartania.connector.core.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;

public final class IOUtils {

    private IOUtils() {
    }

    /**
     * Prescriptions are GZIP-compressed before they are sealed.
     */
    public static byte[] decompress(byte[] compressed) throws IOException {
        try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(compressed))) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Reads until end of stream and copies only the bytes each read filled. Input that is
            // not GZIP fails with an IOException.
            for (int read = in.read(buffer); read != -1; read = in.read(buffer)) {
                out.write(buffer, 0, read);
            }
            return out.toByteArray();
        }
    }
}
