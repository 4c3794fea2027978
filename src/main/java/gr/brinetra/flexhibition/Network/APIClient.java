/*
 * Wraps one HttpRequest with a service path and its form parameters, JSON body or files, and turns
 * the raw outcome into an APIClientResult for a listener. Callers set the method, verb and
 * parameters, then call execute once. The result arrives through processHttpRequestResult. A call
 * counts as successful only when the HTTP exchange worked and, for JSON replies, the body carries
 * a true Success flag.
 */
package gr.brinetra.flexhibition.Network;

import org.apache.http.entity.ContentType;
import org.json.JSONObject;

import java.util.Locale;

public class APIClient implements HttpRequestResultListener {
    private HttpRequestOptions mOptions;
    private String mPath;

    //network request
    private HttpRequest mHttpRequest;
    private APIClientListener mListener = null;

    // The system property service.base points the client at another server, such as a stand-in.
    public static final String SERVICE_BASE = System.getProperty("service.base", "https://www.exhibit-service.example/api");

    public APIClient(String path) {
        mPath = path;

        mHttpRequest = new HttpRequest();
        mHttpRequest.delegate = this;
        // JSON is expected by default, so success depends on the Success key in the reply.
        mHttpRequest.expectJson = true;

        mOptions = new HttpRequestOptions();
        // For example, the path get_product_info.php gives SERVICE_BASE followed by
        // /get_product_info.php.
        mOptions.url = String.format("%s/%s", SERVICE_BASE, mPath);
    }

    public void setListener(APIClientListener listener) {
        mListener = listener;
    }

    public boolean shouldHideProgress = true;// if the request is for progress hiding
    public int tag = 0;                         // request tag

    public void setMethod(HttpRequest.Methods method) {
        mHttpRequest.method = method;
    }

    public String getVerb() {
        return mHttpRequest.verb;
    }

    public void setVerb(String verb) {
        mHttpRequest.verb = verb;
    }

    public Object getUserObject() {
        return mHttpRequest.userObject;
    }

    public void setUserObject(Object userObject) {
        mHttpRequest.userObject = userObject;
    }

    public void setAuthentiationToken(String authentiationToken) {
        mHttpRequest.authentiationToken = authentiationToken;
    }

    public void addParam(String key, String value) {
        mOptions.addParam(key, value);
    }

    public void addParam(String key, int value) {
        // Integers are formatted with %d, so 42 is sent as "42".
        mOptions.addParam(key, String.format("%d", value));
    }

    /**
     * A null value is sent as an empty value, "key=". Otherwise %f gives six decimals with a point
     * in every locale, for example 2.5 becomes "2.500000".
     */
    public void addParam(String key, Double value) {
        if (value == null) {
            mOptions.addParam(key, null);
        } else {
            mOptions.addParam(key, String.format(Locale.US, "%f", value));
        }
    }

    /**
     * Raw parameters follow the normal ones in the query, and their values are encoded as ASCII,
     * not UTF-8; multipart bodies leave them out.
     */
    public void addParamRaw(String key, String value) {
        mOptions.addParamRaw(key, value);
    }

    /**
     * In a non-multipart request, a JSON body replaces all form parameters.
     */
    public void setJsonObject(JSONObject jsonObject) {
        mOptions.setJsonObject(jsonObject);
    }


    public void addFile(String name, String filename, ContentType contentType, byte[] data) {
        mOptions.addFile(name, filename, contentType, data);
    }

    public void execute() {
        mHttpRequest.execute(mOptions);
    }

    @Override
    public void processHttpRequestResult(HttpRequestResult other) {

        APIClientResult result = new APIClientResult();
        result.verb = other.verb;
        result.userObject = other.userObject;

        // Starts as a failure with a placeholder message, which only the branches below overwrite.
        result.success = false;
        result.statusCode = other.statusCode;
        result.errorMessage = "undefined error";

        if (other.success) {
            result.httpBody = other.httpBody;

            // A reply that parses as JSON but lacks Success, or has it false, fails with the
            // server's Message; an unparsable reply fails with the parse error.
            if (mHttpRequest.expectJson) {
                if (other.json != null) {
                    result.json = other.json;

                    if (other.json.optBoolean("Success", false)) {
                        result.success = true;
                        result.errorMessage = null;
                    } else {
                        result.errorMessage = other.json.optString("Message");
                    }
                } else {
                    result.errorMessage = other.jsonErrorMessage;
                }
            } else {
                result.success = true;
                result.errorMessage = null;
            }
        } else {
            // Transport failures carry the connection's response message, or the exception text,
            // from HttpRequest.
            result.errorMessage = other.errorMessage;
        }

        //notify the delegate
        if (mListener != null) {
            mListener.apiClientResult(this, result);
        }
    }
}
