/*
 * Drives the profile screen opened with is_register_skip right after a new user logs in. Each
 * field change should be saved at once and reflected in the cached login user. The nickname goes
 * through the real editor activity, whose result is handed back. The head image goes through
 * gallery pick, crop and upload, and the uploaded bytes are read back from the returned URL. With
 * no network a change is refused. The title button, visible by the end, starts the host in a
 * cleared task.
 */
package com.bravolor.fat.activity;

import static com.bravolor.fat.activity.ProfileTestSupport.loginNewUser;
import static com.bravolor.TestServer.waitFor;
import static com.bravolor.fat.activity.ProfileTestSupport.waitForToast;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.bravolor.fat.R;
import com.bravolor.fat.common.Constant;
import com.bravolor.fat.manager.FatConfigManager;
import com.bravolor.sdk.entity.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;

/**
 * The profile completed after registration: each field saved with set_user, then the host.
 */
@RunWith(RobolectricTestRunner.class)
public class PersonCenterTest {

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void registrationProfileIsSavedFieldByFieldThenGoesOn() throws Exception {
        // Each test logs in under its own number, so profiles from different tests stay apart.
        loginNewUser("+8613900000201");
        Intent start = new Intent(RuntimeEnvironment.getApplication(), PersonCenterActivity.class).putExtra("is_register_skip", true);
        PersonCenterActivity a = Robolectric.buildActivity(PersonCenterActivity.class, start).setup().get();
        ShadowActivity shadow = shadowOf(a);
        // The title button starts hidden; the test expects it to be visible by the end.
        assertEquals(View.GONE, a.findViewById(R.id.title_right).getVisibility());

        // nickname
        a.findViewById(R.id.rl_nickname).performClick();
        Intent edit = shadow.getNextStartedActivity();
        EditNickNameActivity e = Robolectric.buildActivity(EditNickNameActivity.class, edit).setup().get();
        ((EditText) e.findViewById(R.id.edittext)).setText("Tom");
        e.findViewById(R.id.title_right).performClick();
        // Here the editor really runs. Its result code and intent are passed back to the profile
        // screen, which then shows the new nickname.
        shadow.receiveResult(edit, shadowOf(e).getResultCode(), shadowOf(e).getResultIntent());
        waitFor(() -> "Tom".equals(text(a, R.id.tv_nickname)));

        // height: feet and inches here, centimetres on the server
        a.findViewById(R.id.rl_height).performClick();
        // The picker is confirmed without turning it, so the default 5ft8in is shown and 68 × 2.54
        // = 172.72 cm is saved on the login user.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_sure).performClick();
        waitFor(() -> "5ft8in".equals(text(a, R.id.tv_height)));
        assertEquals("172.72cm", FatConfigManager.getInstance().getCurLoginUser().getHeight());

        // with storage alone the camera is not started: the camera permission is asked for first
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        a.findViewById(R.id.iv_head).performClick();
        ArrayList<View> camera = new ArrayList<>();
        ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView().findViewsWithText(camera, a.getString(R.string.from_camera), View.FIND_VIEWS_WITH_TEXT);
        camera.get(0).performClick();
        // Drains every started activity and checks none is an image capture, because the camera
        // permission was never granted.
        for (Intent next; (next = shadow.getNextStartedActivity()) != null; ) {
            assertNotEquals(MediaStore.ACTION_IMAGE_CAPTURE, next.getAction());
        }

        // head image from the gallery, cropped, uploaded, its key saved
        a.findViewById(R.id.iv_head).performClick();
        AlertDialog sheet = ShadowAlertDialog.getLatestAlertDialog();
        ArrayList<View> gallery = new ArrayList<>();
        sheet.getWindow().getDecorView().findViewsWithText(gallery, a.getString(R.string.from_sdcard), View.FIND_VIEWS_WITH_TEXT);
        gallery.get(0).performClick();
        Intent pick = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        Intent crop = shadow.getNextStartedActivity();
        byte[] image = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3};
        // No crop app runs, so the crop output file is written before the crop result is
        // delivered.
        Files.write(new File(Constant.ICON).toPath(), image);
        shadow.receiveResult(crop, Activity.RESULT_OK, null);
        // String.valueOf turns a still-null URL into the text "null". The poll keeps waiting
        // instead of throwing until the upload sets an http URL.
        waitFor(() -> String.valueOf(FatConfigManager.getInstance().getCurLoginUser().getHeadImageUrl()).startsWith("http"));
        // Downloading from the returned URL proves the server stored exactly the bytes written for
        // the crop.
        try (InputStream in = new URL(FatConfigManager.getInstance().getCurLoginUser().getHeadImageUrl()).openStream()) {
            assertArrayEquals(image, in.readAllBytes());
        }

        // offline, a change is refused and nothing is sent
        ConnectivityManager cm = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the screen see the device as offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        a.findViewById(R.id.rl_sex).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_sure).performClick();
        waitForToast(R.string.app_login_error_4);
        User cached = FatConfigManager.getInstance().getCurLoginUser();
        // The refused change leaves the cached user's sex null.
        assertEquals(null, cached.getSex());

        // done: on to the host, alone in its task
        assertEquals(View.VISIBLE, a.findViewById(R.id.title_right).getVisibility());
        a.findViewById(R.id.title_right).performClick();
        Intent host = shadow.getNextStartedActivity();
        assertEquals(HostActivity.class.getName(), host.getComponent().getClassName());
        // The clear-task flag must be set, so the host starts with no other screens behind it.
        assertTrue((host.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }
}
