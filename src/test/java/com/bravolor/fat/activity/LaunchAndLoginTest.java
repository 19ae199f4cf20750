/*
 * Covers StartUpActivity's splash and consent dialog, the welcome video and guide, LoginActivity
 * by phone, code, email and guest, and RegisterActivity by phone and email, against TestServer
 * started in setUp. finishSplash drives the splash fade so its routing runs, because frames are
 * not drawn. assertExits turns System.exit into a checked exception and is also used by
 * HostActivityTest. next and page read the started intent and the shown fragment, and type fills a
 * field. Results that depend on server answers are awaited with waitFor, and SPUtil keys such as
 * is_first, is_remember_password and login_time set up or check what the next launch does.
 */
package com.bravolor.fat.activity;

import static com.bravolor.TestServer.answer;
import static com.bravolor.TestServer.registerPhone;
import static com.bravolor.TestServer.waitFor;
import static com.bravolor.fat.activity.AccountScreensTest.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.bravolor.TestServer;
import com.bravolor.fat.R;
import com.bravolor.fat.fragment.LoginEmailFragment;
import com.bravolor.fat.fragment.LoginPhoneFragment;
import com.bravolor.fat.fragment.RegisterEmailFragment;
import com.bravolor.fat.fragment.RegisterPhoneFragment;
import com.bravolor.fat.manager.FatConfigManager;
import com.bravolor.fat.module.welcome.ui.WelcomeGuideActivity;
import com.bravolor.fat.module.welcome.ui.WelcomeLoginActivity;
import com.bravolor.fat.utils.SPUtil;
import com.bravolor.sdk.SdkManager;
import com.bravolor.sdk.entity.User;
import com.bravolor.sdk.manager.BravolorCloudManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.security.Permission;
import java.time.Duration;
import java.util.Locale;

/**
 * Start-up, welcome, login and registration, against the replacement server.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchAndLoginTest {

    /**
     * The Robolectric application, used as the context for SPUtil reads and writes.
     */
    private Application app;

    @Before
    public void setUp() {
        // Started again for each test; LaunchAndLoginTest later uses the value it returns as the
        // port of a direct HTTP call.
        TestServer.start();
        app = RuntimeEnvironment.getApplication();
    }

    /** The splash fades in for 2 s from its first frame, then routes (frames are not drawn here). */
    public static void finishSplash(Activity splash) {
        // The first getTransformation call sets the fade's start time to the current clock, as a
        // first drawn frame would. Without it, idleFor would move the clock while the animation
        // has not started.
        Animation fade = splash.findViewById(R.id.startview).getAnimation();
        fade.getTransformation(AnimationUtils.currentAnimationTimeMillis(), new Transformation());
        // 2100 ms moves the looper clock past the 2 s fade. The second getTransformation then
        // finds the fade over, which fires its end handling, and idle runs the routing it posts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        fade.getTransformation(AnimationUtils.currentAnimationTimeMillis(), new Transformation());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the action, which must end the app with System.exit(0). */
    static void assertExits(String message, Runnable action) {
        SecurityManager before = System.getSecurityManager();
        // checkPermission allows everything, so only exit is blocked and the manager can still be
        // reset in finally.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                // The status goes into the message, so a non-zero exit fails the assertion below.
                throw new SecurityException("exit " + status);
            }
        });
        try {
            action.run();
            // Reached only if the action returned without exiting. fail throws AssertionError,
            // which this catch does not catch.
            fail(message);
        } catch (SecurityException e) {
            assertEquals("exit 0", e.getMessage());
        } finally {
            // The earlier manager is put back on every path, so a failure does not leave exit
            // blocked for other tests.
            System.setSecurityManager(before);
        }
    }

    /**
     * Removes the intent it reads, so each call sees the next start in order; it returns null when
     * nothing was started.
     */
    private static String next(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    /**
     * Idles first so pending fragment transactions have committed. It returns the first fragment
     * of the type, or throws AssertionError naming the type.
     */
    private static <T extends Fragment> T page(FragmentActivity activity, Class<T> type) {
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        throw new AssertionError(type.getSimpleName());
    }

    /**
     * The page's view must already exist; the id must be an EditText inside it.
     */
    private static void type(Fragment page, int id, String text) {
        ((EditText) page.getView().findViewById(id)).setText(text);
    }

    @Test
    public void firstLaunchAsksForConsentWithTheAgreementPage() {
        // declining ends the app, and the next start asks again
        Activity declined = Robolectric.buildActivity(StartUpActivity.class).setup().get();
        // Splash must finish before the consent dialog exists.
        finishSplash(declined);
        // The left button declines, which must exit with status 0.
        assertExits("declining ends the app", () -> ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_left).performClick());
        assertTrue(declined.isFinishing());

        // The second launch shows the dialog again, which shows that declining stored no consent.
        Activity splash = Robolectric.buildActivity(StartUpActivity.class).setup().get();
        finishSplash(splash);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        TextView message = dialog.findViewById(R.id.dialog_message);
        // The first ClickableSpan in the message is the agreement link.
        ClickableSpan link = ((Spanned) message.getText()).getSpans(0, message.length(), ClickableSpan.class)[0];
        link.onClick(message);
        Intent web = shadowOf(splash).getNextStartedActivity();
        assertEquals("file:///android_asset/html/en_US/user_agreement.html", web.getStringExtra("web_url"));
        // WebActivity must load exactly the URL passed in web_url.
        WebView page = Robolectric.buildActivity(WebActivity.class, web).setup().get().findViewById(R.id.web);
        assertEquals(web.getStringExtra("web_url"), shadowOf(page).getLastLoadedUrl());
        // a locale without its own page gets the en_US one
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.FRANCE);
        link.onClick(message);
        // The default locale is restored before the assertion, so a failure cannot leave France
        // set for later tests.
        Locale.setDefault(locale);
        assertEquals("file:///android_asset/html/en_US/user_agreement.html", shadowOf(splash).getNextStartedActivity().getStringExtra("web_url"));

        // Accepting routes to WelcomeLoginActivity and stores is_first as false, so consent is not
        // asked again.
        dialog.findViewById(R.id.dialog_btn_right).performClick();
        assertEquals(WelcomeLoginActivity.class.getName(), next(splash));
        assertFalse(SPUtil.getBoolean(app, "is_first", true));
    }

    @Test
    public void rememberedLoginGoesToHostUntilTheServerOrFiveDaysEndIt() throws Exception {
        User user = registerPhone("+8613955500601", "abc123");
        // The cached user carries only the id, so a filled-in user name shows that the refresh
        // from the server happened.
        User cached = new User();
        cached.setUserId(user.getUserId());
        FatConfigManager.getInstance().setCurLoginUser(cached);
        // Not a first launch and a remembered password: the two flags that send the splash to
        // HostActivity.
        SPUtil.saveBoolean(app, "is_first", false);
        SPUtil.saveBoolean(app, "is_remember_password", true);
        Activity splash = Robolectric.buildActivity(StartUpActivity.class).setup().get();
        finishSplash(splash);
        assertEquals(HostActivity.class.getName(), next(splash));
        // the cached user is refreshed from the server
        waitFor(() -> "+8613955500601".equals(FatConfigManager.getInstance().getCurLoginUser().getUserName()));

        // a user the server doesn't know is logged out for the next start
        cached.setUserId("no-such-user");
        FatConfigManager.getInstance().setCurLoginUser(cached);
        // The splash is not kept; only the cleared flag is checked.
        finishSplash(Robolectric.buildActivity(StartUpActivity.class).setup().get());
        waitFor(() -> !SPUtil.getBoolean(app, "is_remember_password", true));

        // five days after the last login the login is forgotten
        FatConfigManager.getInstance().setCurLoginUser(user);
        SPUtil.saveBoolean(app, "is_remember_password", true);
        // 6 * 24 * 3600 * 1000L = 518,400,000 ms, six days, which is past the five-day limit; the
        // result is long because of the last factor.
        SPUtil.saveLong(app, "login_time", System.currentTimeMillis() - 6 * 24 * 3600 * 1000L);
        splash = Robolectric.buildActivity(StartUpActivity.class).setup().get();
        finishSplash(splash);
        // The expired login sends the splash to WelcomeLoginActivity instead of the host.
        assertEquals(WelcomeLoginActivity.class.getName(), next(splash));
    }

    @Test
    public void welcomePlaysItsVideoAndTheGuideSkipsToLogin() {
        User user = new User();
        user.setUserId("left-over");
        FatConfigManager.getInstance().setCurLoginUser(user);
        Activity welcome = Robolectric.buildActivity(WelcomeLoginActivity.class).setup().get();
        // Opening the welcome screen clears the current user left from before.
        assertNull(FatConfigManager.getInstance().getCurLoginUser());
        String uri = shadowOf((VideoView) welcome.findViewById(R.id.videoview)).getVideoURIString();
        assertEquals("android.resource://com.bravolor.fat/2131623937", uri);
        // The resource id in the video URI is checked by its entry name: welcome_portrait here,
        // welcome_landscape after the +land qualifier.
        assertEquals("welcome_portrait", welcome.getResources().getResourceEntryName(2131623937));
        welcome.findViewById(R.id.start_login).performClick();
        assertEquals(LoginActivity.class.getName(), next(welcome));
        // Portrait and landscape are told apart only by this qualifier; later activities in the
        // same test are built in landscape.
        RuntimeEnvironment.setQualifiers("+land");
        welcome = Robolectric.buildActivity(WelcomeLoginActivity.class).setup().get();
        assertEquals("android.resource://com.bravolor.fat/2131623938", shadowOf((VideoView) welcome.findViewById(R.id.videoview)).getVideoURIString());
        assertEquals("welcome_landscape", welcome.getResources().getResourceEntryName(2131623938));

        WelcomeGuideActivity guide = Robolectric.buildActivity(WelcomeGuideActivity.class).setup().get();
        ViewPager pager = guide.getViewPager();
        assertEquals(3, pager.getAdapter().getCount());
        // On the last of the three pages, dot3 shows the app_welcome_dot_shape drawable.
        pager.setCurrentItem(2);
        ImageView dot3 = guide.findViewById(R.id.dot3);
        assertEquals(R.drawable.app_welcome_dot_shape, shadowOf(dot3.getDrawable()).getCreatedFromResId());
        // Idles so the pager's fragments are attached before getFragments is read.
        shadowOf(Looper.getMainLooper()).idle();
        Fragment last = guide.getSupportFragmentManager().getFragments().get(2);
        last.getView().findViewById(R.id.skip).performClick();
        assertEquals(LoginActivity.class.getName(), next(guide));
        assertFalse(SPUtil.getBoolean(app, "is_first", true));
    }

    @Test
    public void phoneLogsInByPasswordOrCodeAndAWrongPasswordIsRefused() throws Exception {
        registerPhone("+8613955500701", "abc123");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        LoginPhoneFragment phone = page(login, LoginPhoneFragment.class);
        // The number is typed without "+86"; the stored user name later carries the "+86" prefix.
        type(phone, R.id.login_phone, "13955500701");
        // abc124 differs from the registered abc123, so the server refuses and app_login_error_5
        // is shown.
        type(phone, R.id.login_password, "abc124");
        phone.getView().findViewById(R.id.btn_login_phone).performClick();
        waitFor(() -> toast(R.string.app_login_error_5).equals(ShadowToast.getTextOfLatestToast()));
        type(phone, R.id.login_password, "abc123");
        phone.getView().findViewById(R.id.btn_login_phone).performClick();
        waitFor(() -> login.isFinishing());
        assertEquals(HostActivity.class.getName(), next(login));
        // A successful phone login turns on is_remember_password.
        assertTrue(SPUtil.getBoolean(app, "is_remember_password", false));
        assertEquals("+8613955500701", FatConfigManager.getInstance().getCurLoginUser().getUserName());

        LoginActivity byCode = Robolectric.buildActivity(LoginActivity.class).setup().get();
        phone = page(byCode, LoginPhoneFragment.class);
        type(phone, R.id.login_phone, "13955500701");
        // tv_login_type switches the page to code login before a code is requested.
        phone.getView().findViewById(R.id.tv_login_type).performClick();
        phone.getView().findViewById(R.id.tv_verification_code).performClick();
        // lastCode stays null until the server has issued a code for this number.
        waitFor(() -> TestServer.lastCode("+8613955500701") != null);
        type(phone, R.id.login_verification_code, TestServer.lastCode("+8613955500701"));
        phone.getView().findViewById(R.id.btn_login_phone).performClick();
        waitFor(() -> byCode.isFinishing());
        assertEquals(HostActivity.class.getName(), next(byCode));
    }

    @Test
    public void emailLogsInOnceActivatedAndAGuestHasNoUser() throws Exception {
        String email = "account.login@example.com";
        // Error code 0 means the server accepted the registration; the account is not yet
        // activated.
        assertEquals(0, answer(cb -> BravolorCloudManager.getInstance().registerEmail(email, "abc123", cb)).getErrorcode());
        // With is_login_phone false, the pager opens on item 1, the email page; 200 ms of looper
        // time lets that page switch run.
        SPUtil.saveBoolean(app, "is_login_phone", false);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(1, ((ViewPager) login.findViewById(R.id.view_pager)).getCurrentItem());
        LoginEmailFragment page = page(login, LoginEmailFragment.class);
        type(page, R.id.login_email, email);
        type(page, R.id.login_password, "abc123");
        page.getView().findViewById(R.id.btn_login_email).performClick();
        // Before activation, the login is refused with app_login_error_6.
        waitFor(() -> toast(R.string.app_login_error_6).equals(ShadowToast.getTextOfLatestToast()));

        // Activates the account by a direct GET to the server with the code it issued; start()
        // returns the port of the running server.
        HttpURLConnection link = (HttpURLConnection) new URL("http://127.0.0.1:" + TestServer.start() + "/CloudService/mobile/activate?email="
                + email + "&code=" + TestServer.lastCode(email)).openConnection();
        assertEquals(200, link.getResponseCode());
        page.getView().findViewById(R.id.btn_login_email).performClick();
        waitFor(() -> login.isFinishing());
        assertEquals(HostActivity.class.getName(), next(login));
        // An email login keeps is_login_phone false.
        assertFalse(SPUtil.getBoolean(app, "is_login_phone", true));

        LoginActivity guest = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The guest entry starts HostActivity with no current user, and isFangkeMode reports true.
        page(guest, LoginPhoneFragment.class).getView().findViewById(R.id.tv_guest).performClick();
        assertEquals(HostActivity.class.getName(), next(guest));
        assertNull(FatConfigManager.getInstance().getCurLoginUser());
        assertTrue(FatConfigManager.getInstance().isFangkeMode());
    }

    @Test
    public void phoneRegistrationGoesOnToTheProfileOnceTheAgreementIsChecked() throws Exception {
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        RegisterPhoneFragment page = page(register, RegisterPhoneFragment.class);
        View button = page.getView().findViewById(R.id.btn_register_phone);
        type(page, R.id.register_phone, "13955500801");
        // no answer from the server: the message shows and the progress dialog closes
        String server = SdkManager.SERVER_URL;
        // Port 1 gets no answer, so the code request fails with app_login_error_4 and its progress
        // dialog must close.
        SdkManager.SERVER_URL = "http://127.0.0.1:1/CloudService/mobile/service";
        page.getView().findViewById(R.id.tv_verification_code).performClick();
        waitFor(() -> toast(R.string.app_login_error_4).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // The real server URL is restored before the next request.
        SdkManager.SERVER_URL = server;
        page.getView().findViewById(R.id.tv_verification_code).performClick();
        waitFor(() -> toast(R.string.app_login_register_verfication_success).equals(ShadowToast.getTextOfLatestToast()));
        type(page, R.id.register_verification_code, TestServer.lastCode("+8613955500801"));
        type(page, R.id.register_password, "abc123");
        // the phone typed last enables the button as well
        type(page, R.id.register_phone, "");
        // An empty phone field disables the button; filling it again enables it, so the phone
        // field counts toward enabling as well.
        assertFalse(button.isEnabled());
        type(page, R.id.register_phone, "13955500801");
        assertTrue(button.isEnabled());
        button.performClick();
        // With the agreement unchecked, the click shows app_login_error_7 at once and sends
        // nothing.
        assertEquals(toast(R.string.app_login_error_7), ShadowToast.getTextOfLatestToast());

        ((CheckBox) page.getView().findViewById(R.id.check)).setChecked(true);
        // a wrong code: the server refuses, and the next launch goes to the login route
        type(page, R.id.register_verification_code, "000000".equals(TestServer.lastCode("+8613955500801")) ? "111111" : "000000");
        button.performClick();
        waitFor(() -> toast(R.string.app_login_error_9).equals(ShadowToast.getTextOfLatestToast()));
        // With is_first false and no remembered login, the next launch routes to
        // WelcomeLoginActivity.
        SPUtil.saveBoolean(app, "is_first", false);
        Activity splash = Robolectric.buildActivity(StartUpActivity.class).setup().get();
        finishSplash(splash);
        assertEquals(WelcomeLoginActivity.class.getName(), next(splash));

        type(page, R.id.register_verification_code, TestServer.lastCode("+8613955500801"));
        button.performClick();
        waitFor(() -> register.isFinishing());
        Intent profile = shadowOf(register).getNextStartedActivity();
        assertEquals(PersonCenterActivity.class.getName(), profile.getComponent().getClassName());
        // The profile screen is opened with is_register_skip set to true, and the new user is
        // logged in.
        assertTrue(profile.getBooleanExtra("is_register_skip", false));
        assertEquals("+8613955500801", FatConfigManager.getInstance().getCurLoginUser().getUserName());
        // a screen left while its resend countdown runs: the countdown ends with it
        ActivityController<RegisterActivity> left = Robolectric.buildActivity(RegisterActivity.class).setup();
        RegisterPhoneFragment other = page(left.get(), RegisterPhoneFragment.class);
        type(other, R.id.register_phone, "13955500802");
        // Clears earlier toasts, so waitFor cannot match the success toast from the first
        // registration.
        ShadowToast.reset();
        other.getView().findViewById(R.id.tv_verification_code).performClick();
        waitFor(() -> toast(R.string.app_login_register_verfication_success).equals(ShadowToast.getTextOfLatestToast()));
        left.pause().stop().destroy();
        // Runs the looper past the countdown after the screen is destroyed. No assertion follows,
        // so the test only checks that running the leftover ticks throws nothing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
    }

    @Test
    public void emailRegistrationSendsItsMailOnceAndTellsWhenItWasSent() throws Exception {
        // The sREGISTER_EMAIL extra opens the pager on item 1, the email page.
        Intent intent = new Intent(app, RegisterActivity.class).putExtra(RegisterActivity.sREGISTER_EMAIL, true);
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class, intent).setup().get();
        assertEquals(1, ((ViewPager) register.findViewById(R.id.view_pager)).getCurrentItem());
        RegisterEmailFragment page = page(register, RegisterEmailFragment.class);
        type(page, R.id.register_email, "account.new@example.com");
        type(page, R.id.register_password, "abc123");
        ((CheckBox) page.getView().findViewById(R.id.check)).setChecked(true);
        page.getView().findViewById(R.id.btn_register_email).performClick();
        // The first registration ends in a dialog with a right button; pressing it finishes the
        // screen.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_right) != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_right).performClick();
        assertTrue(register.isFinishing());

        register = Robolectric.buildActivity(RegisterActivity.class, intent).setup().get();
        page = page(register, RegisterEmailFragment.class);
        type(page, R.id.register_email, "account.new@example.com");
        type(page, R.id.register_password, "abc123");
        ((CheckBox) page.getView().findViewById(R.id.check)).setChecked(true);
        page.getView().findViewById(R.id.btn_register_email).performClick();
        // Registering the same address again shows the already-sent toast instead of the dialog.
        waitFor(() -> toast(R.string.register_email_verficated_sended).equals(ShadowToast.getTextOfLatestToast()));
    }
}
