/*
 * Interpreted outcome of an APIClient call, where success means the HTTP exchange worked and, for
 * JSON replies, the server set Success to true.
 */
package gr.brinetra.flexhibition.Network;

import org.json.JSONObject;

public class APIClientResult {
    public String verb;
    public Object userObject;

    public Boolean success;
    public int statusCode;
    public String errorMessage;
    public String httpBody;
    public JSONObject json;
    public APIClientResult() {
        verb = null;
        userObject = null;

        success = false;
        statusCode = 0;
        errorMessage = null;
        httpBody = null;
        json = null;
    }
}
