/*
 * Drives the family member screens against the test server. Setup gives each test a fresh
 * logged-in user. Members are seeded straight through the cloud manager, then the list and edit
 * screens are driven by clicks, with activity results fed back through Robolectric shadows.
 * serverMembers reads back what the server stores for that user, and held reads the member the
 * edit screen keeps in memory. choose and rename stand in for the picker dialog and the nickname
 * editor. In the main test each step (adding, listing, editing, deleting) relies on the state the
 * previous step left.
 */
package com.bravolor.fat.activity;

import static com.bravolor.TestServer.answer;
import static com.bravolor.TestServer.waitFor;
import static com.bravolor.fat.activity.FeedBackTest.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.bravolor.TestServer;
import com.bravolor.fat.R;
import com.bravolor.fat.common.Constant;
import com.bravolor.fat.manager.FatConfigManager;
import com.bravolor.fat.widget.NumberPickerView;
import com.bravolor.sdk.entity.FamilyMember;
import com.bravolor.sdk.entity.User;
import com.bravolor.sdk.manager.FatCloudManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/**
 * Family members on the replacement server: the list by name, adding one with every field and a
 * head image, changing one, deleting one.
 */
@RunWith(RobolectricTestRunner.class)
public class MembersTest {

    /**
     * Set fresh in setUp for every test, so server queries and the empty-list check in
     * memberWithoutNameIsNotSaved see only members created under this id.
     */
    private String userId;

    @Before
    public void setUp() {
        // The server has to be running before any screen or manager call in the tests sends it a
        // request.
        TestServer.start();
        User user = new User();
        // The nanoTime suffix gives each test its own user, so members saved by one test never
        // show up in another test's lists.
        userId = "members-" + System.nanoTime();
        user.setUserId(userId);
        // Registered as the current login user before any screen is built or any member is saved
        // under this id.
        FatConfigManager.getInstance().setCurLoginUser(user);
    }

    private List<FamilyMember> serverMembers() throws Exception {
        // answer turns the callback-style call into a response, and its data is parsed as a JSON
        // array of members. Positions follow the server's order, not the list screen's name order.
        // With Zoe saved first, Anna is at index 1 here, although she is row 0 on the screen.
        return JSON.parseArray(answer(cb -> FatCloudManager.getInstance().findFamilyMemberByUserId(userId, cb)).getData(), FamilyMember.class);
    }

    /** The member the screen holds. */
    private static FamilyMember held(FamilyMemberActivity screen) throws Exception {
        // The field is private, so reflection is the only way to check the unsaved member, such as
        // its head image path before the save.
        Field field = FamilyMemberActivity.class.getDeclaredField("mFamilyMember");
        field.setAccessible(true);
        return (FamilyMember) field.get(screen);
    }

    /** Opens a row's picker, turns it to the given position (if any) and confirms. */
    private static void choose(Activity screen, int row, int position) {
        screen.findViewById(row).performClick();
        // The picker is the newest dialog. A negative position keeps its starting value, which
        // gives the defaults asserted later: 1990/06/15, 5ft8in and 120lbs.
        Dialog picker = ShadowDialog.getLatestDialog();
        if (position >= 0) {
            ((NumberPickerView) picker.findViewById(R.id.npv_choose)).setValue(position);
        }
        picker.findViewById(R.id.tv_sure).performClick();
    }

    private static void rename(Activity screen, String name) {
        screen.findViewById(R.id.rl_nickname).performClick();
        // The nickname editor is never run. The test checks the intent and hands back result code
        // 1000 with a name extra, as the screen expects.
        Intent edit = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(EditNickNameActivity.class.getName(), edit.getComponent().getClassName());
        shadowOf(screen).receiveResult(edit, 1000, new Intent().putExtra("name", name));
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void membersAreAddedListedByNameChangedAndDeleted() throws Exception {
        FamilyMember zoe = new FamilyMember();
        zoe.setUserId(userId);
        zoe.setName("Zoe");
        // Zoe is saved straight to the server with error code 0, so the list shows exactly one row
        // before Anna is added.
        assertEquals(0, answer(cb -> FatCloudManager.getInstance().saveOrUpdateFamilyMember(zoe, cb)).getErrorcode());

        MemberManagerActivity list = Robolectric.buildActivity(MemberManagerActivity.class).setup().get();
        ListView rows = list.findViewById(R.id.member_list);
        // Rows load asynchronously, so the test polls until the adapter holds Zoe.
        waitFor(() -> rows.getCount() == 1);

        // add Anna with every field and a head image
        list.findViewById(R.id.iv_share).performClick();
        // A missing is_member_update extra puts the edit screen in add mode. The add-setting title
        // on the next lines confirms it.
        Intent add = shadowOf(list).getNextStartedActivityForResult().intent;
        assertNull(add.getStringExtra("is_member_update"));
        FamilyMemberActivity member = Robolectric.buildActivity(FamilyMemberActivity.class, add).setup().get();
        assertEquals(member.getString(R.string.app_member_add_setting), text(member, R.id.title));
        rename(member, "Anna");
        // Sex picker position 1 is stored on the server as sex 0, as checked against the stored
        // member below.
        choose(member, R.id.rl_sex, 1);
        choose(member, R.id.rl_birthday, -1);
        choose(member, R.id.rl_height, -1);
        choose(member, R.id.rl_weight, -1);
        assertEquals("Anna", text(member, R.id.tv_nickname));
        assertEquals("1990/06/15", text(member, R.id.tv_birthday));
        assertEquals("5ft8in", text(member, R.id.tv_height));
        assertEquals("120lbs", text(member, R.id.tv_weight));

        // with storage alone the camera is not started: the camera permission is asked for first
        shadowOf(member.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        member.findViewById(R.id.iv_head).performClick();
        withText(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), member.getString(R.string.from_camera)).performClick();
        // Drains every activity started after choosing the camera and checks that none is an image
        // capture, because only storage permission was granted.
        for (ShadowActivity.IntentForResult next; (next = shadowOf(member).getNextStartedActivityForResult()) != null; ) {
            assertNotEquals(MediaStore.ACTION_IMAGE_CAPTURE, next.intent.getAction());
        }
        member.findViewById(R.id.iv_head).performClick();
        withText(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), member.getString(R.string.from_sdcard)).performClick();
        Intent pick = shadowOf(member).getNextStartedActivityForResult().intent;
        // A picked gallery URI with RESULT_OK makes the screen start a crop whose action is
        // checked next.
        shadowOf(member).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/1")));
        Intent crop = shadowOf(member).getNextStartedActivityForResult().intent;
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        File icon = new File(Constant.ICON);
        // No crop app runs, so the test writes the crop output file itself before delivering a
        // crop result.
        Files.write(icon.toPath(), "a head".getBytes(StandardCharsets.UTF_8));
        // After the cancelled crop, the sleep and the main looper idle let any queued work run
        // first. Only then can the null head image show that nothing was set.
        shadowOf(member).receiveResult(crop, Activity.RESULT_CANCELED, null); // a cancelled crop sets nothing
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(held(member).getHttpHeadImage());
        shadowOf(member).receiveResult(crop, Activity.RESULT_OK, null);
        // After a successful crop the member holds the local icon path. The upload happens at
        // save, and the stored object's bytes are checked below.
        waitFor(() -> Constant.ICON.equals(held(member).getHttpHeadImage())); // kept until the save
        member.findViewById(R.id.operation_btn).performClick();
        waitFor(member::isFinishing);
        assertEquals(member.getString(R.string.app_save_success), ShadowToast.getTextOfLatestToast());
        assertEquals(0, shadowOf(member).getResultCode());
        // Saving also makes the new member the one being measured.
        FamilyMember anna = FatConfigManager.getInstance().getCurMeasureMember();
        assertEquals("Anna", anna.getName());

        // the list again, by name
        shadowOf(list).receiveResult(add, 0, null);
        waitFor(() -> rows.getCount() == 2);
        assertEquals("Anna", ((FamilyMember) rows.getAdapter().getItem(0)).getName());
        assertEquals("Zoe", ((FamilyMember) rows.getAdapter().getItem(1)).getName());
        FamilyMember stored = serverMembers().get(1);
        assertEquals(Integer.valueOf(0), stored.getSex());
        assertEquals("1990/06/15", stored.getBirthday());
        // 5ft8in is 68 in, and 68 × 2.54 = 172.72 cm. 120 lbs × 0.45359 ≈ 54.43 kg.
        assertEquals("172.72cm", stored.getHeight());
        assertEquals("54.43kg", stored.getWeight());
        assertNotNull(stored.getIcon());
        // The icon key names a file under the server's objects directory, and its content must
        // equal the bytes written to Constant.ICON.
        assertEquals("a head", new String(Files.readAllBytes(new File(TestServer.dataDir(), "objects/" + stored.getIcon()).toPath()), StandardCharsets.UTF_8));

        // change her name and weight: each change is saved at once
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        Intent open = shadowOf(list).getNextStartedActivityForResult().intent;
        // In edit mode the screen receives the member's id as a string extra and shows the
        // info-setting title.
        assertEquals(String.valueOf(anna.getId()), open.getStringExtra("is_member_update"));
        FamilyMemberActivity edit = Robolectric.buildActivity(FamilyMemberActivity.class, open).setup().get();
        // The edit screen loads the member asynchronously, so the test waits for the nickname
        // before renaming.
        waitFor(() -> text(edit, R.id.tv_nickname).equals("Anna"));
        assertEquals(edit.getString(R.string.app_member_info_setting), text(edit, R.id.title));
        rename(edit, "Ann");
        // In edit mode a rename is saved to the server at once, with no save button, so the test
        // polls the stored name.
        waitFor(() -> "Ann".equals(serverMembers().get(1).getName()));
        choose(edit, R.id.rl_weight, 100);
        // Position 100 shows 140lbs, stored as 140 × 0.45359 ≈ 63.50 kg.
        waitFor(() -> "63.50kg".equals(serverMembers().get(1).getWeight()));
        assertEquals("140lbs", text(edit, R.id.tv_weight));
        assertEquals("Ann", FatConfigManager.getInstance().getCurMeasureMember().getName());

        // delete her: she is no longer the measured member
        edit.findViewById(R.id.operation_btn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_right).performClick();
        waitFor(edit::isFinishing);
        assertEquals(edit.getString(R.string.app_del_success), ShadowToast.getTextOfLatestToast());
        // Deleting the measured member clears it, and only Zoe remains on the server.
        assertNull(FatConfigManager.getInstance().getCurMeasureMember());
        List<FamilyMember> left = serverMembers();
        assertEquals(1, left.size());
        assertEquals("Zoe", left.get(0).getName());
    }

    @Test
    public void memberWithoutNameIsNotSaved() throws Exception {
        // Built with no intent, the screen is in add mode with no name. Saving is refused with a
        // toast, the screen stays open and nothing reaches the server.
        FamilyMemberActivity member = Robolectric.buildActivity(FamilyMemberActivity.class).setup().get();
        member.findViewById(R.id.operation_btn).performClick();
        waitFor(() -> member.getString(R.string.app_login_error_3).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(member.isFinishing());
        assertTrue(serverMembers().isEmpty());
        assertNull(FatConfigManager.getInstance().getCurMeasureMember());
    }
}
