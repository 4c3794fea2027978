/*
 * Collects what an HttpRequest sends: the URL, form parameters, raw parameters, an optional JSON
 * object and files. The body takes one of three forms. It is multipart when any file is added,
 * otherwise the JSON text when a JSON object is set, and otherwise a URL-encoded query built from
 * params and then rawParams. Parameters keep their insertion order, and duplicate keys are all
 * sent.
 */
package gr.brinetra.flexhibition.Network;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.json.JSONObject;

public class HttpRequestOptions {
    public String url;
    public JSONObject jsonObject = null;
    public ArrayList<SimpleEntry<String, String>> params = new ArrayList<>();
    public ArrayList<SimpleEntry<String, String>> rawParams = new ArrayList<>();
    public ArrayList<SimpleEntry<String, UploadFile>> files = new ArrayList<>();

    public void addParam(String key, String value) {
        params.add(new SimpleEntry<>(key, value));
    }

    public void addParamRaw(String key, String value) {
        rawParams.add(new SimpleEntry<>(key, value));
    }

    public void setJsonObject(JSONObject jsonObj) {
        jsonObject = jsonObj;
    }

    public void addFile(String name, String filename, ContentType contentType, byte[] data) {
        files.add(new SimpleEntry<>(name, new UploadFile(filename, contentType, data)));
    }

    /**
     * Files alone decide multipart, so a JSON object set together with files is not sent.
     */
    public boolean shouldUseMultipart() {
        return files.size() > 0;
    }

    public String getParamsQuery() {
        StringBuilder result = new StringBuilder();
        boolean first = true;

        // With a JSON object, the body is just its text, and params and rawParams are dropped.
        if (jsonObject != null) {
            result.append(jsonObject.toString());
        } else {
            for (SimpleEntry<String, String> param : params) {
                if (first)
                    first = false;
                else
                    result.append("&");

                try {
                    result.append(URLEncoder.encode(param.getKey(), "UTF-8"));
                    result.append("=");
                    String value = param.getValue();
                    // A null value becomes an empty value, so ("a", null) and ("b", "x y") give
                    // a=&b=x+y.
                    result.append(value != null ? URLEncoder.encode(value, "UTF-8") : "");
                } catch (UnsupportedEncodingException ex) {
                }
            }

            for (SimpleEntry<String, String> param : rawParams) {
                if (first)
                    first = false;
                else
                    result.append("&");

                try {
                    result.append(URLEncoder.encode(param.getKey(), "UTF-8"));
                    result.append("=");
                    String value = param.getValue();
                    // Raw values use the ASCII charset instead of UTF-8, unlike their keys.
                    result.append(value != null ? URLEncoder.encode(value, "ASCII") : "");
                } catch (UnsupportedEncodingException ex) {
                }
            }
        }

        return result.toString();
    }

    /**
     * Writes text parts for params and binary parts for files under the given boundary; rawParams
     * and the JSON object are not included.
     */
    public void writeMultipartToOutput(String boundary, OutputStream out) {
        MultipartEntityBuilder builder = MultipartEntityBuilder.create();
        builder.setBoundary(boundary);
        builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);

        for (SimpleEntry<String, String> param : params) {
            builder.addTextBody(param.getKey(), param.getValue());
        }

        for (SimpleEntry<String, UploadFile> file : files) {
            UploadFile f = file.getValue();
            builder.addBinaryBody(file.getKey(), f.Data, f.ContentType, f.Filename);
        }

        HttpEntity reqEntity = builder.build();
        try {
            reqEntity.writeTo(out);
        } catch (IOException ex) {
        }
    }
}
