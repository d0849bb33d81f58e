package com.pridavex.host;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does the Android host's part under Robolectric, where startService and startActivity only record
 * their intents: creates the services the app starts and destroys the ones it stops, runs its
 * IntentServices, launches the activities it starts, and idles the main looper while it waits; the
 * looper's clock keeps pace with real time (at most MAX_STEP_MILLIS a round), so delayed posts run when their time has come.
 */
public final class AndroidHost {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    private final Deque<ActivityController<? extends Activity>> activities = new ArrayDeque<>();
    private static final long MAX_STEP_MILLIS = 200;
    private long lastPump = System.currentTimeMillis();

    /** Launches the manifest's launcher activity, as Android does at the app's start. */
    public Activity launch() {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return launch(intent);
    }

    /** Starts the activity over the one on top, which is paused first and stopped once the new one shows. */
    public Activity launch(Intent intent) {
        ActivityController<? extends Activity> below = activities.peek();
        if (below != null) {
            below.pause();
        }
        ActivityController<? extends Activity> controller =
                Robolectric.buildActivity(activityClass(intent), intent).setup();
        activities.push(controller);
        if (below != null) {
            below.stop();
        }
        return controller.get();
    }

    /** The activity on top. */
    public Activity top() {
        return activities.isEmpty() ? null : activities.peek().get();
    }

    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> cls) {
        ServiceController<? extends Service> controller = services.get(cls.getName());
        return controller == null ? null : (T) controller.get();
    }

    /** One round of the host's work. */
    public void pump() {
        ShadowApplication shadow = shadowOf(app);
        Intent intent;
        while ((intent = shadow.getNextStoppedService()) != null) {
            ServiceController<? extends Service> controller = services.remove(intent.getComponent().getClassName());
            if (controller != null) {
                controller.destroy();
            }
        }
        while ((intent = shadow.getNextStartedService()) != null) {
            start(intent);
        }
        listRunningServices();
        while ((intent = shadow.getNextStartedActivity()) != null) {
            // an intent for another app (the camera) is left to the test: no other app runs here
            if (intent.getComponent() != null) {
                launch(intent);
            }
        }
        // finished activities leave the stack; the top one is paused and stopped first, the others are stopped already
        ActivityController<? extends Activity> first = activities.peek();
        boolean topFinished = false;
        for (Iterator<ActivityController<? extends Activity>> it = activities.iterator(); it.hasNext(); ) {
            ActivityController<? extends Activity> controller = it.next();
            boolean top = controller == first;
            if (controller.get().isFinishing()) {
                it.remove();
                (top ? controller.pause().stop() : controller).destroy();
                topFinished |= top;
            }
        }
        if (topFinished && !activities.isEmpty()) {
            deliverResult(first.get(), activities.peek().get());
            activities.peek().restart().resume();
        }
        // at most MAX_STEP_MILLIS of clock per round, so a round that runs long (drawing frames) cannot snowball
        long now = System.currentTimeMillis();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(MAX_STEP_MILLIS, Math.max(0, now - lastPump))));
        lastPump = now;
    }

    /** Works as the host until the condition holds; false when the time is up first. */
    public boolean waitFor(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            pump();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            sleep(20);
        }
    }

    /** Works as the host for the given time. */
    public void run(long millis) {
        waitFor(() -> false, millis);
    }

    /** Puts the device on a connected network (Wi-Fi) or takes it off any network. */
    public void setOnline(boolean online) {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                online ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI,
                0, true, online ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
    }

    /** Stops every service still running, as Android does when the app's process ends. */
    public void shutdown() {
        if (!activities.isEmpty()) {
            activities.pop().pause().stop().destroy();
        }
        while (!activities.isEmpty()) {
            activities.pop().destroy();
        }
        for (ServiceController<? extends Service> controller : services.values()) {
            controller.destroy();
        }
        services.clear();
        pump();
    }

    /** Hands a finished activity's result to the one below, when that one started it for a result. */
    private static void deliverResult(Activity finished, Activity below) {
        try {
            shadowOf(below).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        } catch (RuntimeException startedWithoutResult) {
            // nothing asked for a result
        }
    }

    /** What ActivityManager.getRunningServices reports: the services created and not yet destroyed. */
    private void listRunningServices() {
        ActivityManager manager = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        List<String> listed = new ArrayList<>();
        for (ActivityManager.RunningServiceInfo info : manager.getRunningServices(Integer.MAX_VALUE)) {
            listed.add(info.service.getClassName());
        }
        if (listed.equals(new ArrayList<>(services.keySet()))) {
            return;
        }
        List<ActivityManager.RunningServiceInfo> running = new ArrayList<>();
        for (String name : services.keySet()) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(app, name);
            info.started = true;
            running.add(info);
        }
        shadowOf(manager).setServices(running);
    }

    @SuppressWarnings("unchecked")
    private void start(Intent intent) {
        Class<?> cls = load(intent.getComponent().getClassName());
        if (IntentService.class.isAssignableFrom(cls)) {
            Robolectric.buildIntentService((Class<? extends IntentService>) cls, intent).create().handleIntent().destroy();
            return;
        }
        ServiceController<? extends Service> controller = services.get(cls.getName());
        if (controller == null) {
            controller = Robolectric.buildService((Class<? extends Service>) cls, intent).create();
            services.put(cls.getName(), controller);
        }
        controller.withIntent(intent).startCommand(0, services.size());
    }

    @SuppressWarnings("unchecked")
    private Class<? extends Activity> activityClass(Intent intent) {
        return (Class<? extends Activity>) load(intent.getComponent().getClassName());
    }

    private static Class<?> load(String name) {
        try {
            return Class.forName(name, true, AndroidHost.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
