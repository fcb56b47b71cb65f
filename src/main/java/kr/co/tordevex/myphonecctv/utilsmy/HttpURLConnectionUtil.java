/*
 * Fetches a URL with a plain GET and returns the body decoded as UTF-8. Each call to execute opens
 * a new connection and applies 10-second connect and read timeouts. It rejects any status other
 * than 200 and disconnects in the finally block, whether it returns or throws.
 */
package kr.co.tordevex.myphonecctv.utilsmy;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

// HTTP request that returns the response body as text.
public class HttpURLConnectionUtil {
    private static final int TIMEOUT_MS = 10000;
    private final String m_sz_url;

    public HttpURLConnectionUtil(String url) {
        m_sz_url = url;
    }

    /**
     * GET of the URL; the callers pass no params. Throws on a network error or a status other
     * than 200.
     */
    public String execute(String params) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(m_sz_url).openConnection();
        try {
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            conn.setUseCaches(false);
            // getResponseCode sends the request. A status of 404, for example, becomes an
            // IOException reading "HTTP 404" followed by the URL.
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " " + m_sz_url);
            }
            // The body is read in 4 KB chunks into memory and is decoded only after the stream
            // ends.
            try (InputStream is = conn.getInputStream()) {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int read;
                while ((read = is.read(buffer)) != -1) {
                    bos.write(buffer, 0, read);
                }
                return bos.toString(StandardCharsets.UTF_8.name());
            }
        } finally {
            conn.disconnect();
        }
    }
}
