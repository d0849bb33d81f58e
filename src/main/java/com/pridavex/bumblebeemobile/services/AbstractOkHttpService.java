package com.pridavex.bumblebeemobile.services;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.net.ConnectException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base of the HTTP tasks: each task gives its URL, headers, body and the handling of a successful
 * response; the request runs asynchronously and its outcome goes to the TaskDelegate:
 * onTaskCompleted after a 2xx response was handled, onTaskException with the HTTP status code, or
 * with NO_INTERNET_CONNECTION (101) / CONNECTION_REFUSED (111) when no response came back.
 */
public abstract class AbstractOkHttpService {

    private static final Logger logger = LoggerFactory.getLogger(AbstractOkHttpService.class);

    /**
     * System property naming a base URL (scheme://host:port) that replaces the scheme and host of
     * every URL the HTTP tasks and the sign-in page use; unset, the URLs go to the hosts they name.
     */
    public static final String BASE_URL_PROPERTY = "bumblebee.http.base";

    private static final int NO_INTERNET_CONNECTION = 101;
    private static final int CONNECTION_REFUSED = 111;

    protected static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    private static final long POST_DELAY_MILLIS = 1000;
    private static final OkHttpClient client = new OkHttpClient();

    private final TaskDelegate delegate;

    public AbstractOkHttpService(TaskDelegate delegate) {
        this.delegate = delegate;
    }

    public abstract String getURL();

    public abstract Headers getHeaders();

    public abstract RequestBody getBody();

    public abstract void handleResponse(ResponseBody response) throws IOException, JSONException;

    /**
     * Gives the URL as it is, or with its scheme and host replaced by the base URL that
     * BASE_URL_PROPERTY names.
     */
    public static String toBaseURL(String url) {
        String base = System.getProperty(BASE_URL_PROPERTY);
        if (base == null || base.isEmpty()) {
            return url;
        }
        return url.replaceFirst("^[a-zA-Z]+://[^/?#]*", base.replaceAll("/+$", ""));
    }

    public void executeGET() {
        execute(new Request.Builder().url(toBaseURL(getURL())).headers(getHeaders()).get().build());
    }

    public void executePOST() {
        execute(new Request.Builder().url(toBaseURL(getURL())).headers(getHeaders()).post(getBody()).build());
    }

    /**
     * Same as executePOST, sent after a short delay.
     */
    public void executePOSTDelay() {
        new Handler(Looper.getMainLooper()).postDelayed(this::executePOST, POST_DELAY_MILLIS);
    }

    private void execute(Request request) {
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                logger.error("Request to {} failed: {}", call.request().url().encodedPath(), e.toString());
                // okhttp wraps the socket's ConnectException in its own, so the cause tells "refused"
                Throwable cause = e.getCause() != null ? e.getCause() : e;
                if (e instanceof ConnectException && String.valueOf(cause.getMessage()).contains("refused")) {
                    delegate.onTaskException(CONNECTION_REFUSED);
                } else {
                    delegate.onTaskException(NO_INTERNET_CONNECTION);
                }
            }

            @Override
            public void onResponse(Call call, Response response) {
                try (ResponseBody body = response.body()) {
                    if (!response.isSuccessful()) {
                        logger.error("Request to {} answered {}", call.request().url().encodedPath(), response.code());
                        delegate.onTaskException(response.code());
                        return;
                    }
                    handleResponse(body);
                } catch (IOException | JSONException e) {
                    logger.error("Response of {} not handled: {}", call.request().url().encodedPath(), e.toString());
                    delegate.onTaskException(response.code());
                    return;
                }
                delegate.onTaskCompleted();
            }
        });
    }
}
