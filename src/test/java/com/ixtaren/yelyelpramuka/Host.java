/*
 * Stands in for the Android host so screens and services can run together inside a Robolectric
 * test. It gives every long-lived service class one shared instance. Bindings and ordinary starts
 * reach that instance, while each IntentService start gets a fresh instance that handles its
 * intent inline. run() alternates between draining the main looper and delivering queued service
 * starts until both are empty. A new Host per test resets the process-wide local broadcast manager
 * and the AsyncTask executor, so state from one test does not reach the next.
 */
package com.ixtaren.yelyelpramuka;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Robolectric runs no service by itself: this does the host's part as Android would. Bound
 * services hand their binder to whoever binds them, started services run, one instance each for
 * the long-lived ones, and the main thread's messages (local broadcasts among them) go out.
 */
final class Host {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * One created instance per service class. Bindings and non-IntentService starts share it, so a
     * screen bound to a service and a command started on it reach the same object.
     */
    private final Map<Class<?>, Service> live = new HashMap<>();
    /**
     * Intents bound in the constructor, kept as FilterComparison (action, data, type, component
     * and categories; extras ignored), so run() can tell a recorded bind from a real start.
     */
    private final List<Intent.FilterComparison> bindings = new ArrayList<>();

    Host() {
        // LocalBroadcastManager keeps one instance for the process: a new one for each test, so
        // that the receivers of an earlier test's screens hear nothing.
        try {
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // AsyncTask background work runs inline on the calling thread, so a task's background part
        // is done as soon as it is executed.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        bind(new Intent("com.ixtaren.yelyelpramuka.audio.action.START").setClassName(app, AudioService.class.getName()));
        bind(new Intent().setClassName(app, AudioCacheService.class.getName()));
    }

    /**
     * The one running instance of a long-lived service, created on first use.
     */
    <T extends Service> T service(Class<T> serviceClass) {
        // create() runs onCreate once, on first use; later calls return the cached instance
        // without creating it again.
        Service service = live.get(serviceClass);
        if (service == null) {
            service = Robolectric.buildService(serviceClass).create().get();
            live.put(serviceClass, service);
        }
        return serviceClass.cast(service);
    }

    private void bind(Intent intent) {
        // The service must be created before onBind so the binder comes from a live instance. The
        // binder is then registered so that a bindService for this intent receives this component
        // and binder.
        Service service = service(serviceClass(intent));
        bindings.add(new Intent.FilterComparison(intent));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
    }

    private static Class<? extends Service> serviceClass(Intent intent) {
        try {
            // The intent must name its component, or getComponent() is null and this throws. A
            // class that is not a Service fails in asSubclass; a class that is missing fails the
            // test with AssertionError.
            return Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Runs every started service, and what they start, until none is left. Robolectric lists a
     * bind among them: it is no start.
     */
    void run() {
        // Idle first, so that starts the screen posted to the main thread are queued before the
        // list is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (!bindings.contains(new Intent.FilterComparison(intent))) {
                start(intent);
            }
            // Idle after each start, because a start can post broadcasts or further starts; the
            // loop picks these up and ends only when a pass leaves the list empty.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * An IntentService handles the intent at once on this thread; others get it in their
     * running instance.
     */
    void start(Intent intent) {
        Class<? extends Service> serviceClass = serviceClass(intent);
        if (IntentService.class.isAssignableFrom(serviceClass)) {
            // A new instance for each intent, built with it and with onCreate already run.
            Service service = Robolectric.buildService(serviceClass, intent).create().get();
            try {
                // onHandleIntent is protected, so it is looked up on IntentService and opened by
                // reflection; invoke still dispatches to the subclass's override.
                Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
            } catch (InvocationTargetException e) {
                // Unwraps the reflection wrapper, so a failing test shows the service's own
                // exception as the cause.
                throw new RuntimeException(e.getCause());
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
            // No instance is kept between starts: it is destroyed after its one intent.
            service.onDestroy();
        }
        else {
            // Every start uses flags 0 and startId 1.
            service(serviceClass).onStartCommand(intent, 0, 1);
        }
    }

    /**
     * Lays the screen out at 480 x 800 pixels.
     */
    static View layOut(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        // EXACTLY on both axes fixes the size whatever the content, and layout at the origin gives
        // the decor bounds of 0..480 by 0..800.
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, 800);
        return decor;
    }

    /**
     * "title | description" of each row that the list shows.
     */
    static List<String> rows(Activity activity) {
        // The RecyclerView attaches children only during layout, and only for rows that fit in the
        // 800 px height, so the result lists the visible rows, not the whole adapter.
        layOut(activity);
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.add(((TextView) row.findViewById(R.id.title)).getText() + " | " + ((TextView) row.findViewById(R.id.description)).getText());
        }
        return rows;
    }

    /**
     * The local broadcasts of these actions that go out from now on.
     */
    List<Intent> record(String... actions) {
        // Filled on the main thread as broadcasts are delivered, which happens while the main
        // looper idles, for example in run(). Check it after that.
        final List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // An intent with no categories matches anyway; this lets broadcasts that carry
        // CATEGORY_DEFAULT match as well.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is never unregistered: it lives until the next Host replaces the manager
        // instance.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    /**
     * The app's tracks, from its arrays, as a playlist of their own.
     */
    Playlist tracks(String playlistId) {
        Resources resources = app.getResources();
        // Four parallel arrays, one track per index.
        return new Playlist.PlaylistExpander(playlistId, "Audio210726/playlist_687651_495624_210726").expandPlaylist(
                resources.getStringArray(R.array.Audio210726_track_files), resources.getStringArray(R.array.Audio210726_track_titles),
                resources.getStringArray(R.array.Audio210726_track_descriptions), resources.getStringArray(R.array.Audio210726_track_types))
                .getPlaylist();
    }
}
