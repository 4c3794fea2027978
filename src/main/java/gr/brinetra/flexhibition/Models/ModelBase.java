/*
 * Abstract base for models: subclasses load themselves from JSON or from another entity, add their
 * fields to an APIClient for updates, and name their id key and tag, while the base holds the
 * integer id.
 */
package gr.brinetra.flexhibition.Models;

import gr.brinetra.flexhibition.Network.APIClient;

import org.json.JSONObject;

public abstract class ModelBase {
    protected abstract void fromJsonObject(JSONObject json);
    protected abstract void fromEntity(ModelBase other);
    public abstract void onCloudUpdateSetParameters(APIClient apiClient);
    public abstract String getIdKey();
    protected abstract String getModelTag();
    protected int mId;

    public int getId() {
        return mId;
    }

    public void setId(int id) {
        mId = id;
    }
}
