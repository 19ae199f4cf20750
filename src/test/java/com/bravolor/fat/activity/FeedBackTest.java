/*
 * Tests FeedBackActivity against TestServer, which appends each accepted report as one JSON line
 * to add_suggest.log in its data directory and keeps uploaded files under objects. setUp starts
 * the server, logs in a user with a unique id and builds the activity, so each test starts from an
 * empty form. reports reads that log and gives an empty list before any report exists, and the
 * tests compare its size before and after a submit. withText is shared with other test classes to
 * find views by their shown text.
 */
package com.bravolor.fat.activity;

import static com.bravolor.TestServer.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.bravolor.TestServer;
import com.bravolor.fat.R;
import com.bravolor.fat.manager.FatConfigManager;
import com.bravolor.sdk.entity.User;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

/**
 * Feedback to the replacement server: text, contact and a picture from the gallery, which goes to
 * the object store first.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedBackTest {

    private FeedBackActivity activity;
    private String userId;

    @Before
    public void setUp() {
        TestServer.start();
        User user = new User();
        userId = "feedback-" + System.nanoTime();
        user.setUserId(userId);
        FatConfigManager.getInstance().setCurLoginUser(user);
        activity = Robolectric.buildActivity(FeedBackActivity.class).setup().get();
    }

    /** The first view under root that shows the text. */
    static View withText(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = withText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static List<String> reports() throws Exception {
        File log = new File(TestServer.dataDir(), "add_suggest.log");
        // A missing log file means no report was accepted yet, so an empty list is returned.
        return log.exists() ? Files.readAllLines(log.toPath()) : Collections.<String>emptyList();
    }

    @Test
    public void feedbackWithAPictureIsSent() throws Exception {
        ((EditText) activity.findViewById(R.id.suggest)).setText("The curve is hard to read");
        ((EditText) activity.findViewById(R.id.contact_way)).setText(" someone@example.com ");

        // the add tile, then the gallery
        ViewGroup tiles = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.horizontal)).getChildAt(0);
        tiles.getChildAt(0).findViewById(R.id.iamge).performClick();
        // The gallery item of the chooser dialog starts an ACTION_PICK for result.
        withText(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), activity.getString(R.string.from_sdcard)).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        File picture = File.createTempFile("feedback", ".jpg");
        byte[] bytes = "a picture".getBytes(StandardCharsets.UTF_8);
        Files.write(picture.toPath(), bytes);
        // The result carries a file URI to the temporary picture as the chosen image.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        // After one picture the add tile stays in place but is hidden.
        assertEquals(2, tiles.getChildCount()); // the picture and the hidden add tile
        assertEquals(View.GONE, tiles.getChildAt(1).findViewById(R.id.iamge).getVisibility());

        // the picture can't be uploaded: the message shows and the progress dialog closes
        assertTrue(picture.delete());
        activity.findViewById(R.id.title_right).performClick();
        ProfileTestSupport.waitForToast(R.string.app_login_error_3);
        assertFalse(activity.isShowDialog());
        Files.write(picture.toPath(), bytes);

        int before = reports().size();
        activity.findViewById(R.id.title_right).performClick();
        // A successful submit finishes the activity, so finishing is the signal that the report
        // went out.
        waitFor(activity::isFinishing);
        assertEquals(activity.getString(R.string.feedback_success), ShadowToast.getTextOfLatestToast());
        List<String> reports = reports();
        assertEquals(before + 1, reports.size());
        JSONObject sent = JSONObject.parseObject(reports.get(reports.size() - 1));
        assertEquals(userId, sent.getString("userId"));
        assertEquals("The curve is hard to read", sent.getString("content"));
        // The contact was entered with surrounding spaces; the report carries it trimmed.
        assertEquals("someone@example.com", sent.getString("contactWay"));
        String object = sent.getString("imgUrl");
        assertNotNull(object);
        // imgUrl is the object key, and the object's stored bytes equal the picture's.
        assertArrayEquals(bytes, Files.readAllBytes(new File(TestServer.dataDir(), "objects/" + object).toPath()));
    }

    @Test
    public void emptyFeedbackIsNotSent() throws Exception {
        // An empty form shows the hint toast, keeps the screen open and logs no report.
        int before = reports().size();
        activity.findViewById(R.id.title_right).performClick();
        assertEquals(activity.getString(R.string.edit_feedback_hint), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        assertEquals(before, reports().size());
    }
}
