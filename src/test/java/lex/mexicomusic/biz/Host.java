package lex.mexicomusic.biz;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Robolectric's part as the app's host, shared by the start (Launcher) and the tests: it hands
 * each started service its intent (one instance per service class, as Android keeps), answers
 * binds with the real services' binders, gives the MediaPlayer shadow the media's facts and lets
 * the loopers run.
 */
public class Host {

    /** The length the MediaPlayer shadow gives every track. */
    public static final int TRACK_MILLIS = 3000;

    public final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, ServiceController<?>> services = new HashMap<>();
    private int startId;

    public Host() {
        forgetLocalBroadcasts();
        ShadowMediaPlayer.setMediaInfoProvider(
                source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        // The screen binds the audio service with several actions, the cache service with none.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), binder(AudioService.class));
        Intent cache = new Intent(app, AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cache,
                cache.getComponent(), binder(AudioCacheService.class));
    }

    /**
     * Robolectric keeps static fields from test to test: a new app gets a new
     * LocalBroadcastManager, as a new process would, so the services of an earlier test hear none
     * of this one's broadcasts.
     */
    private static void forgetLocalBroadcasts() {
        try {
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Starts the stream-server stand-in at the port of the shipped live stream's address.
     */
    public StreamServer startStreamServer() throws IOException {
        StreamServer server = new StreamServer();
        server.start(Uri.parse(app.getString(R.string.live_stream_url)).getPort());
        return server;
    }

    /**
     * Registers the receiver for the playlist manager's broadcasts: loaded, not loaded, expanded,
     * saved and error.
     */
    public void listenToPlaylistManager(BroadcastReceiver receiver) {
        IntentFilter filter = new IntentFilter();
        for (String name : "PLAYLIST_LOADED PLAYLIST_NOT_LOADED PLAYLIST_EXPANDED PLAYLIST_SAVED ERROR".split(" ")) {
            filter.addAction(Audio44548_PlaylistManager.getBroadcastPrefix() + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    private IBinder binder(Class<? extends Service> cls) {
        return service(cls).onBind(new Intent(app, cls));
    }

    /**
     * The one instance of the service class, created on first use.
     */
    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> cls) {
        return (T) services.computeIfAbsent(cls,
                c -> Robolectric.buildService(cls).create()).get();
    }

    /**
     * Lets the main looper run and hands each started service its intent until none is left.
     */
    public void run() {
        for (;;) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            Class<? extends Service> cls;
            try {
                cls = Class.forName(intent.getComponent().getClassName())
                        .asSubclass(Service.class);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            if (isBind(cls, intent.getAction())) {
                continue;
            }
            service(cls);
            services.get(cls).withIntent(intent).startCommand(0, ++startId);
        }
    }

    /**
     * Robolectric lists each bind among the started services too, where Android starts no
     * command: the screen binds the cache service with no action and the audio service with START.
     */
    private static boolean isBind(Class<?> cls, String action) {
        return (cls == AudioCacheService.class && action == null)
                || (cls == AudioService.class && "lex.mexicomusic.biz.audio.action.START".equals(action));
    }

    /**
     * Runs the host until the condition holds, for work done on other threads.
     *
     * @return false when ten seconds pass first.
     */
    public boolean runUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        for (;;) {
            run();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    /**
     * Android's own managed dialogs, where Robolectric's ShadowActivity keeps its own: showDialog
     * prepares the dialog on every show, removeDialog dismisses it, and the activity saves and
     * restores them across a recreate. robolectric.properties names it for every test.
     */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity {

        @RealObject
        private Activity activity;

        @Implementation
        protected boolean showDialog(int id, Bundle args) {
            return reflector(Real.class, activity).showDialog(id, args);
        }

        @Implementation
        protected void dismissDialog(int id) {
            reflector(Real.class, activity).dismissDialog(id);
        }

        @Implementation
        protected void removeDialog(int id) {
            reflector(Real.class, activity).removeDialog(id);
        }

        @ForType(Activity.class)
        interface Real {

            @Direct
            boolean showDialog(int id, Bundle args);

            @Direct
            void dismissDialog(int id);

            @Direct
            void removeDialog(int id);
        }
    }
}
