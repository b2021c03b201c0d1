package cn.calvadex.client.model;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import org.json.JSONObject;

/**
 * The backend's reply: {"code": 0 on success, "message": why not, "data": {...}}.
 */
public class Response {
    private final JSONObject json;

    public Response(JSONObject json) {
        this.json = json;
    }

    public boolean isSuccess() {
        return json.optInt("code", -1) == 0;
    }

    public String getErrMsg() {
        return json.optString("message");
    }

    /** The list under data.key, read into the token's type (snake_case names); null without it. */
    public Object getListModel(TypeToken<?> token, String key) {
        JSONObject data = json.optJSONObject("data");
        Object list = data != null ? data.opt(key) : null;
        if (list == null) {
            return null;
        }
        Gson gson = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();
        return gson.fromJson(list.toString(), token.getType());
    }
}
