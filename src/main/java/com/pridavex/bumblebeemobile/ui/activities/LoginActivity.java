/*
 * Signs the user in through an OAuth implicit-grant page shown in a WebView, then hands off to
 * HomeActivity once a token is stored. onCreate builds the authorize URL, and initView sets up the
 * WebView and loads it, or shows the no-network layout whose button retries. WebClient intercepts
 * every navigation. The one starting with the redirect prefix is not loaded but parsed by
 * dealWithVestalisResponse, which checks state, stores the access token and its absolute expiry
 * through DataManager, and either fetches the user first or goes straight on. TaskDelegateImp
 * receives that outcome and switches activities on the main looper.
 */
package com.pridavex.bumblebeemobile.ui.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.snackbar.Snackbar;
import com.pridavex.bumblebeemobile.App;
import com.pridavex.bumblebeemobile.R;
import com.pridavex.bumblebeemobile.datamanager.DataManager;
import com.pridavex.bumblebeemobile.services.AbstractOkHttpService;
import com.pridavex.bumblebeemobile.services.GetUserService;
import com.pridavex.bumblebeemobile.services.TaskDelegate;
import com.pridavex.bumblebeemobile.utils.ViewUtils;
import com.pridavex.library.utils.CommonUtil;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoginActivity extends AppCompatActivity {
    private static Logger logger = LoggerFactory.getLogger(LoginActivity.class);
    /**
     * Static, so every LoginActivity uses the one DataManager instance created when the class
     * loads; it holds the token, expiry and user name read and written here.
     */
    private static DataManager dataManager = DataManager.newInstance();

    /**
     * Authorize URL built once in initData and reused by every refresh; its state value must match
     * the one dealWithVestalisResponse checks, and its redirect_uri must match the prefix
     * WebClient intercepts.
     */
    private String url;
    private boolean exit_flag;
    private WebView webView;
    private LinearLayout webRefresh;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        initData();
        initView();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void initData() {
        this.exit_flag = false;
        // The redirect URI is percent-encoded so it stays a single query parameter of the
        // authorize URL.
        this.url = AbstractOkHttpService.toBaseURL("https://oauth.vendor.example/oauth/authorize2f?client_id=YOUR_CLIENT_ID&response_type=token&state=BumbleBee&redirect_uri=" + CommonUtil.encodeURLString("https://vendor.example/"));
    }

    private void initView() {
        CookieManager.getInstance().setAcceptCookie(true);
        this.webView = findViewById(R.id.webview);
        this.webView.setWebViewClient(new WebClient());
        this.webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setLoadsImagesAutomatically(true);

        this.webRefresh = findViewById(R.id.no_network_layout);
        Button refresh = findViewById(R.id.refresh_button);
        refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                refreshLoginPage();
            }
        });
        // Loads once at start; the refresh button repeats the same online check.
        refreshLoginPage();
    }

    /**
     * Keeps exactly one of the WebView and the no-network layout visible; the page is only
     * requested when App reports a connection.
     */
    private void refreshLoginPage() {
        if (!App.getApp().isOnline()) {
            ViewUtils.setViewVisible(webRefresh);
            ViewUtils.setViewGone(webView);
        } else {
            this.webView.loadUrl(this.url);
            ViewUtils.setViewVisible(webView);
            ViewUtils.setViewGone(webRefresh);
        }
    }

    /**
     * Returning true for every URL means the WebView never navigates on its own: ordinary links
     * are reloaded explicitly, and the redirect target is never loaded at all, only parsed.
     */
    private class WebClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url.startsWith("https://vendor.example/")) {
                // The fragment carries the access token, so it is left out of the log
                logger.debug("Override redirect uri: {}", url.split("#")[0]);
                dealWithVestalisResponse(url);
            } else {
                logger.debug("Override url: {}", url);
                view.loadUrl(url);
            }
            return true;
        }
    }

    /**
     * Turns the redirect's fragment, e.g. access_token=abc&state=BumbleBee&expires_in=3600, into a
     * key-value map and acts on it.
     */
    private void dealWithVestalisResponse(String url) {
        Uri uri = Uri.parse(url);
        // A URI with no fragment yields an empty array, so the map stays empty and the state check
        // below returns.
        String[] fragments = uri.getFragment() == null ? new String[0] : uri.getFragment().split("&");

        Map<String, String> authMap = new HashMap<>();
        for (String fragment: fragments) {
            // Only the part before the first '=' is logged, so the token value stays out of the
            // log.
            logger.info("User auth token: {}", fragment.split("=")[0]);
            if (fragment.contains("=")) {
                // A limit of 2 keeps any '=' inside a value, e.g. a=b=c gives key a and value b=c;
                // pieces without '=' are skipped, and a repeated key keeps its last value.
                String[] keyValue = fragment.split("=", 2);
                authMap.put(keyValue[0], keyValue[1]);
            }
        }

        // A response whose state is missing or differs from the value sent in the authorize URL is
        // ignored, and the page stays as it is.
        if (authMap.get("state") == null || !authMap.get("state").equals("BumbleBee")) {
            return;
        }

        if (authMap.containsKey("access_token") && authMap.containsKey("expires_in")) {
            String token = authMap.get("access_token");
            dataManager.storeUserAccessToken(token);

            // Expiry is stored as absolute seconds since the epoch: with now at 1000 s and
            // expires_in 3600 it stores 4600. expires_in must be a decimal number, since
            // Long.parseLong throws otherwise.
            long current = System.currentTimeMillis() / 1000;
            long expiredDate = Long.parseLong(authMap.get("expires_in")) + current;
            dataManager.storeUserExpiredDate(expiredDate);

            // A missing or empty stored user name triggers a user lookup first, and its delegate
            // moves on when it completes.
            if (dataManager.getUserName() == null || dataManager.getUserName().length() == 0) {
                new GetUserService(new TaskDelegateImp()).executeGET();
            } else {
                new TaskDelegateImp().onTaskCompleted();
            }

            return;
        } else if (authMap.containsKey("error")) {
            Snackbar.make(getWindow().findViewById(android.R.id.content), R.string.access_denied, Snackbar.LENGTH_LONG).show();
            this.webView.loadUrl(AbstractOkHttpService.toBaseURL("https://oauth.vendor.example/oauth/authorize2f?client_id=YOUR_CLIENT_ID&response_type=token&state=BumbleBee"));
            return;
        }

     }

    /**
     * Receives the outcome of GetUserService, or is called directly when the user name is already
     * stored.
     */
    private class TaskDelegateImp implements TaskDelegate {
        @Override
        public void onTaskExecute(int code) {

        }

        @Override
        public void onTaskCompleted() {
            enterHomePage();
        }

        @Override
        public void onTaskException(int code) {
            logger.debug("Http exception code: {}", code);
            // Only code 101 changes the screen, by showing the retry layout; the other codes, and
            // any code not listed, are just logged.
            switch (code) {
                case 400:
                    logger.error("Http Exception: BAD_REQUEST");
                    break;

                case 401:
                    logger.error("Http Exception: UNAUTHORIZED");
                    break;

                case 101:
                    logger.error("Http Exception: NO_INTERNET_CONNECTION");
                    ViewUtils.setViewVisible(webRefresh);
                    ViewUtils.setViewGone(webView);
                    break;

                case 111:
                    logger.error("Http Exception: CONNECTION_REFUSED");
                    break;
            }
        }

        private void enterHomePage() {
            // Posting to the main looper makes the activity switch run on the UI thread, whichever
            // thread the callback arrives on; finish removes the login screen from the back stack.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(LoginActivity.this, HomeActivity.class);
                    startActivity(intent);
                    finish();
                }
            });
        }
    }
}
