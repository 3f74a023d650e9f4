/*
 * Drives the two preference screens, PreferencesActivity and PreferencesParentalControlActivity,
 * through taps on their list rows and answers typed into password dialogs. Results are read from
 * three places: the "auth" entry of the "account" shared preferences, the Settings singleton and
 * each rated channel's watchable flag from FilmOnTV. The parental-control test needs the channel
 * list, so it starts MainActivity first. It also reopens the control screen through the password
 * check to show that the password is kept.
 */
package com.nornenix.kmp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.nornenix.kmp.FilmOnTV;
import com.nornenix.kmp.KmpTestBase;
import com.nornenix.kmp.R;
import com.nornenix.kmp.ScreenHelper;
import com.nornenix.kmp.Settings;
import com.nornenix.kmp.activity.helper.AccountHelper;
import com.nornenix.kmp.model.AuthSetting;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class PreferencesTest extends KmpTestBase
{
    @Test
    public void clearUserDataEmptiesTheStoredLoginAndAutoLoginMirrorsAndSavesIt()
    {
        // A login with stay-logged off is stored and saved before the screen opens, so the
        // checkbox must start unchecked.
        AccountHelper.setAuthSetting("viewer@kmp.example", "secret", false);
        AccountHelper.saveAuth(FilmOnTV.getInstance());
        PreferencesActivity preferences = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
        CheckBoxPreference autoLogin = (CheckBoxPreference) preferences.findPreference("userAutoLogin");
        assertFalse(autoLogin.isChecked());
        // a phone's screen offers no channels-list-only option
        assertNull(preferences.findPreference("appOnlyChannelList"));

        click(preferences, "userAutoLogin");
        assertTrue(autoLogin.isChecked());
        // Each toggle is written to storage, where the saved text holds a staylogged element.
        assertTrue(waitFor(() -> storedAuth().contains("<staylogged>true</staylogged>")));

        click(preferences, "userAutoLogin");
        assertTrue(waitFor(() -> storedAuth().contains("<staylogged>false</staylogged>")));

        click(preferences, "clearUserData");
        // The positive button confirms clearing the user data.
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertTrue(autoLogin.isChecked());
        // Clearing empties the login and password but leaves auto login on and saved as true.
        assertTrue(waitFor(() -> storedAuth().contains("<login></login><password></password><staylogged>true</staylogged>")));
        AuthSetting auth = AccountHelper.getAuthSetting(preferences);
        // The auth setting read back agrees with the stored text.
        assertEquals("login: '' password: '' stayLogged: 'true'", auth.toString());
    }

    @Test
    @Config(qualifiers = "large")
    public void channelsListOnlyShowsOnLargeScreensAndTurnsTheSideBySidePlayerOff()
    {
        PreferencesActivity preferences = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
        // Needs the "large" qualifier; the channels-list-only option exists only on such screens.
        assertTrue(ScreenHelper.isBig());
        click(preferences, "appOnlyChannelList");
        assertTrue(((CheckBoxPreference) preferences.findPreference("appOnlyChannelList")).isChecked());
        // Turning the option on makes the app stop treating the screen as big.
        assertFalse(ScreenHelper.isBig());
        click(preferences, "appTvguide24format");
        // The 24-hour TV guide toggle is written straight into the application settings.
        assertTrue(Settings.getInstance().getApplication().isTvguide24format());

        // the player now takes the whole screen instead of sitting beside the list
        MainActivity main = startMain();
        main.playChannel(5);
        assertEquals(3, main.getVideoHelper().getState());
    }

    @Test
    public void parentalControlAsksForAPasswordFiltersChannelsAndTurnsOff()
    {
        // Loads the channels that watchable reads from FilmOnTV.
        startMain();
        PreferencesActivity preferences = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
        click(preferences, "appParentalControl");
        Intent intent = Shadows.shadowOf(preferences).getNextStartedActivity();
        // The control screen is opened by this action, and the test builds it from the captured
        // intent.
        assertEquals("com.nornenix.kmp.action.PREFERENCE_PARENTAL_CONTROL", intent.getAction());
        PreferencesParentalControlActivity control = Robolectric.buildActivity(PreferencesParentalControlActivity.class, intent).setup().get();
        // Until parental control is enabled, its filter settings are disabled.
        assertFalse(control.findPreference("pcContentFilter").isEnabled());
        assertFalse(control.findPreference("pcDontAllowCategory").isEnabled());

        // an empty password is refused
        click(control, "pcEnableDisable");
        enterPassword("");
        assertEquals(control.getString(R.string.parental_control_password_empty), ShadowToast.getTextOfLatestToast());
        // After an empty password the control stays off.
        assertFalse(Settings.getInstance().getParentalControl().isEnabled());

        click(control, "pcEnableDisable");
        // A non-empty password turns control on and enables the filters.
        enterPassword("1234");
        assertTrue(control.findPreference("pcContentFilter").isEnabled());
        assertTrue(control.findPreference("pcFilterViolence").isEnabled());
        // The switch row's title changes to the disable text once control is on.
        assertEquals(control.getString(R.string.parental_control_disable), control.findPreference("pcEnableDisable").getTitle());
        // children's level: only "Cartoon Time" (rated 1) of the rated channels plays
        assertEquals("[7 false, 8 false, 10 false, 11 true, 12 false]", watchable());

        // 14 and older, no violence
        click(control, "pcContentFilter");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 4, 4);
        // Picks item 4 in the content filter's choice list.
        idle(40);
        assertEquals("[7 true, 8 true, 10 false, 11 true, 12 true]", watchable());
        click(control, "pcFilterViolence");
        // Turning the violence filter on makes channel 8 unwatchable again while 7, 11 and 12 stay
        // allowed.
        assertEquals("[7 true, 8 false, 10 false, 11 true, 12 true]", watchable());
        control.finish();

        // opening it again asks for the password; a wrong one is refused
        click(preferences, "appParentalControl");
        // A wrong password shows the toast and opens nothing.
        enterPassword("4321");
        assertEquals(preferences.getString(R.string.parental_control_password_wrong), ShadowToast.getTextOfLatestToast());
        assertNull(Shadows.shadowOf(preferences).getNextStartedActivity());
        click(preferences, "appParentalControl");
        // The right password opens the control screen, and the filters are still enabled there.
        enterPassword("1234");
        intent = Shadows.shadowOf(preferences).getNextStartedActivity();
        control = Robolectric.buildActivity(PreferencesParentalControlActivity.class, intent).setup().get();
        assertTrue(control.findPreference("pcContentFilter").isEnabled());

        // disabling turns it all off
        click(control, "pcEnableDisable");
        assertFalse(control.findPreference("pcContentFilter").isEnabled());
        assertFalse(control.findPreference("pcDontAllowCategory").isEnabled());
        assertFalse(Settings.getInstance().getParentalControl().isEnabled());
        // With control off every rated channel is watchable.
        assertEquals("[7 true, 8 true, 10 true, 11 true, 12 true]", watchable());
    }

    /** Whether each rated channel of the service may be watched. */
    private static String watchable()
    {
        String result = "";
        // The fixed ids of the rated channels; FilmOnTV must hold each of them or getChannel has
        // nothing to return.
        for (int id : new int[] {7, 8, 10, 11, 12})
        {
            result += (result.isEmpty() ? "" : ", ") + id + " " + FilmOnTV.getChannel(id).isWatchable();
        }
        return "[" + result + "]";
    }

    private static String storedAuth()
    {
        // Falls back to "" when nothing is stored, so the contains checks just read false.
        return FilmOnTV.getInstance().getSharedPreferences("account", Context.MODE_PRIVATE).getString("auth", "");
    }

    /** Taps the preference's row in the screen's list. */
    private static void click(PreferenceActivity activity, String key)
    {
        ListView list = activity.getListView();
        ListAdapter adapter = list.getAdapter();
        // Rows are matched by preference key, not by title.
        for (int i = 0; i < adapter.getCount(); i++)
        {
            if (key.equals(((Preference) adapter.getItem(i)).getKey()))
            {
                // The row view is built fresh for the click, with no view to reuse.
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
                idle(40);
                return;
            }
        }
        // A key with no row on the screen fails the test.
        throw new AssertionError("no preference " + key);
    }

    private static void enterPassword(String password)
    {
        // The password dialog is taken to be the latest dialog shown.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.parent_control_password_text)).setText(password);
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
    }
}
