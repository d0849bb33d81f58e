package com.pridavex.bumblebeemobile;

import android.app.Activity;
import android.webkit.WebView;

import com.pridavex.bumblebeemobile.services.AbstractOkHttpService;
import com.pridavex.bumblebeemobile.ui.activities.LoginActivity;
import com.pridavex.host.AndroidHost;
import com.pridavex.library.utils.CommonUtil;
import com.pridavex.stubs.cloud.SignInPage;
import com.pridavex.stubs.cloud.VendorCloudServer;
import com.pridavex.stubs.device.BumbleBeeDeviceStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's start command (not a test; its name keeps it out of the test run):
 *   mvn -B test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 * Starts the app as Android does, under Robolectric, with the stand-ins it needs: the vendor cloud (sign-in page,
 * platform API and ingest on a local port; bumblebee.http.base points the app at it) with the app's OAuth client,
 * the synchro admin account, a demo user and the devices; two BumbleBee devices in radio range; the OrbiEdge engine
 * (started by the app itself through OrbiedgeJNI). Launches the manifest's launcher activity and does the host's
 * part; each screen that comes up is printed (activity and shown texts) and drawn to target/screenshots/.
 * On the sign-in page the stand-in sign-in page signs in as -Dbumblebee.signin=login:password (default the demo
 * user; empty: stay on the page). -Dbumblebee.run.seconds (default 15): how long the app runs.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    private static final String[][] DEVICES = {{"C0:FF:EE:00:00:01", "T0001"}, {"C0:FF:EE:00:00:02", "P0002"}};

    @Test
    public void start() throws Exception {
        VendorCloudServer cloud = VendorCloudServer.start(0);
        cloud.addClient("YOUR_CLIENT_ID", "https://vendor.example/");
        cloud.addUser("admin@vendor.example", "YOUR_ADMIN_PASSWORD", "Administrator");
        cloud.addUser("demo@vendor.example", "demo", "Demo User");
        System.setProperty(AbstractOkHttpService.BASE_URL_PROPERTY, cloud.getBaseUrl());
        AndroidHost host = new AndroidHost();
        host.setOnline(true);
        List<BumbleBeeDeviceStandIn> devices = new ArrayList<>();
        for (String[] device : DEVICES) {
            cloud.addDevice(device[1], CommonUtil.macToEpc(device[0]));
            devices.add(new BumbleBeeDeviceStandIn(device[0], device[1]).powerOn());
        }
        String[] signIn = System.getProperty("bumblebee.signin", "demo@vendor.example:demo").split(":", 2);

        host.launch();
        long end = System.currentTimeMillis() + 1000L * Integer.getInteger("bumblebee.run.seconds", 15);
        Activity shown = null;
        List<String> texts = null;
        int screens = 0;
        boolean signedIn = false;
        while (true) {
            Activity top = host.top();
            if (top != shown || !Screen.texts(top).equals(texts)) {
                shown = top;
                texts = Screen.texts(top);
                String name = String.format("%02d-%s", ++screens, top.getClass().getSimpleName());
                System.out.println("\n=== Screen up: " + top.getClass().getName() + "\n    texts: " + texts
                        + "\n    picture: " + Screen.screenshot(top.getWindow().getDecorView(), name).getAbsolutePath() + "\n");
            }
            if (top instanceof LoginActivity && !signedIn && signIn.length == 2) {
                WebView page = top.findViewById(R.id.webview);
                System.out.println("=== Signing in as " + signIn[0] + " on " + page.getUrl());
                SignInPage.signIn(page, signIn[0], signIn[1]);
                signedIn = true;
            }
            if (System.currentTimeMillis() > end) {
                break;
            }
            host.run(500);
        }
        host.shutdown();
        for (BumbleBeeDeviceStandIn device : devices) {
            device.powerOff();
        }
        cloud.stop();
    }
}
