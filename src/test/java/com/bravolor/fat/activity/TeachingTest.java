/*
 * Robolectric tests that open the teaching list against TestServer, follow a row into one post,
 * check its title, tag, date, read count, web content and like count, and like it. Each test
 * starts the server and logs in a fresh user whose id carries the current nanosecond time, so no
 * like from another run is already counted for that user. One test rewrites the server's bbs.json
 * to get twelve posts, and restores the published bytes in a finally block. The offline test
 * removes the active network before the list is built.
 */
package com.bravolor.fat.activity;

import static com.bravolor.TestServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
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
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

/**
 * Teaching posts from the replacement server: the list, one post with its content and likes, and
 * liking it.
 */
@RunWith(RobolectricTestRunner.class)
public class TeachingTest {

    @Before
    public void setUp() {
        // The server must be running before any screen loads, since every activity here asks it
        // for posts at setup.
        TestServer.start();
        User user = new User();
        // A new id per test keeps the like check valid: a reused user might already have liked
        // post 2, and the count would not rise by one.
        user.setUserId("teaching-" + System.nanoTime());
        FatConfigManager.getInstance().setCurLoginUser(user);
    }

    /**
     * Builds the post screen straight from an intent carrying the post id, skipping the list.
     */
    private static TeachingActivity open(int id) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TeachingActivity.class).putExtra(TeachingActivity.ACTION_WEB_ID, id);
        return Robolectric.buildActivity(TeachingActivity.class, intent).setup().get();
    }

    @Test
    public void listOpensAPostThatShowsItsContentAndLikesAndIsLiked() throws Exception {
        TeachingListActivity list = Robolectric.buildActivity(TeachingListActivity.class).setup().get();
        ListView posts = list.findViewById(R.id.teach_list);
        // The list loads in the background, so the test polls until both posts have arrived
        // instead of asserting at once.
        waitFor(() -> posts.getCount() == 2);
        assertEquals(View.GONE, list.findViewById(R.id.empty).getVisibility());
        // Asks the adapter for row 1's view directly, because Robolectric does not lay out
        // ListView rows on its own.
        View row = posts.getAdapter().getView(1, null, posts);
        assertEquals("Reading the curve", ((TextView) row.findViewById(R.id.tv_title)).getText().toString());
        // Position 1 opens post id 2, so the list maps a row to its post's own id rather than
        // passing the position on.
        posts.performItemClick(row, 1, 1);
        Intent started = shadowOf(list).getNextStartedActivity();
        assertEquals(TeachingActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(2, started.getIntExtra(TeachingActivity.ACTION_WEB_ID, 0));

        TeachingActivity post = Robolectric.buildActivity(TeachingActivity.class, started).setup().get();
        TextView title = post.findViewById(R.id.tv_title), likes = post.findViewById(R.id.tv_thumbs_up);
        // The post loads its fields after setup, so the test waits until the title has text.
        waitFor(() -> title.length() > 0);
        assertEquals("Reading the curve", title.getText().toString());
        assertEquals(post.getString(R.string.app_teaching_advance), ((TextView) post.findViewById(R.id.title)).getText().toString());
        assertEquals("2023/06/12", ((TextView) post.findViewById(R.id.tv_time)).getText().toString());
        // A positive count with no leading zero is required, so opening the post counts as a read.
        assertTrue(((TextView) post.findViewById(R.id.tv_read)).getText().toString().matches("Read [1-9]\\d*"));
        WebView web = post.findViewById(R.id.web);
        // The content reaches the WebView through loadDataWithBaseURL, whose last call the shadow
        // keeps.
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("Each point is the average of one day"));
        int before = Integer.parseInt(likes.getText().toString());

        ImageView like = post.findViewById(R.id.iv_thumbs_up);
        like.performClick();
        // The like is sent to the server, and the counter rises by one only after the answer
        // returns, so the test polls.
        waitFor(() -> likes.getText().toString().equals(String.valueOf(before + 1)));
        // A BitmapDrawable background is how the liked state shows on the thumb icon.
        assertTrue(like.getBackground() instanceof BitmapDrawable);

        // the post again: the like is the user's own and counted once
        TeachingActivity again = open(2);
        TextView count = again.findViewById(R.id.tv_thumbs_up);
        waitFor(() -> count.length() > 0);
        // Reopening reads the count back from the server: still before + 1, so the like is stored
        // once for this user and not counted again.
        assertEquals(String.valueOf(before + 1), count.getText().toString());
        assertTrue(((ImageView) again.findViewById(R.id.iv_thumbs_up)).getBackground() instanceof BitmapDrawable);
    }

    @Test
    public void loadingMoreAddsTheNextPage() throws Exception {
        // bbs.json is the post list the server answers with, and the test swaps in its own
        // contents for this case.
        File bbs = new File(TestServer.dataDir(), "bbs.json");
        byte[] published = Files.readAllBytes(bbs.toPath());
        StringBuilder twelve = new StringBuilder("[");
        for (int id = 1; id <= 12; id++) {
            // Builds twelve minimal posts with ids 1 to 12, joined by commas after the first, so
            // the list needs two pages.
            twelve.append(id > 1 ? "," : "").append("{\"id\": ").append(id).append(", \"title\": \"Post ").append(id)
                    .append("\", \"tag\": \"use_guide\", \"createTime\": \"2023-05-04 10:00:00\", \"pageview\": 0, \"contents\": []}");
        }
        Files.write(bbs.toPath(), twelve.append("]").toString().getBytes(StandardCharsets.UTF_8));
        try {
            TeachingListActivity list = Robolectric.buildActivity(TeachingListActivity.class).setup().get();
            ListView posts = list.findViewById(R.id.teach_list);
            // The first page holds ten posts, two fewer than the server has.
            waitFor(() -> posts.getCount() == 10);
            // Scrolling to the last row, then letting the main looper run for 100 ms, puts the
            // list at its end before the pull-up.
            posts.setSelection(9);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // Drags the refresh layout by -600 the same way the history list test does, which asks
            // for the next page.
            HistoryListActivityTest.pull(list.findViewById(R.id.refresh), -600);
            waitFor(() -> posts.getCount() == 12);
            // Row 0 is still Post 1 once there are 12 rows, so the second page was added after the
            // first rather than replacing it.
            assertEquals("Post 1", ((TextView) posts.getAdapter().getView(0, null, posts).findViewById(R.id.tv_title)).getText().toString());
        } finally {
            // Puts back the published bytes even when an assertion fails, so later tests see the
            // usual posts.
            Files.write(bbs.toPath(), published);
        }
    }

    @Test
    public void offlineListSaysSo() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the list takes its offline path.
        shadowOf(cm).setActiveNetworkInfo(null);
        TeachingListActivity list = Robolectric.buildActivity(TeachingListActivity.class).setup().get();
        TextView empty = list.findViewById(R.id.empty);
        // No waitFor is needed: the offline message and the toast are already there when setup
        // returns.
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(list.getString(R.string.app_login_error_4), empty.getText().toString());
        assertEquals(list.getString(R.string.app_login_error_4), ShadowToast.getTextOfLatestToast());
        assertEquals(0, ((ListView) list.findViewById(R.id.teach_list)).getCount());
    }
}
