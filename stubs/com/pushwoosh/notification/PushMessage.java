// Stand-in for the Pushwoosh SDK's com.pushwoosh.notification.PushMessage (built from the push's data bundle).
package com.pushwoosh.notification;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

public class PushMessage {
    private final Bundle data;

    public PushMessage(Bundle data) {
        this.data = data;
    }

    // "pw_silent" = "1" marks a silent push.
    public boolean isSilent() {
        return "1".equals(data.getString("pw_silent"));
    }

    // "u" holds the custom data JSON.
    public String getCustomData() {
        return data.getString("u");
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        for (String key : data.keySet()) {
            try {
                json.put(key, data.get(key));
            } catch (JSONException e) {
                // a key that does not convert is left out
            }
        }
        return json;
    }
}
