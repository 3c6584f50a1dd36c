// Test-side stand-in for the part of Android that starts and runs services (named in the README)
package nl.privolin.apps;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Stand-in for the part of Android that runs services: Robolectric records the intents that start a service but
 * starts none. One instance per service class, onCreate once, each started intent to onStartCommand, binding
 * through onBind, the main looper run until a condition holds (bounded in time). It also records the service's
 * AudioCache.broadcast.* local broadcasts, as a user's app would receive them.
 */
final class ServiceHost {

    static final String[] BROADCASTS = {"STATUS_CHANGE", "ALREADY_IN_CACHE", "DOWNLOADING", "DOWNLOADED", "CANCELLED",
            "ERROR", "DELETED", "SAVED", "LOADED"};

    final Application app = RuntimeEnvironment.getApplication();
    final List<Intent> received = new ArrayList<>();
    private final Map<Class<?>, Service> services = new HashMap<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };
    private int startId;

    ServiceHost() {
        IntentFilter filter = new IntentFilter();
        for (String name : BROADCASTS) {
            filter.addAction("nl.privolin.apps.AudioCache.broadcast." + name);
        }
        // A filter accepts a broadcast only if it lists every category the broadcast carries, so
        // this also admits broadcasts with CATEGORY_DEFAULT.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    // Destroys the services: the local broadcast manager outlives a test
    void stop() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        for (Service service : services.values()) {
            service.onDestroy();
        }
    }

    <T extends Service> T service(Class<T> type) {
        Service service = services.get(type);
        if (service == null) {
            // onCreate runs here, so once per class, as the instance is kept.
            service = Robolectric.buildService(type).create().get();
            services.put(type, service);
        }
        return type.cast(service);
    }

    IBinder bind(Class<? extends Service> type) {
        // onBind is called again on each bind, with an intent naming only the class.
        return service(type).onBind(new Intent(app, type));
    }

    // Starts the AudioCacheService with an action, as a user's app would
    void start(String action, Object... extras) {
        Intent intent = new Intent("nl.privolin.apps.AudioCache.action." + action, null, app, AudioCacheService.class);
        // Extras come as name, value pairs. An odd count throws ArrayIndexOutOfBoundsException,
        // and a value that is not Boolean, Parcelable or String throws ClassCastException.
        for (int i = 0; i < extras.length; i += 2) {
            String name = "nl.privolin.apps.extra." + extras[i];
            if (extras[i + 1] instanceof Boolean) {
                intent.putExtra(name, (Boolean) extras[i + 1]);
            } else if (extras[i + 1] instanceof Parcelable) {
                intent.putExtra(name, (Parcelable) extras[i + 1]);
            } else {
                intent.putExtra(name, (String) extras[i + 1]);
            }
        }
        app.startService(intent);
    }

    @SuppressWarnings("unchecked")
    void runUntil(BooleanSupplier done) {
        // The 10 second bound is checked only when no start is pending, so a service that keeps
        // starting intents never times out.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Idle the main looper first so posted work, including work that starts a service, has
            // run before the next started intent is taken.
            shadowOf(Looper.getMainLooper()).idle();
            // Started intents are handed over one at a time, in order, and done is checked only
            // when none is pending.
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent != null) {
                try {
                    Class<? extends Service> type =
                            (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                    // Start ids count up from 1 across all services; flags are always 0.
                    service(type).onStartCommand(intent, 0, ++startId);
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
            } else if (done.getAsBoolean()) {
                return;
            } else if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            } else {
                try {
                    // The short sleep gives background threads time to post to the main looper.
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        }
    }

    // The first AudioCache.broadcast.NAME received, with extra FILE or FROM_URI (or FILENAME) equal to value
    Intent find(String name, String value) {
        for (Intent intent : received) {
            // A null value matches any broadcast of that name.
            if (intent.getAction().equals("nl.privolin.apps.AudioCache.broadcast." + name) && (value == null
                    || value.equals(intent.getStringExtra("nl.privolin.apps.extra.FROM_URI"))
                    || value.equals(intent.getStringExtra("nl.privolin.apps.extra.FILE"))
                    || value.equals(intent.getStringExtra("nl.privolin.apps.extra.FILENAME")))) {
                return intent;
            }
        }
        return null;
    }

    Intent await(String name, String value) {
        runUntil(() -> find(name, value) != null);
        // Searches again and returns the first match in order received, not the newest.
        return find(name, value);
    }
}
