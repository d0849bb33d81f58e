/*
 * Walks the login page from offline to a signed-in home page against a local VendorCloudServer
 * stub that knows one client and one user. A system property points the app's HTTP services at the
 * stub. The host starts offline and goes online before the refresh. The refused attempt must leave
 * no token in DataManager, and the right password must move on to HomeActivity.
 */
package com.pridavex.bumblebeemobile;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.pridavex.bumblebeemobile.datamanager.DataManager;
import com.pridavex.bumblebeemobile.services.AbstractOkHttpService;
import com.pridavex.bumblebeemobile.ui.activities.HomeActivity;
import com.pridavex.bumblebeemobile.ui.activities.LoginActivity;
import com.pridavex.host.AndroidHost;
import com.pridavex.stubs.cloud.SignInPage;
import com.pridavex.stubs.cloud.VendorCloudServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Sign-in on LoginActivity's page: the no-network panel and its refresh, a refused sign-in, then the user's. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    private final AndroidHost host = new AndroidHost();
    private VendorCloudServer cloud;

    @After
    public void stop() {
        host.shutdown();
        cloud.stop();
    }

    @Test
    public void signsInAfterNoNetworkAndRefusal() throws Exception {
        cloud = VendorCloudServer.start(0);
        cloud.addClient("YOUR_CLIENT_ID", "https://vendor.example/");
        String userId = cloud.addUser("ada@site.example", "s3cret", "Ada Field");
        // Set before launch so the app's requests go to the stub.
        System.setProperty(AbstractOkHttpService.BASE_URL_PROPERTY, cloud.getBaseUrl());
        // Offline at launch, so the login page hides the web view and shows the no-network panel.
        host.setOnline(false);

        host.launch();
        assertTrue(host.waitFor(() -> host.top() instanceof LoginActivity, 20000));
        Activity login = host.top();
        WebView page = login.findViewById(R.id.webview);
        View noNetwork = login.findViewById(R.id.no_network_layout);
        assertEquals(View.GONE, page.getVisibility());
        assertTrue(Screen.texts(login).contains("No network connection"));

        host.setOnline(true);
        // Refresh is clicked after going online. The panel and web view swap with no host work in
        // between, and the web view loads the authorize URL with the client id and token response
        // type.
        login.findViewById(R.id.refresh_button).performClick();
        assertEquals(View.GONE, noNetwork.getVisibility());
        assertEquals(View.VISIBLE, page.getVisibility());
        assertTrue(page.getUrl(), page.getUrl().startsWith(cloud.getBaseUrl() + "/oauth/authorize2f?client_id=YOUR_CLIENT_ID&response_type=token"));

        SignInPage.signIn(page, "ada@site.example", "wrong");
        // The 300 ms of host work lets the page show the refusal.
        host.run(300);
        assertNotNull(Screen.withText(login.getWindow().getDecorView(), "Access denied"));
        // After a refusal the URL carries state=BumbleBee, and no access token has been stored.
        assertEquals(cloud.getBaseUrl() + "/oauth/authorize2f?client_id=YOUR_CLIENT_ID&response_type=token&state=BumbleBee", page.getUrl());
        assertNull(DataManager.newInstance().getUserAccessToken());

        SignInPage.signIn(page, "ada@site.example", "s3cret");
        assertTrue(host.waitFor(() -> host.top() instanceof HomeActivity, 20000));
        assertTrue(login.isDestroyed());
        // A 40-character token is stored along with the user id the cloud issued, and home greets
        // the user by the name given to addUser.
        assertEquals(40, DataManager.newInstance().getUserAccessToken().length());
        assertEquals(userId, DataManager.newInstance().getUserId());
        assertEquals("Welcome Ada Field", ((TextView) host.top().findViewById(R.id.user)).getText().toString());
    }
}
