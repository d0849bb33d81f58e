/*
 * Starts the app twice in one host. The first time DataManager holds nothing, so the splash hands
 * over to LoginActivity and is destroyed. The second time a user id and name are stored, so the
 * launcher goes to HomeActivity instead. The splash's texts are checked before any waiting, while
 * it is still on top.
 */
package com.pridavex.bumblebeemobile;

import android.app.Activity;
import android.widget.TextView;

import com.pridavex.bumblebeemobile.datamanager.DataManager;
import com.pridavex.bumblebeemobile.ui.activities.HomeActivity;
import com.pridavex.bumblebeemobile.ui.activities.LoginActivity;
import com.pridavex.bumblebeemobile.ui.activities.MainActivity;
import com.pridavex.host.AndroidHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The splash shows version and year, then opens sign-in without a stored user and home with one. */
@RunWith(RobolectricTestRunner.class)
public class SplashTest {

    @Test
    public void opensSignInWithoutStoredUserAndHomeWithOne() {
        AndroidHost host = new AndroidHost();
        Activity splash = host.launch();
        assertTrue(splash instanceof MainActivity);
        assertEquals("Version 1.5.1", ((TextView) splash.findViewById(R.id.text_version)).getText().toString());
        // The year comes from the calendar at run time, so the check does not go stale.
        assertEquals("© " + Calendar.getInstance().get(Calendar.YEAR) + " Pridavex",
                ((TextView) splash.findViewById(R.id.text_copyright)).getText().toString());
        assertTrue(host.waitFor(() -> host.top() instanceof LoginActivity, 20000));
        assertTrue(splash.isDestroyed());

        // the user as sign-in leaves it in DataManager; the app is started again
        DataManager.newInstance().storeUserId("7f1c");
        DataManager.newInstance().storeUserName("Ada Field");
        Activity again = host.launch();
        assertTrue(host.waitFor(() -> host.top() instanceof HomeActivity, 20000));
        assertTrue(again.isDestroyed());
        assertEquals("Welcome Ada Field", ((TextView) host.top().findViewById(R.id.user)).getText().toString());
        host.shutdown();
    }
}
