package com.valnezo.cosmicoriginsandroid.utils;

import com.valnezo.cosmicoriginsandroid.debug.log.DpsLog;
import com.valnezo.cosmicoriginsandroid.debug.log.DpsLogCategory;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Json Utilities
 */
@Singleton
public class JsonUtils {
    @Inject
    public JsonUtils() {
    }
    /**
     * Create a json object from key,val pair
     * @param key The key to store the value under
     * @param val Object that is recognized by JsonObject.put(). If val is null, JSONObject.NULL is stored.
     * @return constructed json object, left empty if put fails
     */
    public JSONObject createJsonObject(String key, Object val) {
        JSONObject json = new JSONObject();
        try {
            // A null value is stored as JSONObject.NULL because org.json's put with null removes
            // the key instead of storing it.
            if(val == null) {
                json.put(key, JSONObject.NULL);
            }
            else {
                json.put(key, val);
            }
        }
        catch (JSONException e) {
            // When put fails, for example on a null key or a NaN or infinite number, the empty
            // object is returned.
            DpsLog.e(DpsLogCategory.UTILS, e);
        }
        return json;
    }
}
