package com.bravolor.fat.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.bravolor.TestServer;
import com.bravolor.fat.manager.FatConfigManager;
import com.bravolor.sdk.SdkManager;
import com.bravolor.sdk.common.RequestResultInterface;
import com.bravolor.sdk.entity.RespMsg;
import com.bravolor.sdk.entity.User;
import com.bravolor.sdk.manager.BravolorCloudManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

/** A logged-in user on the replacement server, and waiting for its answers. */
class ProfileTestSupport {

    /** Registers phone (e.g. "+8613900000101") with password abc123 and logs it in. */
    static User loginNewUser(String phone) {
        TestServer.start();
        SdkManager.init(RuntimeEnvironment.getApplication());
        BravolorCloudManager cloud = BravolorCloudManager.getInstance();
        final RespMsg[] answer = new RespMsg[1];
        RequestResultInterface cb = new RequestResultInterface() {
            @Override
            public void onSuccess(RespMsg respMsg) {
                answer[0] = respMsg;
            }

            @Override
            public void onFailure(String msg) {
                throw new AssertionError(msg);
            }
        };
        cloud.sendVerificationCode(phone, "user_register", false, cb);
        waitFor(() -> answer[0] != null);
        answer[0] = null;
        cloud.register(phone, "abc123", TestServer.lastCode(phone), cb);
        waitFor(() -> answer[0] != null);
        assertEquals(0, answer[0].getErrorcode());
        User user = JSON.parseObject(answer[0].getData(), User.class);
        FatConfigManager.getInstance().setCurLoginUser(user);
        return user;
    }

    /** Runs the main looper until done holds (server answers arrive on it). */
    static void waitFor(BooleanSupplier done) {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (!done.getAsBoolean()) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        }
        assertTrue(done.getAsBoolean());
    }

    /** Waits for a toast with the string resource id. */
    static void waitForToast(int id) {
        String text = RuntimeEnvironment.getApplication().getString(id);
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
        ShadowToast.reset();
    }
}
