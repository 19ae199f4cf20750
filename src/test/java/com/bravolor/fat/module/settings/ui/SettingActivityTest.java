/*
 * Opens SettingActivity and AccountSettingActivity under Robolectric with a login user put into
 * FatConfigManager, clicks their rows and checks what they show, store and start. The update check
 * talks to TestServer, whose apps.json is rewritten to offer a newer version and restored in a
 * finally block. ShadowToast, ShadowDialog and ShadowDownloadManager expose the toasts, dialogs
 * and download requests. Screens opened from the account page are answered with receiveResult,
 * using the request codes the page expects.
 */
package com.bravolor.fat.module.settings.ui;

import static com.bravolor.TestServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.TextView;

import com.bravolor.TestServer;
import com.bravolor.fat.R;
import com.bravolor.fat.activity.AboutUsActivity;
import com.bravolor.fat.activity.AccountSettingActivity;
import com.bravolor.fat.activity.BindEmailActivity;
import com.bravolor.fat.activity.ChangePwdActivity;
import com.bravolor.fat.activity.PersonCenterActivity;
import com.bravolor.fat.activity.PhoneAlterActivity;
import com.bravolor.fat.module.welcome.ui.WelcomeLoginActivity;
import com.bravolor.fat.utils.SPUtil;
import com.bravolor.fat.widget.NumberPickerView;
import com.bravolor.sdk.SdkManager;
import com.bravolor.sdk.entity.User;
import com.bravolor.fat.manager.FatConfigManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Settings: units, the app update, the screens it opens; the account screen and logging out.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

    /**
     * Makes a user whose userName is the phone number and stores it as the login user; the prefix
     * plus phone keeps each test's user id distinct.
     */
    private static User user(String phone) {
        User user = new User();
        user.setUserId("settings-" + phone);
        user.setUserName(phone);
        FatConfigManager.getInstance().setCurLoginUser(user);
        return user;
    }

    /**
     * Clicks a row and returns the class name of the activity it started; a row that starts
     * nothing makes getNextStartedActivity return null and the call fail.
     */
    private static String opened(ShadowActivity shadow, View row) {
        row.performClick();
        return shadow.getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void unitsUpdateAndScreensFromSettings() throws Exception {
        TestServer.start();
        SdkManager.init(RuntimeEnvironment.getApplication());
        user("+8613900000301");
        ActivityController<SettingActivity> controller = Robolectric.buildActivity(SettingActivity.class).setup();
        SettingActivity a = controller.get();
        ShadowActivity shadow = shadowOf(a);

        a.findViewById(R.id.rl_unit_management).performClick();
        // The unit picker dialog; picking index 1 and confirming selects inches.
        Dialog units = ShadowDialog.getLatestDialog();
        ((NumberPickerView) units.findViewById(R.id.npv_choose)).setValue(1);
        units.findViewById(R.id.tv_sure).performClick();
        assertEquals("inch", ((TextView) a.findViewById(R.id.unit_value)).getText().toString());
        // The choice is saved under cur_unit_key as 1, the same key the unit helpers read.
        assertEquals(1, SPUtil.getInt(a, "cur_unit_key", -1));

        // the installed version is the newest one
        a.findViewById(R.id.rl_check_update).performClick();
        String newest = a.getString(R.string.version_newest);
        // The check is answered by TestServer, so waitFor polls until the newest-version toast
        // appears.
        waitFor(() -> newest.equals(ShadowToast.getTextOfLatestToast()));

        // a newer one is published: the badge on return, the prompt, the download
        File apps = new File(TestServer.dataDir(), "apps.json");
        // The published catalogue is kept so the finally block can write it back whatever fails in
        // between.
        byte[] published = Files.readAllBytes(apps.toPath());
        try {
            // One Android entry with versionCode 2 and version 2.0, which the screen treats as
            // newer than the installed app.
            Files.write(apps.toPath(), ("[{\"packageName\": \"com.bravolor.fat\", \"appType\": \"android\", \"versionCode\": 2,"
                    + " \"appVersion\": \"2.0\", \"upgradeLog\": \"Faster.\", \"downAppUrl\": \"app/fat-1.0.apk\"}]").getBytes(StandardCharsets.UTF_8));
            // Pausing and resuming the screen makes it check again, and the badge shows once the
            // answer is in.
            controller.pause().resume();
            waitFor(() -> a.findViewById(R.id.iv_update_icon).getVisibility() == View.VISIBLE);
            // The system downloads provider is registered with the package manager before
            // confirming, as the download checked below goes through DownloadManager.
            PackageInfo downloads = new PackageInfo();
            downloads.packageName = "com.android.providers.downloads";
            shadowOf(a.getPackageManager()).installPackage(downloads);
            a.findViewById(R.id.rl_check_update).performClick();
            waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_right) != null);
            ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_right).performClick();
            ShadowDownloadManager dm = shadowOf((DownloadManager) a.getSystemService(Context.DOWNLOAD_SERVICE));
            // Confirming the prompt enqueues exactly one download request.
            assertEquals(1, dm.getRequestCount());
        } finally {
            Files.write(apps.toPath(), published);
        }

        // Each row starts its own screen; opened consumes the next started intent, so these checks
        // do not see each other's intents.
        assertEquals(PersonCenterActivity.class.getName(), opened(shadow, a.findViewById(R.id.rl_person)));
        assertEquals(AboutUsActivity.class.getName(), opened(shadow, a.findViewById(R.id.rl_about)));
        assertEquals(AccountSettingActivity.class.getName(), opened(shadow, a.findViewById(R.id.rl_account_management)));
    }

    @Test
    public void accountScreenShowsWhatItsScreensReturnAndLogsOut() {
        user("+8613900000302");
        // Remember-password is set first so the logout check can see it cleared.
        SPUtil.saveBoolean(RuntimeEnvironment.getApplication(), "is_remember_password", true);
        AccountSettingActivity a = Robolectric.buildActivity(AccountSettingActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(a);
        TextView phone = a.findViewById(R.id.tv_phone), email = a.findViewById(R.id.tv_email);
        assertEquals("+8613900000302", phone.getText().toString());
        // With no email the row shows the bind prompt text.
        assertEquals(a.getString(R.string.bind_set), email.getText().toString());

        a.findViewById(R.id.rl_phone).performClick();
        Intent phoneScreen = shadow.getNextStartedActivity();
        assertEquals(PhoneAlterActivity.class.getName(), phoneScreen.getComponent().getClassName());
        // Request code 30 with a phone extra is the phone screen's answer, and the row shows the
        // new number at once.
        shadow.receiveResult(phoneScreen, 30, new Intent().putExtra("phone", "+8613900000303"));
        assertEquals("+8613900000303", phone.getText().toString());

        // a bound email comes back with no result; an unbound one with 40
        a.findViewById(R.id.rl_email).performClick();
        Intent emailScreen = shadow.getNextStartedActivity();
        assertEquals(BindEmailActivity.class.getName(), emailScreen.getComponent().getClassName());
        User bound = FatConfigManager.getInstance().getCurLoginUser();
        bound.setEmail("b302@example.com");
        FatConfigManager.getInstance().setCurLoginUser(bound);
        // A cancelled result carries no data, yet the row shows the email now on the stored user,
        // so the screen reads it back from FatConfigManager.
        shadow.receiveResult(emailScreen, Activity.RESULT_CANCELED, null);
        assertEquals("b302@example.com", email.getText().toString());
        a.findViewById(R.id.rl_email).performClick();
        // Request code 40 with type 2 turns the row back to the bind prompt.
        shadow.receiveResult(shadow.getNextStartedActivity(), 40, new Intent().putExtra("type", 2));
        assertEquals(a.getString(R.string.bind_set), email.getText().toString());

        assertEquals(ChangePwdActivity.class.getName(), opened(shadow, a.findViewById(R.id.rl_password)));

        a.findViewById(R.id.tv_logout).performClick();
        Intent out = shadow.getNextStartedActivity();
        assertEquals(WelcomeLoginActivity.class.getName(), out.getComponent().getClassName());
        // Logout opens the login screen with FLAG_ACTIVITY_CLEAR_TASK, so the back stack is
        // dropped.
        assertTrue((out.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        // The default true makes the false result prove that logout wrote the flag back as false.
        assertEquals(false, SPUtil.getBoolean(a, "is_remember_password", true));
    }
}
