/*
 * Drives LoginActivity against the test backend. An empty form must leave the screen open with a
 * toast, while a filled one must finish it and store the returned token and user JSON in
 * preferences.
 */
package cn.calvadex.client.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import cn.calvadex.client.Backend;
import cn.calvadex.client.Phone;
import cn.calvadex.client.R;
import cn.calvadex.client.util.SharedPreferencesUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Test
    public void anEmptyFormIsRefusedAndAFilledOneStoresTokenAndUser() throws Exception {
        Phone.setUp();
        Backend.start();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.btn_login).performClick();
        // Idles 500 ms so the login attempt can complete before the checks.
        Phone.idle(500);
        assertFalse(login.isFinishing());
        assertEquals("Account and password are needed", ShadowToast.getTextOfLatestToast());

        ((EditText) login.findViewById(R.id.et_account)).setText("bob");
        ((EditText) login.findViewById(R.id.et_password)).setText("pw");
        login.findViewById(R.id.btn_login).performClick();
        Phone.idle(500);
        // A successful login closes the screen; the stored token and user are what the backend
        // returned for bob.
        assertTrue(login.isFinishing());
        assertEquals("token-bob", SharedPreferencesUtil.getToken(login));
        assertEquals("{\"id\":1,\"name\":\"bob\"}", SharedPreferencesUtil.getUser(login));
    }
}
