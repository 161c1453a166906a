/*
 * Loads a classpath resource into a string, gunzipping it first when asked, and closes streams
 * while ignoring any error. Both methods return or finish normally instead of throwing.
 */
package app.epg;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

public class IoUtils {
    // Reads a classpath resource as text; the flag says the content is gzip-compressed.
    public static String readResourceText(String name, boolean gzipped) {
        InputStream inputStream = null;
        ByteArrayOutputStream baos = null;
        String text = "";
        try {
            // The leading slash makes the name absolute from the classpath root rather than
            // relative to this class's package.
            inputStream = IoUtils.class.getResourceAsStream("/" + name);
            if (gzipped) inputStream = new GZIPInputStream(inputStream);
            inputStream = new BufferedInputStream(inputStream);
            baos = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int bytesRead;
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                baos.write(buffer, 0, bytesRead);
            }
            // Bytes are turned into text with the platform default charset.
            text = baos.toString();
        } catch (Throwable ignored) {
        }
        // Closing the outer buffered stream also closes the streams it wraps; if any step failed,
        // text is still "" and that is what the caller receives.
        closeQuietly(inputStream);
        closeQuietly(baos);
        return text;
    }

    public static void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null) closeable.close();
        } catch (Throwable ignored) {
        }
    }
}
