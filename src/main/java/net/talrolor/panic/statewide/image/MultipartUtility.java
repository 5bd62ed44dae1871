/*
 * Collects a multipart/form-data request in memory and sends it in one go. The constructor opens
 * and configures the POST connection, and addFormField and addFilePart append parts to the body
 * buffer in call order. finish() adds the closing boundary, writes the buffer and returns the
 * reply text. All parts must be added before finish(), which disconnects, so each instance serves
 * a single request.
 */
package net.talrolor.panic.statewide.image;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;

/**
 * Builds a multipart/form-data body of form fields and files and POSTs it in finish().
 */
public class MultipartUtility {

    private static final String LINE_END = "\r\n";
    /**
     * A time-based boundary. It must not occur inside any part, because the body is split at "--"
     * plus this text.
     */
    private final String boundary = "----PanicForm" + System.currentTimeMillis();
    private final HttpURLConnection connection;
    private final Charset charset;
    /**
     * Whole files are copied into this buffer, so memory use grows with the upload size, and the
     * total length is known before sending.
     */
    private final ByteArrayOutputStream body = new ByteArrayOutputStream();

    public MultipartUtility(String requestURL, String charset) throws IOException {
        this.charset = Charset.forName(charset);
        connection = (HttpURLConnection) new URL(requestURL).openConnection();
        connection.setUseCaches(false);
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
    }

    public void addFormField(String name, String value) {
        write("--" + boundary + LINE_END
                + "Content-Disposition: form-data; name=\"" + name + "\"" + LINE_END
                + "Content-Type: text/plain; charset=" + charset.name() + LINE_END + LINE_END
                + value + LINE_END);
    }

    public void addFilePart(String fieldName, File uploadFile) throws IOException {
        String contentType = URLConnection.guessContentTypeFromName(uploadFile.getName());
        write("--" + boundary + LINE_END
                + "Content-Disposition: form-data; name=\"" + fieldName + "\"; filename=\"" + uploadFile.getName() + "\"" + LINE_END
                + "Content-Type: " + (contentType != null ? contentType : "application/octet-stream") + LINE_END
                + "Content-Transfer-Encoding: binary" + LINE_END + LINE_END);
        InputStream in = new FileInputStream(uploadFile);
        try {
            copy(in, body);
        } finally {
            in.close();
        }
        write(LINE_END);
    }

    /**
     * Sends the request and returns the reply body; for an HTTP error status the error body (the
     * server's {"Message": ...}), so callers can read it.
     */
    public String finish() throws IOException {
        write("--" + boundary + "--" + LINE_END);
        try {
            // Fixed-length mode sends the exact buffer size as the Content-Length and streams the
            // body without the connection buffering it again. It must be set before
            // getOutputStream is called.
            connection.setFixedLengthStreamingMode(body.size());
            OutputStream out = connection.getOutputStream();
            body.writeTo(out);
            out.close();
            // Codes of 400 and above read the error stream, so the body of, say, a 404 or 500
            // reply is returned instead of an IOException being thrown. A null error stream gives
            // an empty string.
            InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            if (in != null) {
                copy(in, reply);
                in.close();
            }
            return new String(reply.toByteArray(), charset);
        } finally {
            // Runs even when sending fails, so the connection is released before the exception
            // reaches the caller.
            connection.disconnect();
        }
    }

    private void write(String text) {
        byte[] bytes = text.getBytes(charset);
        body.write(bytes, 0, bytes.length);
    }

    /**
     * Copies in 4096-byte chunks until the end of the stream; the caller closes both streams.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[4096];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }
}
