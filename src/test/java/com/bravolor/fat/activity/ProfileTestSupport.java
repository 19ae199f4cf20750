package com.bravolor.fat.activity;

import static com.bravolor.TestServer.waitFor;

import com.bravolor.TestServer;
import com.bravolor.fat.manager.FatConfigManager;
import com.bravolor.sdk.SdkManager;
import com.bravolor.sdk.entity.User;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** A logged-in user on the replacement server, and waiting for a toast. */
class ProfileTestSupport {

    /** Registers phone (e.g. "+8613900000101") with password abc123 and logs it in. */
    static User loginNewUser(String phone) {
        TestServer.start();
        SdkManager.init(RuntimeEnvironment.getApplication());
        User user = TestServer.registerPhone(phone, "abc123");
        FatConfigManager.getInstance().setCurLoginUser(user);
        return user;
    }

    /** Waits for a toast with the string resource id. */
    static void waitForToast(int id) {
        String text = RuntimeEnvironment.getApplication().getString(id);
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
        ShadowToast.reset();
    }
}
