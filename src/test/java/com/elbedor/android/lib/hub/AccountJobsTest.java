package com.elbedor.android.lib.hub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.toolbox.RequestFuture;
import com.elbedor.android.lib.AppHost;
import com.elbedor.android.lib.ElbedorAppLaunchInit;
import com.elbedor.android.lib.R;
import com.elbedor.android.lib.common.helpers.StringHelper;
import com.elbedor.android.lib.hub.database.HubContract;
import com.elbedor.android.lib.hub.entities.HubUser;
import com.elbedor.android.lib.hub.requests.AuthRequestWithCredentials;
import com.elbedor.android.lib.hub.requests.DeleteUserRequest;
import com.elbedor.android.lib.hub.responses.EmptyHubResponse;
import com.elbedor.android.lib.hub.tasks.SignupTask;
import com.elbedor.android.lib.ui.activities.ChangeEmailActivity;
import com.elbedor.android.lib.ui.activities.ChangePasswordActivity;
import com.elbedor.android.lib.ui.activities.EditProfileActivity;
import com.elbedor.android.lib.ui.activities.ForgotPasswordActivity;
import com.elbedor.android.lib.ui.activities.AppLaunchActivity;
import com.elbedor.android.lib.ui.activities.LoginActivity;
import com.elbedor.android.lib.ui.activities.MapActivity;
import com.elbedor.android.lib.ui.activities.RegistrationActivity;
import com.elbedor.android.lib.ui.activities.SignUpEmailActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import com.google.gson.JsonObject;

import java.util.ArrayList;

import localserver.LocalServer;

/** The account jobs, each from the app's start through the drawer's screens, against the local stand-in hub. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    @BeforeClass
    public static void server() {
        AppHost.startServer();
    }

    @AfterClass
    public static void stop() {
        LocalServer.stop();
    }

    /** The app starts (launch init, onboarding if first) and shows the map with its drawer. */
    static MapActivity startApp() {
        AppHost.newProcess();
        ActivityController<AppLaunchActivity> launch = Robolectric.buildActivity(AppLaunchActivity.class).setup();
        assertTrue("launch init", AppHost.idleUntil(() -> ElbedorAppLaunchInit.init(null) != null, 60));
        if (!launch.get().isFinishing()) launch.get().launchMap();
        return next(launch.get(), MapActivity.class);
    }

    static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent[] next = new Intent[1];
        assertTrue(type.getSimpleName() + " started", AppHost.idleSyncingUntil(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null, 60));
        assertEquals(type.getName(), next[0].getComponent().getClassName());
        return Robolectric.buildActivity(type, next[0]).setup().get();
    }

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** Runs the action and waits for the toast the screen shows in the end. */
    static void assertToast(Activity a, int expected, Runnable action) {
        ShadowToast.reset();
        action.run();
        AppHost.idleSyncingUntil(() -> a.getString(expected).equals(ShadowToast.getTextOfLatestToast()), 60);
        assertEquals(a.getString(expected), ShadowToast.getTextOfLatestToast());
    }

    static HubUser self(Activity a) {
        return HubUser.getSelf(a.getContentResolver());
    }

    /** Signs up through SignupTask (as the sign-up screen does) and waits for the user's profile. */
    static void signUp(Activity a, String name, String email, String password) throws Exception {
        new SignupTask(a, name, new AuthRequestWithCredentials.EmailCredentials(email, StringHelper.sha1(password)), null, null)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        assertTrue("signed up", AppHost.idleSyncingUntil(() -> self(a) != null && email.equals(self(a).getEmail()), 60));
    }

    /** Opens the drawer's account menu (shown for a registered user). */
    static void openAccountMenu(MapActivity map) {
        View open = map.findViewById(R.id.drawer_open_account_menu);
        assertTrue("account menu button", AppHost.idleSyncingUntil(() -> open.getVisibility() == View.VISIBLE, 30));
        open.performClick();
        assertEquals(View.VISIBLE, map.findViewById(R.id.account_menu).getVisibility());
    }

    /** Waits for a question dialog (not a progress dialog) other than the one given. */
    static AlertDialog dialogAfter(AlertDialog previous) {
        AlertDialog[] d = new AlertDialog[1];
        assertTrue("dialog", AppHost.idleSyncingUntil(() -> (d[0] = ShadowAlertDialog.getLatestAlertDialog()) != null && d[0] != previous
                && !(d[0] instanceof ProgressDialog) && d[0].isShowing(), 60));
        return d[0];
    }

    @Test
    public void signUpWithEmail() {
        MapActivity map = startApp();
        map.findViewById(R.id.drawer_register).performClick();
        RegistrationActivity registration = next(map, RegistrationActivity.class);
        registration.findViewById(R.id.btn_elbedor_signup).performClick();
        SignUpEmailActivity signUp = next(registration, SignUpEmailActivity.class);
        type(signUp, R.id.username, "Signer Up");
        type(signUp, R.id.email, "signup@test");
        type(signUp, R.id.password, "secret123");
        assertToast(signUp, R.string.email_requirements_hint, () -> signUp.findViewById(R.id.btn_signup).performClick());

        type(signUp, R.id.email, "signup@test.example");
        long anonymous = ElbedorHub.getInstance(signUp).peekUserId();
        assertToast(signUp, R.string.signup_success, () -> signUp.findViewById(R.id.btn_signup).performClick());
        next(signUp, MapActivity.class);
        assertEquals("the anonymous user was signed up", anonymous, ElbedorHub.getInstance(signUp).peekUserId());
        HubUser user = self(signUp);
        assertEquals("signup@test.example", user.getEmail());
        assertEquals("Signer Up", user.getName());
        assertEquals(HubUser.AuthenticationStatus.REGISTERED_AUTHENTICATION_PENDING, user.getAuthenticationStatus());
        assertNotNull("verification mail", LocalServer.get().getHub().lastMailCode("signup@test.example"));
    }

    @Test
    public void logInWithEmail() {
        MapActivity map = startApp();
        map.findViewById(R.id.drawer_register).performClick();
        RegistrationActivity registration = next(map, RegistrationActivity.class);
        registration.findViewById(R.id.btn_login).performClick();
        LoginActivity login = next(registration, LoginActivity.class);
        type(login, R.id.email, "demo@elbedor.example");
        type(login, R.id.password, "wrong-password");
        assertToast(login, R.string.email_login_failed, () -> login.findViewById(R.id.btn_login).performClick());

        type(login, R.id.password, "demo1234");
        assertToast(login, R.string.login_success, () -> login.findViewById(R.id.btn_login).performClick());
        next(login, MapActivity.class);
        HubUser user = self(login);
        assertEquals("demo@elbedor.example", user.getEmail());
        assertEquals("Demo", user.getName());
        assertEquals(HubUser.AuthenticationStatus.REGISTERED_AUTHENTICATED, user.getAuthenticationStatus());
    }

    @Test
    public void logOut() throws Exception {
        MapActivity map = startApp();
        signUp(map, "Leaving User", "logout@test.example", "secret123");
        long user = ElbedorHub.getInstance(map).peekUserId();
        openAccountMenu(map);
        map.findViewById(R.id.drawer_btn_logout).performClick();
        AlertDialog confirm = dialogAfter(null);
        assertToast(map, R.string.logout_success, () -> confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick());
        assertNotEquals("a new anonymous user", user, ElbedorHub.getInstance(map).peekUserId());
        assertEquals(HubUser.AuthenticationStatus.ANONYMOUS, self(map).getAuthenticationStatus());
        // the drawer shows the new user once the profile sync that the logout requests has run
        assertTrue(AppHost.idleSyncingUntil(() -> map.findViewById(R.id.drawer_register).getVisibility() == View.VISIBLE, 30));
    }

    @Test
    public void deleteAccount() throws Exception {
        MapActivity map = startApp();
        signUp(map, "Deleted User", "delete@test.example", "secret123");
        openAccountMenu(map);
        map.findViewById(R.id.drawer_btn_edit_profile).performClick();
        EditProfileActivity edit = next(map, EditProfileActivity.class);
        edit.findViewById(R.id.delete_profile).performClick();
        AlertDialog first = dialogAfter(null);
        first.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AlertDialog sure = dialogAfter(first);
        assertToast(edit, R.string.delete_profile_success, () -> sure.getButton(DialogInterface.BUTTON_POSITIVE).performClick());
        next(edit, MapActivity.class);
        assertNull("deleted on the hub", LocalServer.get().getHub().account("delete@test.example"));
        assertEquals(HubUser.AuthenticationStatus.ANONYMOUS, self(edit).getAuthenticationStatus());
    }

    @Test
    public void forgotPasswordThenResetWithTheMailedCode() throws Exception {
        long user = LocalServer.get().getHub().addAccount("forgot@test.example", StringHelper.sha1("forgotten1"), "Forgetful");
        MapActivity map = startApp();
        map.findViewById(R.id.drawer_register).performClick();
        RegistrationActivity registration = next(map, RegistrationActivity.class);
        registration.findViewById(R.id.btn_login).performClick();
        LoginActivity login = next(registration, LoginActivity.class);
        login.findViewById(R.id.btn_forgot_password).performClick();
        ForgotPasswordActivity forgot = next(login, ForgotPasswordActivity.class);
        type(forgot, R.id.etEmail, "forgot@test.example");
        assertToast(forgot, R.string.forgot_password_success, () -> forgot.findViewById(R.id.btn_send).performClick());
        next(forgot, MapActivity.class);
        String code = LocalServer.get().getHub().lastMailCode("forgot@test.example");
        assertNotNull("reset code mailed", code);

        // the mail's link opens the app, which forwards to the reset screen
        Uri link = Uri.parse("http://" + map.getString(R.string.gradle_elbedor_hub_host) + "/api/2/auth/password/reset?code=" + code);
        AppLaunchActivity launch = Robolectric.buildActivity(AppLaunchActivity.class, new Intent(Intent.ACTION_VIEW, link)).setup().get();
        ChangePasswordActivity reset = next(next(launch, MapActivity.class), ChangePasswordActivity.class);
        assertEquals(ChangePasswordActivity.Action.ACTION_RESET_PASSWORD, reset.getAction());
        type(reset, R.id.new_password, "remembered1");
        type(reset, R.id.new_password_repeat, "remembered1");
        assertToast(reset, R.string.login_success, () -> shadowOf(reset).clickMenuItem(R.id.btn_submit));
        assertEquals("logged in as the user", user, ElbedorHub.getInstance(reset).peekUserId());
        assertEquals(StringHelper.sha1("remembered1"), LocalServer.get().getHub().account("forgot@test.example").get("password").getAsString());
    }

    @Test
    public void changePassword() throws Exception {
        MapActivity map = startApp();
        signUp(map, "Password Changer", "change@test.example", "secret123");
        openAccountMenu(map);
        map.findViewById(R.id.drawer_btn_change_password).performClick();
        ChangePasswordActivity change = next(map, ChangePasswordActivity.class);
        type(change, R.id.old_password, "not-my-password");
        type(change, R.id.new_password, "newsecret1");
        type(change, R.id.new_password_repeat, "newsecret1");
        assertToast(change, R.string.password_change_failed_wrong_password, () -> shadowOf(change).clickMenuItem(R.id.btn_submit));
        type(change, R.id.old_password, "secret123");
        assertToast(change, R.string.password_change_success, () -> shadowOf(change).clickMenuItem(R.id.btn_submit));
        next(change, MapActivity.class);
        assertEquals(StringHelper.sha1("newsecret1"), LocalServer.get().getHub().account("change@test.example").get("password").getAsString());
    }

    @Test
    public void resendVerificationEmail() throws Exception {
        MapActivity map = startApp();
        signUp(map, "Unverified", "verify@test.example", "secret123");
        String first = LocalServer.get().getHub().lastMailCode("verify@test.example");
        View verify = map.findViewById(R.id.drawer_btn_verify_email);
        assertTrue("pending verification shown", AppHost.idleUntil(() -> verify.getVisibility() == View.VISIBLE, 10));
        assertToast(map, R.string.resend_verification_success, verify::performClick);
        assertEquals(2, LocalServer.get().getHub().mails("verify@test.example").size());
        assertNotEquals(first, LocalServer.get().getHub().lastMailCode("verify@test.example"));
    }

    @Test
    public void editProfile() throws Exception {
        MapActivity map = startApp();
        signUp(map, "Old Name", "profile@test.example", "secret123");
        openAccountMenu(map);
        map.findViewById(R.id.drawer_btn_edit_profile).performClick();
        EditProfileActivity edit = next(map, EditProfileActivity.class);
        assertEquals("Old Name", ((EditText) edit.findViewById(R.id.name)).getText().toString());
        type(edit, R.id.name, "New Name");
        type(edit, R.id.about_me, "Walks a lot");
        edit.findViewById(R.id.gender_female).performClick();
        assertToast(edit, R.string.profile_saved, () -> shadowOf(edit).clickMenuItem(R.id.btn_save));
        assertTrue(edit.isFinishing());
        assertEquals("New Name", self(edit).getName());
        assertNotNull("the change goes up", AppHost.runUploadSyncOnChange(HubContract.getContentAuthority()));
        JsonObject onHub = LocalServer.get().getHub().account("profile@test.example");
        assertEquals("New Name", onHub.get("name").getAsString());
        assertEquals("Walks a lot", onHub.get("about").getAsString());
        assertTrue(AppHost.idleUntil(() -> "New Name".equals(((TextView) map.findViewById(R.id.drawer_user_name)).getText().toString()), 10));
    }

    @Test
    public void changeEmailScreenTellsHow() throws Exception {
        MapActivity map = startApp();
        signUp(map, "Mail Changer", "mail@test.example", "secret123");
        openAccountMenu(map);
        map.findViewById(R.id.drawer_btn_change_email).performClick();
        ChangeEmailActivity change = next(map, ChangeEmailActivity.class);
        ArrayList<View> found = new ArrayList<>();
        change.getWindow().getDecorView().findViewsWithText(found, change.getString(R.string.hub_change_email_text), View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, found.size());
    }

    @Test
    public void staleTokenIsRefreshedAndAUserDeletedElsewhereIsLoggedOut() throws Exception {
        MapActivity map = startApp();
        signUp(map, "Token Holder", "token@test.example", "secret123");
        ElbedorHub hub = ElbedorHub.getInstance(map);
        long user = hub.peekUserId();
        String token = hub.getHubUserInfo(true).accessToken;
        LocalServer.get().getHub().expireAccessTokens();
        hub.requestSync("stale_token");
        AppHost.runRequestedSync(HubContract.getContentAuthority());
        assertEquals("same user", user, hub.peekUserId());
        assertNotEquals("token refreshed", token, hub.getHubUserInfo(true).accessToken);

        // the account is deleted on another device: the refresh is refused, the app falls back to a new anonymous user
        RequestFuture<EmptyHubResponse> deleted = RequestFuture.newFuture();
        SyncJobsTest.call(hub, deleted, new DeleteUserRequest(deleted, deleted));
        hub.requestSync("deleted_elsewhere");
        AppHost.runRequestedSync(HubContract.getContentAuthority());
        assertTrue("new anonymous user", AppHost.idleSyncingUntil(() -> hub.peekUserId() != 0 && hub.peekUserId() != user, 30));
        assertEquals(HubUser.AuthenticationStatus.ANONYMOUS, self(map).getAuthenticationStatus());
        boolean told = false;
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) told |= "com.elbedor.android.unplanned_logout".equals(i.getAction());
        assertTrue("unplanned logout told", told);
    }
}
