/*
 * Sends one HTTP request over a java.net.HttpURLConnection opened without a proxy and reads its
 * response body back as text. A request body, if any, is written through a buffered writer that
 * encodes text in the charset named in the Content-Type request header. Every read path first
 * closes that writer, so the whole body must be written before the response is touched. The body
 * is read from the normal or error stream depending on the status code, copied into a buffer
 * presized from Content-Length, and decoded with the response charset or UTF-8. Every IOException
 * surfaces as the unchecked HttpRequestException.
 */
package app.epg;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.Flushable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSocketFactory;

/**
 * Callers configure the request by setting properties on connection right after construction, then
 * optionally call writeBody, then read the response. The connection is opened in the constructor
 * but not connected until the response is first read.
 */
public class HttpRequest {
    public final HttpURLConnection connection;
    /**
     * Decides whether close failures in closeWriter and CloseableTask are swallowed or rethrown.
     * It defaults to true.
     */
    public boolean closeQuietly = true;
    /**
     * One size is used for the write buffer, the read buffer and the copy chunk in
     * getResponseBody.
     */
    public int bufferSize = 8192;
    /**
     * Stays null until the first writeBody call. closeWriter closes it and sets it back to null,
     * so later read paths skip it.
     */
    public EncodingBufferedWriter writer;

    /**
     * Only an IOException can be wrapped, which is why the cast in getCause cannot fail.
     */
    public static class HttpRequestException extends RuntimeException {

        @Override
        public IOException getCause() {
            return (IOException) super.getCause();
        }

        public HttpRequestException(IOException cause) {
            super(cause);
        }
    }

    /**
     * A null or empty charset becomes "UTF-8". This is the case whenever getParameter finds no
     * charset parameter.
     */
    public static String charsetOrDefault(final String charset) {
        String result;
        if (charset == null || charset.length() <= 0) {
            result = "UTF-8";
        } else {
            result = charset;
        }
        return result;
    }

    public static class EncodingBufferedWriter extends BufferedOutputStream  {
        public final CharsetEncoder encoder;

        public EncodingBufferedWriter(OutputStream out, String charset, int bufferSize) {
            super(out, bufferSize);
            // Charset.forName throws an unchecked exception for an unknown name, so an odd charset
            // in Content-Type fails here rather than as an IOException.
            encoder = Charset.forName(charsetOrDefault(charset)).newEncoder();
        }
    }

    /**
     * Binds a stream to a task so that call() always releases it after compute, whether compute
     * succeeds or fails.
     */
    public abstract static class CloseableTask<V> extends ResultTask<V> {
        public final Closeable closeable;
        public final boolean closeQuietly;

        public CloseableTask(Closeable closeable, boolean closeQuietly) {
            this.closeable = closeable;
            this.closeQuietly = closeQuietly;
        }

        @Override
        public void cleanup() throws IOException {
            // The flush runs before the close and is not covered by closeQuietly, so a flush
            // failure always propagates to ResultTask.call.
            if (closeable instanceof Flushable) {
                ((Flushable) closeable).flush();
            }
            if (closeQuietly) {
                try {
                    closeable.close();
                } catch (IOException e) {
                }
            } else {
                closeable.close();
            }
        }
    }

    /**
     * Runs compute and then cleanup in a finally block, turning IOExceptions into
     * HttpRequestException.
     */
    public abstract static class ResultTask<V> implements Callable<V> {

        public abstract void cleanup() throws IOException;

        public abstract V compute() throws IOException;

        @Override
        public V call() {
            boolean thrown = false;
            try {
                return compute();
            } catch (HttpRequestException e) {
                thrown = true;
                throw e;
            } catch (IOException e) {
                thrown = true;
                throw new HttpRequestException(e);
            } finally {
                try {
                    // If compute already threw, a cleanup failure is dropped so that it does not
                    // replace the original exception. If compute succeeded, the cleanup failure is
                    // thrown instead.
                    cleanup();
                } catch (IOException e) {
                    // 已有异常时忽略关闭失败
                    if (!thrown) {
                        throw new HttpRequestException(e);
                    }
                }
            }
        }
    }

    /**
     * Status codes below 400 read the normal input stream. Codes of 400 and above read the error
     * stream, which HttpURLConnection returns as null when there is no error body. In that case
     * the code falls back to getInputStream, which then throws and is wrapped.
     */
    public BufferedInputStream getInputStream() {
        InputStream input;
        try {
            // The request body must be finished before getResponseCode sends the request and reads
            // the status.
            closeWriter();
            int code = connection.getResponseCode();
            if (code < 400) {
                try {
                    input = connection.getInputStream();
                } catch (IOException e) {
                    throw new HttpRequestException(e);
                }
            } else {
                input = connection.getErrorStream();
                if (input == null) {
                    try {
                        input = connection.getInputStream();
                    } catch (IOException e) {
                        throw new HttpRequestException(e);
                    }
                }
            }
            return new BufferedInputStream(input, bufferSize);
        } catch (IOException e) {
            throw new HttpRequestException(e);
        }
    }

    /**
     * Content-Length gives the initial capacity. getHeaderFieldInt returns -1 when the header is
     * missing or not a number, and 0 is also skipped, so both fall back to the default growable
     * buffer.
     */
    public ByteArrayOutputStream createBodyBuffer() {
        try {
            closeWriter();
        } catch (IOException e) {
            throw new HttpRequestException(e);
        }
        final int size = connection.getHeaderFieldInt("Content-Length", -1);
        return size > 0 ? new ByteArrayOutputStream(size) : new ByteArrayOutputStream();
    }

    @Override
    public String toString() {
        return connection.getRequestMethod() + ' ' + connection.getURL();
    }

    /**
     * For a Content-Type of text/html; charset=gbk the bytes are decoded as gbk. With no charset
     * parameter they are decoded as UTF-8.
     */
    public String getResponseBody() {
        try {
            // Reading a header field sends the request, so the writer is closed first here as
            // well.
            closeWriter();
        } catch (IOException e) {
            throw new HttpRequestException(e);
        }
        final String contentType = connection.getHeaderField("Content-Type");
        String charset = getParameter(contentType, "charset");
        final ByteArrayOutputStream output = createBodyBuffer();
        try {
            final BufferedInputStream input = getInputStream();
            // The anonymous task copies until read returns -1. Its cleanup then closes the input
            // stream, quietly or not according to closeQuietly.
            new CloseableTask<Object>(input, closeQuietly) {

                @Override
                public Object compute() throws IOException {
                    final byte[] buffer = new byte[bufferSize];
                    while (true) {
                        int read = input.read(buffer);
                        if (read == -1) {
                            break;
                        }
                        output.write(buffer, 0, read);
                    }
                    return null;
                }
            }.call();
            // An unsupported charset name makes toString throw UnsupportedEncodingException, an
            // IOException, which is wrapped below.
            return output.toString(charsetOrDefault(charset));
        } catch (IOException e) {
            throw new HttpRequestException(e);
        }
    }

    /**
     * headers must not be null. setRequestProperty replaces any earlier value for the same name,
     * so a map entry overrides a User-Agent set before this call.
     */
    public HttpRequest setHeaders(Map<String, String> headers) {
        if (!headers.isEmpty()) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                String name = entry.getKey();
                String value = entry.getValue();
                connection.setRequestProperty(name, value);
            }
        }
        return this;
    }

    /**
     * The first call turns on output and fixes the charset from the Content-Type request property
     * at that moment. Content-Type must therefore be set before the first writeBody. Later calls
     * append to the same writer with the same encoder.
     */
    public HttpRequest writeBody(CharSequence charSequence) {
        try {
            if (writer == null) {
                connection.setDoOutput(true);
                final String contentType = connection.getRequestProperty("Content-Type");
                String charset = getParameter(contentType, "charset");
                writer = new EncodingBufferedWriter(connection.getOutputStream(), charset, bufferSize);
            }
            EncodingBufferedWriter out = writer;
            String str = charSequence.toString();
            final CharsetEncoder encoder = out.encoder;
            final CharBuffer cb = CharBuffer.wrap(str);
            // encode may return a buffer whose backing array is larger than the encoded text.
            // limit() is the real byte count, so only bytes 0 to limit are written.
            final ByteBuffer bb = encoder.encode(cb);
            out.write(bb.array(), 0, bb.limit());
            return this;
        } catch (IOException e) {
            throw new HttpRequestException(e);
        }
    }

    /**
     * Proxy.NO_PROXY bypasses any system proxy setting. A malformed URL or a rejected method name
     * arrives as an IOException and is wrapped.
     */
    public HttpRequest(CharSequence charSequence, String method, boolean followRedirects) {
        try {
            URL url = new URL(charSequence.toString());
            HttpURLConnection conn = (HttpURLConnection) url.openConnection(Proxy.NO_PROXY);
            conn.setInstanceFollowRedirects(followRedirects);
            conn.setRequestMethod(method);
            this.connection = conn;
        } catch (IOException e) {
            throw new HttpRequestException(e);
        }
    }

    public static SSLSocketFactory sslSocketFactory;

    public static HostnameVerifier hostnameVerifier;

    /**
     * Skips the part before the first ';' and scans each ';'-separated segment for name=value,
     * with names compared exactly after trimming. For text/html; charset="utf-8" the segment value
     * "utf-8" with its quotes is 7 chars long, so the quotes are stripped and utf-8 is returned.
     * With no ';', or with ';' as the last char, the result is null.
     */
    public String getParameter(String header, final String paramName) {
        if (header == null || header.length() == 0) {
            return null;
        }
        final int headerLength = header.length();
        int start = header.indexOf(';') + 1;
        if (start == 0 || start == headerLength) {
            return null;
        }
        int end = header.indexOf(';', start);
        if (end == -1) {
            end = headerLength;
        }
        while (start < end) {
            int nameEnd = header.indexOf('=', start);
            // A segment with no '=', or whose '=' lies past the segment's end, is passed over.
            if (nameEnd != -1 && nameEnd < end
                    && paramName.equals(header.substring(start, nameEnd).trim())) {
                String paramValue = header.substring(nameEnd + 1, end).trim();
                int valueLength = paramValue.length();
                // An empty value does not end the search. Scanning goes on to later segments and
                // may find a later parameter with the same name.
                if (valueLength != 0) {
                    if (valueLength > 2 && '"' == paramValue.charAt(0)
                            && '"' == paramValue.charAt(valueLength - 1)) {
                        return paramValue.substring(1, valueLength - 1);
                    } else {
                        return paramValue;
                    }
                }
            }

            // Moves to the next segment. When no ';' remains, the segment runs to the end of the
            // header.
            start = end + 1;
            end = header.indexOf(';', start);
            if (end == -1) {
                end = headerLength;
            }
        }
        return null;
    }

    /**
     * close also flushes the buffered bytes into the connection. Clearing writer makes repeated
     * calls do nothing.
     */
    public HttpRequest closeWriter() throws IOException {
        final BufferedOutputStream output = this.writer;
        if (output != null) {
            if (closeQuietly) {
                try {
                    output.close();
                } catch (IOException ignored) {
                    // Ignored
                }
            } else {
                output.close();
            }
            this.writer = null;
        }
        return this;
    }
}
