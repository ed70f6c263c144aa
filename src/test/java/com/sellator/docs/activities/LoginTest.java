/*
 * Drives the login form of the technical library screen. First it waits for the client list
 * fetched online and checks what was stored from it. Then it restarts the application offline, so
 * only that stored copy remains, and walks the form through each refusal before a valid login and
 * a logout. The LPApplication singleton and its static logged flag carry state from one step to
 * the next, so the steps must run in this order.
 */
package com.sellator.docs.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.sellator.docs.LPApplication;
import com.sellator.docs.R;
import com.sellator.docs.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /**
     * Reassigned after the simulated restart, so the helpers always act on the newest screen.
     */
    private MainActivity main;

    /**
     * Resets the alert shadow before each attempt, so that the latest dialog is the one this
     * attempt raised and not a leftover from the previous attempt.
     */
    private void connect(String name, String password) {
        ShadowAlertDialog.reset();
        ((EditText) main.findViewById(R.id.login_name_et)).setText(name);
        ((EditText) main.findViewById(R.id.login_password_et)).setText(password);
        main.findViewById(R.id.login_connect_button).performClick();
    }

    /**
     * The message argument is a string resource id. The alert's text must equal that string, and
     * the login flag must still be off.
     */
    private void assertRefused(int message) {
        assertEquals(main.getString(message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(LPApplication.logged);
    }

    @Test
    public void clientsArriveAndSurviveARestartThenLoginChecksNameAndPasswordAndLogoutEnds() throws Exception {
        main = MainActivityTest.openTechnotheque();
        // The served client list holds two clients.
        TestSupport.waitFor("the client list", () -> LPApplication.sharedLPApplication.getClients().length() == 2);
        String stored = RuntimeEnvironment.getApplication().getSharedPreferences("Clients", Context.MODE_PRIVATE).getString("clients", "");
        // The stored list must not contain the login name in readable form, even though the
        // offline login below succeeds from this stored copy.
        assertFalse(stored.contains("dupont"));

        // a restart of the app, offline: the stored list is all there is
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The network is cut before onCreate runs again, so the restart cannot fetch the list
        // anew.
        shadowOf(cm).setActiveNetworkInfo(null);
        // Calling onCreate again on the existing application stands for a restart; a fresh
        // activity is then built on top of it.
        LPApplication.sharedLPApplication.onCreate();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();

        main.findViewById(R.id.navbar_login_button).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.login_layout).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.login_is_not_logged_layout).getVisibility());

        // Each refusal has its own message, checked in turn: empty name, empty password,
        // unregistered name, then wrong password.
        connect("", "froid2015");
        assertRefused(R.string.alert_username_empty);
        connect("dupont", "");
        assertRefused(R.string.alert_password_empty);
        connect("inconnu", "froid2015");
        assertRefused(R.string.alert_username_not_registered);
        connect("dupont", "froid2016");
        assertRefused(R.string.error_unknown_password);

        connect("dupont", "froid2015");
        assertTrue(LPApplication.logged);
        // The successful login stores the client's record, whose code is "101".
        assertEquals("101", LPApplication.sharedLPApplication.data.getJSONObject("login").getString("ct"));
        assertEquals(View.VISIBLE, main.findViewById(R.id.login_is_logged_layout).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.login_is_not_logged_layout).getVisibility());
        assertEquals("Jean Dupont", ((TextView) main.findViewById(R.id.login_logout_text)).getText().toString());
        // The fuller client record arrives later from a background request and is stored under
        // logInfo. Waiting on its name field shows that it has arrived.
        TestSupport.waitFor("the client's record from user/infos", () -> LPApplication.sharedLPApplication.data.has("logInfo")
                && "Jean Dupont".equals(LPApplication.sharedLPApplication.data.getJSONObject("logInfo").optString("nom")));
        // That record is stored without a password field.
        assertFalse(LPApplication.sharedLPApplication.data.getJSONObject("logInfo").has("password"));

        // Logging out clears the flag and brings the not-logged layout back.
        main.findViewById(R.id.login_deconnect_button).performClick();
        assertFalse(LPApplication.logged);
        assertEquals(View.VISIBLE, main.findViewById(R.id.login_is_not_logged_layout).getVisibility());
    }
}
