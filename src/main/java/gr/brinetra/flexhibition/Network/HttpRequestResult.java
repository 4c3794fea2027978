/*
 * Raw outcome of an HttpRequest: the status, a text or binary body and, when JSON was expected,
 * the parsed object or the parse error.
 */
package gr.brinetra.flexhibition.Network;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpRequestResult {
    public String verb;
    public Object userObject;

    public int statusCode;
    public Boolean success;
    public String errorMessage;
    public String httpBody;
    public byte[] binaryBody;

    public JSONObject json;
    public String jsonErrorMessage;

    public HttpRequestResult() {
        verb = null;
        userObject = null;
        statusCode = 0;
        success = false;
        errorMessage = null;
        httpBody = null;
        binaryBody = null;
        json = null;
        jsonErrorMessage = null;
    }

    /**
     * On malformed text, json is set to null and the parser's message is kept, which APIClient
     * then reports as the error.
     */
    public void parseJson() {
        try {
            json = new JSONObject(httpBody);
        } catch (JSONException ex) {
            jsonErrorMessage = ex.getMessage();
            json = null;
        }
    }

}
