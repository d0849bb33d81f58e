package com.pridavex.host;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does the Android host's part under Robolectric, where startService and startActivity only record
 * their intents: creates the services the app starts and destroys the ones it stops, runs its
 * IntentServices, launches the activities it starts, and idles the main looper while it waits.
 */
public final class AndroidHost {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    private final Deque<ActivityController<? extends Activity>> activities = new ArrayDeque<>();

    /** Launches the manifest's launcher activity, as Android does at the app's start. */
    public Activity launch() {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return launch(intent);
    }

    public Activity launch(Intent intent) {
        ActivityController<? extends Activity> controller =
                Robolectric.buildActivity(activityClass(intent), intent).setup();
        activities.push(controller);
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
        while ((intent = shadow.getNextStartedActivity()) != null) {
            launch(intent);
        }
        while (!activities.isEmpty() && activities.peek().get().isFinishing()) {
            activities.pop().pause().stop().destroy();
            if (!activities.isEmpty()) {
                activities.peek().restart().resume();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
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

    /** Stops every service still running, as Android does when the app's process ends. */
    public void shutdown() {
        while (!activities.isEmpty()) {
            activities.pop().pause().stop().destroy();
        }
        for (ServiceController<? extends Service> controller : services.values()) {
            controller.destroy();
        }
        services.clear();
        pump();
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
