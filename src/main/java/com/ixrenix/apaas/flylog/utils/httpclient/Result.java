/*
 * Wraps a parsed JSON response and reads its "result" flag and "data" field. A missing object, as
 * built by fail, counts as failure with no data.
 */
package com.ixrenix.apaas.flylog.utils.httpclient;

import org.json.JSONObject;

import androidx.annotation.NonNull;

public class Result {
    private JSONObject jsonObject;

    public Result(@NonNull JSONObject jsonObject) {
        this.jsonObject = jsonObject;
    }

    public static Result fail() {
        return new Result(null);
    }

    @NonNull
    public Object data() {
        if (jsonObject == null) {
            return null;
        }
        return jsonObject.opt("data");
    }

    public boolean result() {
        if (jsonObject == null) {
            return false;
        }
        // optBoolean gives false when the key is absent or not a boolean.
        return jsonObject.optBoolean("result");
    }
}
