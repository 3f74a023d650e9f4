/*
 * Walks the account flows through real activities. MainActivity's action bar starts LoginActivity,
 * which in turn starts RegisterActivity, RemindActivity or LocationActivity, and returnTo hands
 * each child's result back as Android would. Robolectric records started activities instead of
 * launching them, so each test takes the recorded intent, builds the child from it and fills its
 * widgets directly. Success is judged through API.getInstance(), the action titles and the channel
 * adapter, which each reload replaces. restart simulates a new process.
 */
package com.nornenix.kmp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.Session;
import com.nornenix.kmp.KmpTestBase;
import com.nornenix.kmp.R;
import com.nornenix.kmp.activity.helper.AccountHelper;
import com.nornenix.kmp.adapter.ChannelsAdapter;
import com.nornenix.kmp.api.API;
import com.nornenix.kmp.api.APILinks;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import tvservice.TvService;

/**
 * The account screens walked as a user walks them: action bar, login form, register, reminder, location, Facebook,
 * logout and the subscribe redirect, against the TV service stand-in.
 */
public class AccountTest extends KmpTestBase
{
    @Before
    @After
    public void forgetAccount() throws Exception
    {
        // the stored login is cached in a static field, which outlives the test's preferences
        Field auth = AccountHelper.class.getDeclaredField("mAuthSetting");
        auth.setAccessible(true);
        // A static field, so the value is set with a null instance.
        auth.set(null, null);
        Session.setAccessTokenForTest(null);
        // Closing also clears the stored token. Dropping the active session means a later Facebook
        // click finds none.
        if (Session.getActiveSession() != null)
        {
            Session.getActiveSession().closeAndClearTokenInformation();
            Session.setActiveSession(null);
        }
    }

    @Test
    public void loginKeepsTheButtonOffUntilFilledRefusesAWrongPasswordAndReloadsLoggedIn()
    {
        MainActivity main = startMain();
        assertTrue(actions(main).contains("Log in"));
        assertFalse(actions(main).contains("Log out"));

        // startAction only records the start. The request code shows it is the login request whose
        // result main expects.
        main.getActionBarHelper().startAction(main.mLoginAction);
        ShadowActivity.IntentForResult request = Shadows.shadowOf(main).getNextStartedActivityForResult();
        assertEquals(MainActivity.ACTIVITY_REQUEST_LOGIN, request.requestCode);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, request.intent).setup().get();
        View button = login.findViewById(R.id.loginform_login_button);
        assertFalse(button.isEnabled());
        // An email alone keeps the button off and marks the password field with an error. The
        // reverse case below marks the email field. Only both filled enable the button.
        type(login, R.id.loginform_email_text, "viewer@kmp.example");
        assertFalse(button.isEnabled());
        assertEquals("Enter your password", ((EditText) login.findViewById(R.id.loginform_password_text)).getError().toString());
        type(login, R.id.loginform_email_text, "");
        type(login, R.id.loginform_password_text, "wrong");
        assertFalse(button.isEnabled());
        assertEquals("Enter your email", ((EditText) login.findViewById(R.id.loginform_email_text)).getError().toString());
        type(login, R.id.loginform_email_text, "viewer@kmp.example");
        assertTrue(button.isEnabled());

        button.performClick();
        assertEquals("Login failed: The email or password is wrong.", waitForDialog());
        // A refused login keeps the form open for another try.
        assertFalse(login.isFinishing());

        // Dismissed so that waitForDialog, which needs a dialog that is showing, cannot pick up
        // this one later.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        // Taken before the good login. A reload installs a new adapter, so once the adapter
        // differs from this one the reload is done.
        ChannelsAdapter guestList = main.getChannelHelper().getAdapter();
        type(login, R.id.loginform_password_text, "secret");
        button.performClick();
        returnTo(main, request, login);
        assertTrue(waitFor(() -> main.getChannelHelper().getAdapter() != guestList));
        assertEquals("viewer@kmp.example", API.getInstance().getUser().getEmail());
        assertTrue(actions(main).contains("Log out"));
        assertFalse(actions(main).contains("Log in"));
    }

    @Test
    public void stayLoggedLogsInAtTheNextStartOnlyWhenCheckedAndTheFormShowsNoPassword() throws Exception
    {
        MainActivity first = startMain();
        ShadowActivity.IntentForResult request = openLogin(first);
        returnTo(first, request, login(request, "viewer@kmp.example", "secret", false));
        waitForTasks(first.getAsyncTaskManager());

        // restart wipes the cached login and starts a new service, so only what the app stored for
        // the next start survives.
        MainActivity main = restart();
        // With the box unchecked, the email is remembered (as the form shows below) but no login
        // happens and no password is filled in.
        assertFalse(API.getInstance().isLoggedIn());

        request = openLogin(main);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, request.intent).setup().get();
        assertEquals("viewer@kmp.example", ((EditText) login.findViewById(R.id.loginform_email_text)).getText().toString());
        assertEquals("", ((EditText) login.findViewById(R.id.loginform_password_text)).getText().toString());
        // Finished without a result and never returned to main.
        login.finish();

        request = openLogin(main);
        returnTo(main, request, login(request, "viewer@kmp.example", "secret", true));
        waitForTasks(main.getAsyncTaskManager());

        main = restart();
        assertTrue(API.getInstance().isLoggedIn());
        assertEquals("viewer@kmp.example", API.getInstance().getUser().getEmail());
    }

    @Test
    public void registerRefusesTakenBadOrMismatchedDetailsThenLogsTheNewUserIn()
    {
        MainActivity main = startMain();
        ShadowActivity.IntentForResult request = openLogin(main);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, request.intent).setup().get();
        // The first button in the login screen's own action bar.
        View registerAction = ((android.view.ViewGroup) login.findViewById(R.id.widget_actionbar_actions)).getChildAt(0);
        assertEquals("Register", registerAction.getContentDescription());
        registerAction.performClick();
        // Takes the action's recorded start off the queue, so the next call returns the register
        // button's own request.
        assertEquals(RegisterActivity.class.getName(), Shadows.shadowOf(login).getNextStartedActivityForResult().intent.getComponent().getClassName());
        login.findViewById(R.id.loginform_register_button).performClick();
        ShadowActivity.IntentForResult registerRequest = Shadows.shadowOf(login).getNextStartedActivityForResult();
        assertEquals(LoginActivity.ACTIVITY_REQUEST_REGISTER, registerRequest.requestCode);
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class, registerRequest.intent).setup().get();

        fillRegister(register, "viewer@kmp.example", "pw", "pw");
        // The service already knows this email, and its refusal appears as a dialog.
        assertEquals("Registration failed: This email is already registered", waitForDialog());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        // These two cases are caught on the form itself: the field errors appear and the activity
        // stays open.
        fillRegister(register, "not-an-email", "pw", "pw");
        assertEquals("The email is not valid", ((EditText) register.findViewById(R.id.register_email_text)).getError().toString());
        fillRegister(register, "new@kmp.example", "pw", "other");
        assertEquals("The passwords do not match", ((EditText) register.findViewById(R.id.register_password_repeat_text)).getError().toString());
        assertFalse(register.isFinishing());

        fillRegister(register, "new@kmp.example", "pw", "pw");
        returnTo(login, registerRequest, register);
        // Registration logs the new user in before the login screen gets its result.
        assertEquals("new@kmp.example", API.getInstance().getUser().getEmail());
        ChannelsAdapter guestList = main.getChannelHelper().getAdapter();
        // After a registration the login screen asks for a location before it finishes;
        // pickCountry asserts that request.
        pickCountry(login, "France");
        returnTo(main, request, login);
        assertTrue(waitFor(() -> main.getChannelHelper().getAdapter() != guestList));
        assertEquals("new@kmp.example", API.getInstance().getUser().getEmail());
        assertTrue(API.getInstance().getUser().isLocated());
        assertEquals("France", API.getInstance().getUser().getCountry());
        assertTrue(actions(main).contains("Log out"));
    }

    @Test
    public void passwordReminderShowsTheServicesAnswerOrTheError()
    {
        MainActivity main = startMain();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, openLogin(main).intent).setup().get();
        login.findViewById(R.id.loginform_remind_button).performClick();
        Intent intent = Shadows.shadowOf(login).getNextStartedActivity();
        RemindActivity remind = Robolectric.buildActivity(RemindActivity.class, intent).setup().get();
        TextView result = remind.findViewById(R.id.remind_result);

        // An empty email is refused on the form without a request.
        remind.findViewById(R.id.remind_button).performClick();
        assertEquals("Enter your email", ((EditText) remind.findViewById(R.id.remind_email_text)).getError().toString());
        type(remind, R.id.remind_email_text, "nobody@kmp.example");
        remind.findViewById(R.id.remind_button).performClick();
        // The answer comes from the service and is written into the result view.
        assertTrue(waitFor(() -> result.getText().length() > 0));
        assertEquals("No account with this email", result.getText().toString());
        type(remind, R.id.remind_email_text, "viewer@kmp.example");
        remind.findViewById(R.id.remind_button).performClick();
        assertTrue(waitFor(() -> result.getText().length() > 0));
        assertEquals("A password reminder has been sent to viewer@kmp.example", result.getText().toString());
    }

    @Test
    public void facebookLoginUsesTheSessionTokenAndFailsWithoutOne()
    {
        MainActivity main = startMain();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, openLogin(main).intent).setup().get();
        assertTrue(login.findViewById(R.id.loginform_login_facebook_button_holder).isShown());
        // The shared setting is switched off only for the second form and set back to true before
        // the Facebook button is clicked.
        API.getInstance().getSetting().setFacebookLoginEnabled(false);
        LoginActivity withoutFacebook = Robolectric.buildActivity(LoginActivity.class, openLogin(main).intent).setup().get();
        assertFalse(withoutFacebook.findViewById(R.id.loginform_login_facebook_button_holder).isShown());
        API.getInstance().getSetting().setFacebookLoginEnabled(true);

        login.findViewById(R.id.loginform_login_facebook_button).performClick();
        // With no session token the login fails with a toast and the user stays a guest.
        assertTrue(waitFor(() -> "Facebook login failed".equals(String.valueOf(ShadowToast.getTextOfLatestToast()))));
        assertFalse(API.getInstance().isLoggedIn());

        Session.setAccessTokenForTest("fb-token-1");
        login.findViewById(R.id.loginform_login_facebook_button).performClick();
        // A successful Facebook login shows up as the login screen starting LocationActivity for a
        // result.
        assertTrue(waitFor(() -> Shadows.shadowOf(login).peekNextStartedActivityForResult() != null));
        assertTrue(API.getInstance().getUser().getEmail().endsWith("@facebook.example"));
        assertEquals(LocationActivity.class.getName(),
                Shadows.shadowOf(login).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void logoutStopsPlaybackLogsOutAndReloadsAsGuest() throws Exception
    {
        // Marks the account as a subscriber on the service before the login, so isSubscriber turns
        // true after it.
        mService.setSubscriber("viewer@kmp.example", true);
        MainActivity main = startMain();
        ShadowActivity.IntentForResult request = openLogin(main);
        returnTo(main, request, login(request, "viewer@kmp.example", "secret", false));
        // Also waits for the post-login tasks, so playback starts on the reloaded list.
        assertTrue(waitFor(() -> API.getInstance().isSubscriber() && !main.getAsyncTaskManager().isWorking()));
        main.playChannel(3);
        assertTrue(waitFor(() -> main.getVideoHelper().isPlaying()));
        ChannelsAdapter userList = main.getChannelHelper().getAdapter();

        // Logout must stop the player, forget the user and the subscriber state, and reload the
        // list as a guest.
        main.getActionBarHelper().startAction(main.mLogoutAction);
        assertTrue(waitFor(() -> main.getChannelHelper().getAdapter() != userList));
        assertFalse(main.getVideoHelper().isPlaying());
        assertNull(API.getInstance().getUser());
        assertFalse(API.getInstance().isSubscriber());
        assertTrue(actions(main).contains("Log in"));
        assertFalse(actions(main).contains("Log out"));
    }

    @Test
    public void aGuestCheckingOutLogsInFirstAndIsSentBackToSubscriptions()
    {
        MainActivity main = startMain();
        main.getActionBarHelper().startAction(main.mSubscriptionsAction);
        ShadowActivity.IntentForResult request = Shadows.shadowOf(main).getNextStartedActivityForResult();
        SubscriptionsActivity subscriptions = Robolectric.buildActivity(SubscriptionsActivity.class, request.intent).setup().get();
        assertTrue(waitFor(() -> subscriptions.getSubscriptionsHelper().isLoaded()));
        ListView list = subscriptions.findViewById(R.id.subscriptions_list);
        // Picks the first offer. Without a login, checkout shows the prompt instead of going on.
        Shadows.shadowOf(list).performItemClick(0);
        subscriptions.findViewById(R.id.subscriptions_checkout_button).performClick();
        assertEquals("Log in: Please log in before you check out.", waitForDialog());
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        // The positive button finishes subscriptions with a result that makes main open the login,
        // as the next lines check.
        returnTo(main, request, subscriptions);

        request = Shadows.shadowOf(main).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), request.intent.getComponent().getClassName());
        // This extra tells the login screen that it comes before a subscription.
        assertTrue(request.intent.getBooleanExtra("beforeSubscription", false));
        // Clears everything queued so far, so the peek below sees only what main starts after the
        // login returns.
        Shadows.shadowOf(main).clearNextStartedActivities();
        returnTo(main, request, login(request, "viewer@kmp.example", "secret", false));
        // After that login, main opens SubscriptionsActivity again with a plain start rather than
        // one for a result.
        assertTrue(waitFor(() -> Shadows.shadowOf(main).peekNextStartedActivity() != null));
        assertEquals(SubscriptionsActivity.class.getName(), Shadows.shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(API.getInstance().isLoggedIn());

        // the redirect is done: the reload after a logout stays on the main screen
        ChannelsAdapter userList = main.getChannelHelper().getAdapter();
        main.getActionBarHelper().startAction(main.mLogoutAction);
        assertTrue(waitFor(() -> main.getChannelHelper().getAdapter() != userList));
        assertNull(Shadows.shadowOf(main).getNextStartedActivity());
    }

    // the action titles the bar shows, as buttons or in its menu
    private static List<String> actions(MainActivity main)
    {
        // Button titles come from content descriptions, and menu titles from the dialog that
        // showMenu opens.
        List<String> titles = new ArrayList<String>();
        android.view.ViewGroup buttons = main.findViewById(R.id.widget_actionbar_actions);
        for (int i = 0; i < buttons.getChildCount(); i++)
        {
            titles.add(String.valueOf(buttons.getChildAt(i).getContentDescription()));
        }
        main.getActionBarHelper().showMenu();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        for (CharSequence item : Shadows.shadowOf(menu).getItems())
        {
            titles.add(item.toString());
        }
        // The menu is an AlertDialog, so it is dismissed; if it stayed showing, waitForDialog
        // could return it.
        menu.dismiss();
        return titles;
    }

    private static ShadowActivity.IntentForResult openLogin(MainActivity main)
    {
        main.getActionBarHelper().startAction(main.mLoginAction);
        // Takes the recorded login start; callers build LoginActivity from its intent.
        return Shadows.shadowOf(main).getNextStartedActivityForResult();
    }

    // fills the login form of the request and taps Log in; returns the form once its task is done
    private static LoginActivity login(ShadowActivity.IntentForResult request, String email, String password, boolean stayLogged)
    {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, request.intent).setup().get();
        type(login, R.id.loginform_email_text, email);
        type(login, R.id.loginform_password_text, password);
        android.widget.CheckBox stay = login.findViewById(R.id.loginform_staylogged_checkbox);
        stay.setChecked(stayLogged);
        login.findViewById(R.id.loginform_login_button).performClick();
        // Waits for either outcome but asserts neither: the form finishing, or a further child
        // such as LocationActivity. A refused login spends the full wait here, and returnTo later
        // fails if the form never finishes.
        waitFor(() -> login.isFinishing() || Shadows.shadowOf(login).peekNextStartedActivityForResult() != null);
        return login;
    }

    private static void pickCountry(LoginActivity login, String country)
    {
        ShadowActivity.IntentForResult request = Shadows.shadowOf(login).getNextStartedActivityForResult();
        assertEquals(LoginActivity.ACTIVITY_REQUEST_LOCATION, request.requestCode);
        LocationActivity location = Robolectric.buildActivity(LocationActivity.class, request.intent).setup().get();
        ListView list = location.findViewById(R.id.location_list);
        assertTrue(waitFor(() -> list.getAdapter() != null));
        // Clicks every item equal to the name. If none matches, nothing is picked and returnTo
        // fails after its wait.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
        {
            if (country.equals(list.getAdapter().getItem(i)))
            {
                Shadows.shadowOf(list).performItemClick(i);
            }
        }
        returnTo(login, request, location);
    }

    private static void fillRegister(RegisterActivity register, String email, String password, String repeat)
    {
        type(register, R.id.register_email_text, email);
        type(register, R.id.register_password_text, password);
        type(register, R.id.register_password_repeat_text, repeat);
        // Typing alone validates nothing; the errors and the request come from this click.
        register.findViewById(R.id.register_button).performClick();
    }

    private static void type(Activity activity, int id, String text)
    {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    // "title: message" of the first alert dialog that is not a progress dialog
    private static String waitForDialog()
    {
        // ProgressDialog is an AlertDialog, so without the type check the spinner shown during a
        // request would be returned; isShowing skips dismissed dialogs. If nothing matches in
        // time, the latest dialog is read anyway.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog)
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return Shadows.shadowOf(dialog).getTitle() + ": " + Shadows.shadowOf(dialog).getMessage();
    }

    // the child finishes; its result goes to the parent as onActivityResult
    private static void returnTo(Activity parent, ShadowActivity.IntentForResult request, Activity child)
    {
        assertTrue(waitFor(child::isFinishing));
        // The original request intent is passed so the result matches the request code the parent
        // expects. The result intent may be null.
        Shadows.shadowOf(parent).receiveResult(request.intent, Shadows.shadowOf(child).getResultCode(), Shadows.shadowOf(child).getResultIntent());
        // Lets the parent's onActivityResult and whatever it posts run.
        idle(100);
    }

    // a new process: no cached login, a new service session, a new main screen
    private MainActivity restart() throws Exception
    {
        // An instance method because it replaces mService, so teardown then stops the new service.
        // The old service stops before the new one starts and the URL is pointed at it.
        forgetAccount();
        mService.stop();
        mService = TvService.start();
        APILinks.API_BASEURL_FILMON_KMP = mService.getBaseUrl();
        return startMain();
    }
}
