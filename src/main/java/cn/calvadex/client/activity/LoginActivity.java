/*
 * The login button posts the two fields to the backend through APIUtil. On success, the response's
 * data object supplies the token and the user, which are saved through SharedPreferencesUtil
 * before the screen closes; on failure, the error text is shown as a toast and the screen stays
 * open.
 */
package cn.calvadex.client.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

import cn.calvadex.client.R;
import cn.calvadex.client.util.APIUtil;
import cn.calvadex.client.util.SharedPreferencesUtil;

import org.json.JSONObject;

/**
 * Signs in from the ride screen: the backend's user/login answers a token and the user, which
 * are stored as the web side stores them (saveToken, saveUser).
 */
public class LoginActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        final EditText account = findViewById(R.id.et_account);
        final EditText password = findViewById(R.id.et_password);
        findViewById(R.id.ll_back).setOnClickListener(v -> finish());
        findViewById(R.id.btn_login).setOnClickListener(v -> {
            APIUtil apiUtil = APIUtil.getInstance(getApplicationContext());
            // The fields are read when the button is clicked, so they hold whatever was typed at
            // that moment.
            apiUtil.post("user/login", apiUtil.getNameValuePair().put("account", account.getText().toString())
                    .put("password", password.getText().toString()), new APIUtil.ResponseCallBack() {
                @Override
                public void success(JSONObject jsonObject) {
                    JSONObject data = jsonObject.optJSONObject("data");
                    // A missing token is stored as an empty string, and a missing user as the text
                    // "null", because String.valueOf writes a null object that way.
                    SharedPreferencesUtil.addToken(getApplicationContext(), data.optString("token"));
                    SharedPreferencesUtil.addUser(getApplicationContext(), String.valueOf(data.optJSONObject("user")));
                    finish();
                }

                @Override
                public void fail(String error) {
                    // The screen is not finished here, so the user can correct the fields and try
                    // again.
                    Toast.makeText(getApplicationContext(), error, Toast.LENGTH_SHORT).show();
                }
            });
        });
    }
}
