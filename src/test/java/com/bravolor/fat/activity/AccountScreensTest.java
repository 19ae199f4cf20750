/*
 * Drives the country code picker, the password recovery screen and the profile's next page under
 * Robolectric, with the test server started before each test. Results are read from views, the
 * activity's result intent and the latest toast, compared by text with the app's string resources.
 */
package com.bravolor.fat.activity;

import static com.bravolor.TestServer.answer;
import static com.bravolor.TestServer.registerPhone;
import static com.bravolor.TestServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.bravolor.TestServer;
import com.bravolor.fat.R;
import com.bravolor.fat.country.SideBar;
import com.bravolor.sdk.manager.BravolorCloudManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;


/**
 * The country code picker, password recovery and the profile's next page, against the
 * replacement server.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {

    @Before
    public void setUp() {
        TestServer.start();
    }

    /**
     * Resolves a string resource so a toast can be compared by its text.
     */
    static String toast(int id) {
        return org.robolectric.RuntimeEnvironment.getApplication().getString(id);
    }

    @Test
    public void countryIsPickedFromTheSortedListAndItsLetterIndex() {
        Activity activity = Robolectric.buildActivity(CountryPhoneListActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.country_lv_list);
        // Row views come straight from the adapter; position 1 of the sorted list must show
        // Afghanistan.
        assertEquals("Afghanistan", ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.c_name)).getText().toString());

        SideBar sideBar = activity.findViewById(R.id.country_sidebar);
        sideBar.layout(0, 0, 27, 270); // one letter every 10 px, "#" last
        // At 10 px per letter, y = 95 falls in index 9, counting A as 0, which is J; the touch
        // moves the list selection there and shows J in the overlay view.
        sideBar.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 5, 95, 0)); // "J"
        int japan = list.getSelectedItemPosition();
        assertEquals("Japan", ((TextView) list.getAdapter().getView(japan, null, list).findViewById(R.id.c_name)).getText().toString());
        assertEquals("J", ((TextView) activity.findViewById(R.id.country_dialog)).getText().toString());
        // no country starts with X: the list stays where it is
        sideBar.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, 5, 235, 0));
        // y = 235 is index 23, X, so the selection keeps Japan's position.
        assertEquals(japan, list.getSelectedItemPosition());

        // Clicking the row ends the picker with RESULT_OK and the dialling code +81 under
        // countryNumber.
        list.performItemClick(null, japan, japan);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("+81", shadowOf(activity).getResultIntent().getStringExtra("countryNumber"));
    }

    @Test
    public void passwordIsResetByPhoneCodeAndAnUnknownEmailIsRefused() throws Exception {
        // The account is registered as +8613955500501 while the screen takes only the local
        // number; the reset code is read back under the full number.
        registerPhone("+8613955500501", "abc123");
        Activity activity = Robolectric.buildActivity(FindPassWordActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.phone)).setText("13955500501");
        activity.findViewById(R.id.btn_code_send).performClick();
        // The code request is asynchronous, so the test idles until the success toast shows before
        // filling in code and new password.
        waitFor(() -> toast(R.string.app_login_register_verfication_success).equals(ShadowToast.getTextOfLatestToast()));

        ((EditText) activity.findViewById(R.id.code)).setText(TestServer.lastCode("+8613955500501"));
        ((EditText) activity.findViewById(R.id.new_password)).setText("xyz789");
        activity.findViewById(R.id.email_sign_in_button).performClick();
        waitFor(activity::isFinishing);
        assertEquals(toast(R.string.app_login_pwd_success), ShadowToast.getTextOfLatestToast());
        // Logging in with the new password proves the server changed it.
        assertEquals(0, answer(cb -> BravolorCloudManager.getInstance().login("+86", "13955500501", "xyz789", 1, cb)).getErrorcode());

        Intent byEmail = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), FindPassWordActivity.class).putExtra("isEmail", true);
        activity = Robolectric.buildActivity(FindPassWordActivity.class, byEmail).setup().get();
        // On the e-mail form the button is disabled while no address is typed.
        assertFalse(activity.findViewById(R.id.email_sign_in_button).isEnabled());
        ((EditText) activity.findViewById(R.id.email)).setText("account.nobody@example.com");
        activity.findViewById(R.id.email_sign_in_button).performClick();
        // An address with no account gets the app_login_error_2 toast and the screen stays open.
        waitFor(() -> toast(R.string.app_login_error_2).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void perfectInformationNextOpens() {
        // Only checks that the page builds and does not finish itself.
        Activity activity = Robolectric.buildActivity(PerfectInformationNextActivity.class).setup().get();
        assertFalse(activity.isFinishing());
    }
}
