/*
 * Builds a multipart/form-data POST body by hand on an HttpURLConnection and reads back the text
 * reply. The constructor sets the headers and opens the output stream. Each addFormField or
 * addFilePart call then appends one boundary-delimited part. executeOcr writes the closing
 * boundary, closes the stream, checks the status and returns the reply's lines. It closes the
 * stream, so it must be called last and only once.
 */
package at.weldavan.selfservice;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Sends a multipart/form-data POST to the OCR service and returns the lines of its reply.
 */
public class MultipartUtility {
    private static final String LINE_FEED = "\r\n";
    private HttpURLConnection mHttpConn;
    private OutputStream mOutputStream;
    private String mCharset;
    private String mBoundary;

    public MultipartUtility(String pRequestURL, String pCharset, String pBoundary) throws IOException {
        this.mCharset = pCharset;
        this.mBoundary = pBoundary;
        this.mHttpConn = (HttpURLConnection) new URL(pRequestURL).openConnection();
        this.mHttpConn.setDoOutput(true);
        this.mHttpConn.setRequestMethod("POST");
        this.mHttpConn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + pBoundary);
        // The method, the output flag and the Content-Type header must be set before this call,
        // because getOutputStream connects. The body is then streamed as it is written.
        this.mOutputStream = mHttpConn.getOutputStream();
    }

    public void addFormField(String pName, String pValue) throws IOException {
        // A part is "--" plus the boundary, its header, a blank line, the value and CRLF. For
        // example, field language with value ger and boundary B gives "--B\r\nContent-Disposition:
        // form-data; name=\"language\"\r\n\r\nger\r\n".
        write("--" + mBoundary + LINE_FEED + "Content-Disposition: form-data; name=\"" + pName + "\""
                + LINE_FEED + LINE_FEED + pValue + LINE_FEED);
    }

    public void addFilePart(String pFieldName, File pUploadFile) throws IOException {
        String fileName = pUploadFile.getName();
        write("--" + mBoundary + LINE_FEED + "Content-Disposition: form-data; name=\"" + pFieldName
                + "\"; filename=\"" + fileName + "\"" + LINE_FEED
                + "Content-Type: " + URLConnection.guessContentTypeFromName(fileName) + LINE_FEED + LINE_FEED);
        // The file's bytes go out unchanged, not through the charset encoding that write applies
        // to text.
        mOutputStream.write(Files.readAllBytes(pUploadFile.toPath()));
        write(LINE_FEED);
    }

    public List<String> executeOcr() throws IOException {
        // The trailing "--" after the boundary marks the end of the whole body.
        write("--" + mBoundary + "--" + LINE_FEED);
        mOutputStream.close();
        int status = mHttpConn.getResponseCode();
        // Only 200 is accepted, so other 2xx codes also throw.
        if (status != HttpURLConnection.HTTP_OK) {
            throw new IOException("Server returned non-OK status: " + status);
        }
        BufferedReader reader = new BufferedReader(new InputStreamReader(mHttpConn.getInputStream(), mCharset));
        // lines() drops the line terminators, so a reply "Hallo\nWelt\n" becomes ["Hallo",
        // "Welt"].
        List<String> response = reader.lines().collect(Collectors.toList());
        reader.close();
        return response;
    }

    private void write(String pText) throws IOException {
        mOutputStream.write(pText.getBytes(mCharset));
    }
}
