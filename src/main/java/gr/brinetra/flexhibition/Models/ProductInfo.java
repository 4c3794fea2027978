/*
 * Fetches one product's details by SKU from the remote service and exposes them as public string
 * fields. request sends a POST through APIClient with the eshop domain and shared key taken from
 * default shared preferences. The reply comes back through apiClientResult on the main thread,
 * which fills the fields on success and then passes the result to the listener, so set the
 * listener before calling request.
 */
package gr.brinetra.flexhibition.Models;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import gr.brinetra.flexhibition.Network.APIClient;
import gr.brinetra.flexhibition.Network.APIClientListener;
import gr.brinetra.flexhibition.Network.APIClientResult;
import gr.brinetra.flexhibition.Network.HttpRequest;
import gr.brinetra.flexhibition.R;
import gr.brinetra.flexhibition.Utilities.BrinetraApplication;

import org.json.JSONObject;

public class ProductInfo implements APIClientListener {
    private APIClient apiClient;
    private ModelAPIListener mListener = null;

    public String Name;
    public String Brand;
    public String Price;
    public String ImageURL;
    public String ShortDescription;
    public String FullDescription;
    public String Specifications;
    public String AboutBrand;

    public void setListener(ModelAPIListener listener) {
        mListener = listener;
    }

    public ProductInfo()
    {
    }

    public void request(String sku) {
        // Each call creates a fresh APIClient, and every client reports back to this same object.
        apiClient = new APIClient("get_product_info.php");
        apiClient.setListener(this);
        apiClient.setVerb("get_product_info");
        apiClient.setMethod(HttpRequest.Methods.POST);


        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(BrinetraApplication.getAppContext());

        // Fallback sent as both domain and key when the preference has not been set.
        String strNoDefault = "0";
        String domain = prefs.getString(BrinetraApplication.getAppContext().getString(R.string.pref_key_eshop_domain), strNoDefault);
        String sharedKey = prefs.getString(BrinetraApplication.getAppContext().getString(R.string.pref_key_eshop_sharedkey), strNoDefault);

        apiClient.addParam("domain", domain);
        apiClient.addParam("key", sharedKey);
        apiClient.addParam("sku", sku);


        apiClient.execute();
    }

    private void processUpdateFromCloud(ModelAPIResult result)
    {
        try {
            // If the JSON has no data object, getJSONObject throws and the catch leaves every
            // field as it was.
            JSONObject jo = result.json.getJSONObject("data");

            Name = jo.optString("name");
            Brand = jo.optString("brand");
            Price = jo.optString("price");
            ImageURL = jo.optString("image");
            ShortDescription = jo.optString("short_description");
            FullDescription = jo.optString("full_description");
            // Keeps a JSON null as a Java null instead of turning it into a string.
            Specifications = jo.isNull("specifications") ? null : jo.optString("specifications");
            AboutBrand = jo.optString("about_brand");
        } catch (Exception ex) {
        }
    }

    @Override
    public void apiClientResult(APIClient sender, APIClientResult other) {
        ModelAPIResult result = new ModelAPIResult(other);

        // Fields change only on success, but the listener is told either way and must check
        // result.success.
        if (other.success) {
            processUpdateFromCloud(result);
        }

        //notify the delegate
        if (mListener != null) {
            mListener.modelAPIResult(this, result);
        }
    }
}
