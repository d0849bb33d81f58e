/*
 * STAND-IN, not project code: the OAuth sign-in page as a user goes through it in LoginActivity's
 * WebView, which has no browser engine here. It submits the sign-in form of the page the WebView
 * loaded (served by VendorCloudServer, reached through bumblebee.http.base) with a login and
 * password, and hands the redirect URL the server answers (redirect_uri#access_token=..&expires_in=..
 * &state=.., or #error=..&state=..) to the WebView's client, as a WebView does on a redirect.
 * Call it on the main thread, after LoginActivity has loaded the page.
 */
package com.pridavex.stubs.cloud;

import android.webkit.WebView;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public final class SignInPage {

    private SignInPage() {
    }

    /**
     * Signs in on the page the WebView shows and gives the redirect to its WebViewClient.
     *
     * @return the redirect URL handed to the client
     */
    public static String signIn(WebView webView, String login, String password) throws IOException {
        String redirect = submit(webView.getUrl(), login, password);
        webView.getWebViewClient().shouldOverrideUrlLoading(webView, redirect);
        return redirect;
    }

    /**
     * Posts the sign-in form to the page URL and gives the Location of the redirect it answers.
     */
    public static String submit(String pageUrl, String login, String password) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(pageUrl).openConnection();
        try {
            connection.setInstanceFollowRedirects(false);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            String form = "login=" + URLEncoder.encode(login, "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
            int status = connection.getResponseCode();
            String location = connection.getHeaderField("Location");
            if (status != HttpURLConnection.HTTP_MOVED_TEMP || location == null) {
                throw new IOException("Sign-in page answered " + status + " without a redirect");
            }
            return location;
        } finally {
            connection.disconnect();
        }
    }
}
