/*
 * Each test logs in a new user under its own number, then drives one account screen to the end.
 * The phone change rejects a wrong code before accepting the one the server sent. The email is
 * bound, activated by fetching the activation link over HTTP, then unbound. The password change
 * rejects a wrong old password before leading to login. Codes are read from the test server with
 * lastCode, so no real message is needed.
 */
package com.bravolor.fat.activity;

import static com.bravolor.fat.activity.ProfileTestSupport.loginNewUser;
import static com.bravolor.TestServer.waitFor;
import static com.bravolor.fat.activity.ProfileTestSupport.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bravolor.TestServer;
import com.bravolor.fat.R;
import com.bravolor.fat.manager.FatConfigManager;
import com.bravolor.fat.utils.SPUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Changing the phone number, binding and unbinding an email, changing the password.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneEmailPasswordTest {

    /**
     * Sets the view's text directly, in place of typing.
     */
    private static void type(android.app.Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    @Test
    public void phoneNumberChangesWithTheCodeSentToIt() {
        loginNewUser("+8613900000101");
        PhoneAlterActivity a = Robolectric.buildActivity(PhoneAlterActivity.class).setup().get();
        // The screen shows the logged-in number.
        assertEquals("+8613900000101", ((TextView) a.findViewById(R.id.mobile)).getText().toString());
        a.findViewById(R.id.mobile_change).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.bind_mobile_active).getVisibility());

        // The number is typed without the prefix. The code is still read for the prefixed form,
        // which also becomes the user name, so the screen adds the prefix.
        type(a, R.id.alter_new_phone, "13900000102");
        a.findViewById(R.id.alter_code_btn).performClick();
        // The test waits for the code button's text to end in S before reading the code the server
        // recorded.
        waitFor(() -> ((TextView) a.findViewById(R.id.alter_code_btn)).getText().toString().endsWith("S"));
        String code = TestServer.lastCode("+8613900000102");
        // This picks a six-digit value that is sure to differ from the real code: 000001 if the
        // code is 000000, otherwise 000000. The wrong code must bring up app_login_error_9.
        type(a, R.id.alter_code, code.equals("000000") ? "000001" : "000000");
        a.findViewById(R.id.alter_submit).performClick();
        waitForToast(R.string.app_login_error_9);

        type(a, R.id.alter_code, code);
        a.findViewById(R.id.alter_submit).performClick();
        waitFor(a::isFinishing);
        // On success the screen finishes with result code 30 and returns the new number in the
        // phone extra.
        assertEquals(30, shadowOf(a).getResultCode());
        assertEquals("+8613900000102", shadowOf(a).getResultIntent().getStringExtra("phone"));
        assertEquals("+8613900000102", FatConfigManager.getInstance().getCurLoginUser().getUserName());
    }

    @Test
    public void emailIsBoundActivatedAndUnbound() throws Exception {
        loginNewUser("+8613900000103");
        BindEmailActivity a = Robolectric.buildActivity(BindEmailActivity.class).setup().get();
        // A malformed address is refused with the email_erro toast before anything is bound.
        type(a, R.id.edit_email, "not-an-email");
        a.findViewById(R.id.title_right).performClick();
        waitForToast(R.string.email_erro);
        type(a, R.id.edit_email, "a103@example.com");
        a.findViewById(R.id.title_right).performClick();
        waitForToast(R.string.bind_email_submit);
        waitFor(a::isFinishing);

        // bound, not yet activated
        BindEmailActivity b = Robolectric.buildActivity(BindEmailActivity.class).setup().get();
        waitFor(() -> b.findViewById(R.id.bind_verify).getVisibility() == View.VISIBLE);
        assertEquals("a103@example.com", ((TextView) b.findViewById(R.id.verfiy_email)).getText().toString());
        // start is called here only for the port the activation link must use.
        int port = TestServer.start();
        // The address is URL-encoded and paired with the last code sent to it. The server must
        // answer 200 for the activation to count.
        URL link = new URL("http://127.0.0.1:" + port + "/CloudService/mobile/activate?email="
                + URLEncoder.encode("a103@example.com", "UTF-8") + "&code=" + TestServer.lastCode("a103@example.com"));
        assertEquals(200, ((HttpURLConnection) link.openConnection()).getResponseCode());
        // The check button reloads the state, and the test waits for the active section.
        b.findViewById(R.id.verfiy_check).performClick();
        waitFor(() -> b.findViewById(R.id.bind_active).getVisibility() == View.VISIBLE);

        b.findViewById(R.id.acative_unbind).performClick();
        // The unbind confirmation is a popup window, found through the application's shadow, not a
        // dialog.
        PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        pop.getContentView().findViewById(R.id.service_yes).performClick();
        waitFor(b::isFinishing);
        // Unbinding finishes with result code 40 and leaves the cached email as an empty string.
        assertEquals(40, shadowOf(b).getResultCode());
        assertEquals("", FatConfigManager.getInstance().getCurLoginUser().getEmail());
    }

    @Test
    public void passwordChangesWithTheOldOneAndLeadsToLogin() {
        loginNewUser("+8613900000104");
        ChangePwdActivity a = Robolectric.buildActivity(ChangePwdActivity.class).setup().get();
        // A wrong old password must bring up old_pwd_error even though both new entries match.
        type(a, R.id.old_pass, "abc999");
        type(a, R.id.password, "xyz789");
        type(a, R.id.password2, "xyz789");
        a.findViewById(R.id.title_right).performClick();
        waitForToast(R.string.old_pwd_error);

        // The test expects abc123 to be accepted as the new user's current password.
        type(a, R.id.old_pass, "abc123");
        a.findViewById(R.id.title_right).performClick();
        waitForToast(R.string.modify_sucess);
        Intent login = shadowOf(a).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // The default passed is true, so reading false proves a stored false for remembering the
        // password.
        assertFalse(SPUtil.getBoolean(a, "is_remember_password", true));
    }
}
