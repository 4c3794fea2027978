/*
 * Carries the outcome of a model-level API call: the network result's fields plus the model
 * operation behind it. The copying constructor resets every field and then takes all but the
 * operation from an APIClientResult, so operation stays Undefined until the caller sets it.
 */
package gr.brinetra.flexhibition.Models;

import gr.brinetra.flexhibition.Network.APIClientResult;

import org.json.JSONObject;

public class ModelAPIResult {
    public enum Operation {
        Undefined,
        List,
        Update,
        AddNew,
        Delete,
        MoreList
    }

    public Operation operation;
    public String verb;
    public Object userObject;
    public Boolean success;
    public int statusCode;
    public String errorMessage;
    public String httpBody;
    public JSONObject json;

    public ModelAPIResult(APIClientResult other) {
        operation = Operation.Undefined;
        verb = null;
        userObject = null;
        success = false;
        statusCode = 0;
        errorMessage = null;
        httpBody = null;
        json = null;


        // Operation is not copied because APIClientResult has no such field.
        verb = other.verb;
        userObject = other.userObject;
        success = other.success;
        statusCode = other.statusCode;
        errorMessage = other.errorMessage;
        httpBody = other.httpBody;
        json = other.json;
    }

    public ModelAPIResult() {
        operation = Operation.Undefined;
        verb = null;
        userObject = null;
        success = false;
        statusCode = 0;
        errorMessage = null;
        httpBody = null;
        json = null;
    }
}
