package com.bravolor.fat.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravolor.TestServer;
import com.bravolor.fat.R;
import com.bravolor.fat.manager.FatConfigManager;
import com.bravolor.sdk.entity.User;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

/**
 * Teaching posts from the replacement server: one post with its content and likes, and liking it.
 */
@RunWith(RobolectricTestRunner.class)
public class TeachingTest {

    @Before
    public void setUp() {
        TestServer.start();
        User user = new User();
        user.setUserId("teaching-" + System.nanoTime());
        FatConfigManager.getInstance().setCurLoginUser(user);
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private static TeachingActivity open(int id) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TeachingActivity.class).putExtra(TeachingActivity.ACTION_WEB_ID, id);
        return Robolectric.buildActivity(TeachingActivity.class, intent).setup().get();
    }

    @Test
    public void postShowsItsContentAndLikesAndIsLiked() throws Exception {
        TeachingActivity post = open(1);
        TextView title = post.findViewById(R.id.tv_title), likes = post.findViewById(R.id.tv_thumbs_up);
        await(() -> title.length() > 0);
        assertEquals("Measuring the belly", title.getText().toString());
        assertEquals("2023/05/04", ((TextView) post.findViewById(R.id.tv_time)).getText().toString());
        assertTrue(((TextView) post.findViewById(R.id.tv_read)).getText().toString().matches("Read [1-9]\\d*"));
        WebView web = post.findViewById(R.id.web);
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("Hold the probe flat"));
        int before = Integer.parseInt(likes.getText().toString());

        ImageView like = post.findViewById(R.id.iv_thumbs_up);
        like.performClick();
        await(() -> likes.getText().toString().equals(String.valueOf(before + 1)));
        assertTrue(like.getBackground() instanceof BitmapDrawable);

        // the post again: the like is the user's own and counted once
        TeachingActivity again = open(1);
        TextView count = again.findViewById(R.id.tv_thumbs_up);
        await(() -> count.length() > 0);
        assertEquals(String.valueOf(before + 1), count.getText().toString());
        assertTrue(((ImageView) again.findViewById(R.id.iv_thumbs_up)).getBackground() instanceof BitmapDrawable);
    }

    @Test
    public void unknownPostShowsNothing() throws Exception {
        TeachingActivity post = open(999);
        TextView general = post.findViewById(R.id.title);
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, ((TextView) post.findViewById(R.id.tv_title)).length());
        assertEquals(post.getString(R.string.app_teaching_title), general.getText().toString());
    }
}
