package fun.dalvelor.core;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Request body builder. toString gives the JSON text that SoftProtocol posts.
 */
public class Data {
    private final JSONObject jsonObject = new JSONObject();

    /**
     * Takes a String or a number. A later put with the same key replaces the value.
     */
    public void put(String key, Object value) {
        try {
            jsonObject.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    public String toString() {
        return jsonObject.toString();
    }
}
