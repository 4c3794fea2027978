/*
 * Runs one HTTP call off the main thread as an AsyncTask and hands the outcome to a delegate on
 * the main thread. doInBackground opens a connection to the options' URL and adds a bearer token
 * if one is set. For POST, PUT and DELETE it writes the body through sendParams. It then reads the
 * reply as bytes or as UTF-8 text, parsing JSON when asked. Exceptions become a failed result
 * instead of escaping. The public fields must be set before execute, because the background work
 * reads them.
 */
package gr.brinetra.flexhibition.Network;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;

public class HttpRequest extends AsyncTask<HttpRequestOptions, HttpRequestProgress, HttpRequestResult> {
    public HttpRequestResultListener delegate = null;
    public String verb = null;
    public Object userObject = null;
    public Methods method = Methods.GET;
    public boolean expectJson = false;
    public boolean expectBinary = false;

    public String authentiationToken = null;


    private void AddAttachment() {
        MultipartEntityBuilder builder = MultipartEntityBuilder.create();
        builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
        builder.build();
    }

    /**
     * Copies the stream in 16 KB chunks until read returns -1, so the whole reply is held in
     * memory.
     */
    private byte[] readBinary(InputStream is) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        int nRead;
        byte[] data = new byte[16384];

        while ((nRead = is.read(data, 0, data.length)) != -1) {
            buffer.write(data, 0, nRead);
        }

        buffer.flush();

        return buffer.toByteArray();
    }

    /**
     * Reads line by line and appends a newline after each line, so the text ends with a newline
     * even when the reply did not; an empty reply gives an empty string.
     */
    private String readIt(InputStream stream) throws IOException, UnsupportedEncodingException {
        StringBuilder sb = new StringBuilder();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
            String line = null;
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
        } finally {
            if (reader != null) {
                reader.close();
            }
        }

        return sb.toString();
    }

    private void sendParams(HttpURLConnection urlConnection, HttpRequestOptions options) {
        OutputStream out = null;
        try {
            String boundary = null;
            // The boundary comes from the current time in milliseconds and must match the one
            // later passed to writeMultipartToOutput.
            if (options.shouldUseMultipart()) {
                boundary = String.format("-----boundary--------%d", System.currentTimeMillis());
                urlConnection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
            } else if (options.jsonObject != null) {
                urlConnection.setRequestProperty("Content-Type", "application/json");
            }

            // Headers have to be set before getOutputStream, since opening the body stream starts
            // sending the request.
            out = urlConnection.getOutputStream();

            //write params
            if (options.shouldUseMultipart()) {
                options.writeMultipartToOutput(boundary, out);
            } else {
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(out, "UTF-8"));
                writer.write(options.getParamsQuery());
                writer.flush();
                writer.close();
            }
        } catch (IOException ioex) {
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {

                }
            }
        }
    }

    @Override
    protected HttpRequestResult doInBackground(HttpRequestOptions... httpRequestOptions) {

        InputStream is = null;
        HttpRequestResult response = new HttpRequestResult();
        response.httpBody = null;
        // -1 marks that no response code was read, as when the connection fails first.
        response.statusCode = -1;
        response.verb = verb;
        response.userObject = userObject;

        // Only the first options object is used.
        HttpRequestOptions options = httpRequestOptions[0];

        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL(options.url);
            urlConnection = (HttpURLConnection) url.openConnection();

            // Timeouts are in milliseconds: 15 s to connect and 10 s between reads.
            urlConnection.setReadTimeout(10000);
            urlConnection.setConnectTimeout(15000);
            urlConnection.setUseCaches(false);

            if (authentiationToken != null) {
                urlConnection.setRequestProperty("Authorization", String.format("Bearer %s", authentiationToken));
            }

            urlConnection.setDoInput(true);

            //prepare connection (GET/POST/PUT/DELETE)
            switch (method) {
                case GET:
                    urlConnection.setRequestMethod("GET");
                    break;
                case POST:
                    urlConnection.setRequestMethod("POST");
                    urlConnection.setDoOutput(true);
                    sendParams(urlConnection, options);
                    break;
                case PUT:
                    urlConnection.setRequestMethod("PUT");
                    urlConnection.setDoOutput(true);
                    sendParams(urlConnection, options);
                    break;
                case DELETE:
                    urlConnection.setRequestMethod("DELETE");
                    urlConnection.setDoOutput(true);
                    sendParams(urlConnection, options);
                    break;
            }

            //Starts the query
            urlConnection.connect();

            // getResponseCode does not throw for 4xx or 5xx, but getInputStream then does, so such
            // replies land in the catch with the status code kept.
            response.statusCode = urlConnection.getResponseCode();

            is = urlConnection.getInputStream();

            if (expectBinary) {
                response.binaryBody = readBinary(is);
            } else {
                // Convert the InputStream into a string
                response.httpBody = readIt(is);

                if (expectJson) {
                    response.parseJson();
                }
            }
            response.success = true;

        } catch (Exception ex) {
            response.success = false;
            response.httpBody = null;
            try {
                // Prefers the server's status text, such as Not Found; if that also throws, for
                // instance when no connection was opened, the exception text is used.
                response.errorMessage = urlConnection.getResponseMessage();
            } catch (Exception ex2) {
                response.errorMessage = ex.toString();
            }
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {

                }
            }
        }
        return response;
    }

    @Override
    protected void onPostExecute(HttpRequestResult response) {
        // Runs on the main thread, so the delegate may touch the UI.
        super.onPostExecute(response);

        if (delegate != null) {
            delegate.processHttpRequestResult(response);
        }
    }

    public enum Methods {GET, PUT, POST, DELETE}
}
