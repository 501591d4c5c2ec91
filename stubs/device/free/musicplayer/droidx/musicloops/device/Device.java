// Stands in for what Android does around the app (Robolectric being the device): the music on
// its storage and the media library, creating, binding and starting the app's services, firing
// alarms, notification button taps, the passing of time while music plays, and the screen.
package free.musicplayer.droidx.musicloops.device;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.engine.executor.FifoPriorityThreadPoolExecutor;

import free.musicplayer.droidx.musicloops.MusicLoopService;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.EventBusBuilder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import static org.robolectric.Shadows.shadowOf;

/**
 * The device the app runs on, for the start command and the tests, from inside a Robolectric test
 * (main looper paused). boot() prepares it; settle() lets the app finish what it is doing.
 */
public class Device {

    /** Glide's load threads, new with each boot's Glide. */
    private static ThreadPoolExecutor glideSourceService;
    private static ThreadPoolExecutor glideDiskCacheService;

    /**
     * Background tasks (AsyncTasks, EventBus background deliveries, Glide loads) handed over and
     * not finished yet. A pool's own counts miss a task while an idle or new thread takes it.
     */
    private static final AtomicInteger pendingTasks = new AtomicInteger();

    /**
     * A thread pool like the given one (which hands over through a SynchronousQueue, as
     * EventBus's and AsyncTask's do) whose tasks count in pendingTasks until they have run.
     */
    private static final class CountedPool extends ThreadPoolExecutor {
        CountedPool(ThreadPoolExecutor like) {
            super(like.getCorePoolSize(), like.getMaximumPoolSize(), like.getKeepAliveTime(TimeUnit.MILLISECONDS),
                    TimeUnit.MILLISECONDS, new SynchronousQueue<>(), like.getThreadFactory(), like.getRejectedExecutionHandler());
        }

        @Override
        public void execute(Runnable task) {
            pendingTasks.incrementAndGet();
            super.execute(task);
        }

        @Override
        protected void afterExecute(Runnable task, Throwable thrown) {
            pendingTasks.decrementAndGet();
        }
    }

    /** Glide's pool with its tasks counted in pendingTasks. */
    private static ThreadPoolExecutor glidePool(int threads) {
        return new FifoPriorityThreadPoolExecutor(threads) {
            @Override
            public void execute(Runnable task) {
                pendingTasks.incrementAndGet();
                super.execute(task);
            }

            @Override
            protected void afterExecute(Runnable task, Throwable thrown) {
                super.afterExecute(task, thrown);
                pendingTasks.decrementAndGet();
            }
        };
    }

    public final Application app;
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final List<Activity> activities = new ArrayList<>();
    private int startId;

    private Device(Application app) {
        this.app = app;
        // Alarms are kept per context: remember the activities to find theirs.
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                activities.add(activity);
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    /** Prepares the device: music, media library, web stand-in, services; then settles. */
    public static Device boot() throws IOException {
        Device device = new Device(RuntimeEnvironment.getApplication());
        Application app = device.app;

        // State the app keeps in statics outlives a test in this JVM; a new process starts without it.
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
        EventBus.builder().executorService(new CountedPool(
                ReflectionHelpers.getStaticField(EventBusBuilder.class, "DEFAULT_EXECUTOR_SERVICE"))).installDefaultEventBus();
        if (!(AsyncTask.THREAD_POOL_EXECUTOR instanceof CountedPool)) {
            // AsyncTask's serial executor hands its tasks on to this pool as well.
            ReflectionHelpers.setStaticField(AsyncTask.class, "THREAD_POOL_EXECUTOR",
                    new CountedPool((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR));
        }
        MusicLoopService.IS_PREVIOUS_STATE_PLAYING = false;
        if (glideSourceService != null) {
            // A load that an earlier test left in flight may still reach the old pools: they
            // keep taking work, and their threads end once idle.
            for (ThreadPoolExecutor old : new ThreadPoolExecutor[]{glideSourceService, glideDiskCacheService}) {
                old.setKeepAliveTime(1, TimeUnit.SECONDS);
                old.allowCoreThreadTimeOut(true);
            }
        }
        glideSourceService = glidePool(2);
        glideDiskCacheService = glidePool(1);
        ReflectionHelpers.setStaticField(Glide.class, "glide", null);
        Glide.setup(new GlideBuilder(app).setResizeService(glideSourceService)
                .setDiskCacheService(glideDiskCacheService));

        File music = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
        music.mkdirs();
        File[] samples = new File(System.getProperty("stubs.dir", "stubs"), "music").listFiles();
        // The music arrives on the device smallest file first, a minute apart, so track ids and
        // the date-added order are the same on every checkout (and differ from title order).
        Arrays.sort(samples, (a, b) -> Long.compare(a.length(), b.length()));
        long added = System.currentTimeMillis() - samples.length * 60_000L;
        for (File sample : samples) {
            File copy = new File(music, sample.getName());
            Files.copy(sample.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
            copy.setLastModified(added += 60_000L);
        }
        Robolectric.setupContentProvider(MediaStandIn.class, "media");

        System.setProperty("musicloops.web.url", WebStandIn.start());
        System.setProperty("musicloops.web.key", "stand-in");

        // Android answers start() on a player that has no data source yet with an error
        // callback; Robolectric's default (SILENT) would go on and fail. Such a player gets
        // EMULATE until its data source is set, then the default again.
        List<ShadowMediaPlayer> fresh = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
            fresh.add(shadow);
        });
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> {
            for (ShadowMediaPlayer shadow : fresh) {
                shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.SILENT);
            }
            fresh.clear();
            String source = ReflectionHelpers.getField(dataSource, "dataSource");
            String prefix = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/";
            Cursor cursor = source.startsWith(prefix)
                    ? app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    new String[]{"duration"}, "_id = ?", new String[]{source.substring(prefix.length())}, null)
                    : app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    new String[]{"duration"}, "_data = ?", new String[]{source}, null);
            ShadowMediaPlayer.MediaInfo info = cursor.moveToFirst()
                    ? new ShadowMediaPlayer.MediaInfo(cursor.getInt(0), 0) : null;
            cursor.close();
            return info;
        });

        // MusicApplication.onCreate bound and started it before the test began. Robolectric posted
        // that binding with its default connection data (no name, no binder), which becomes the
        // service's; the binding is delivered when the main looper next runs, after onCreate.
        Intent intent = new Intent(app, MusicLoopService.class);
        ServiceController<MusicLoopService> musicService = Robolectric.buildService(MusicLoopService.class, intent);
        Object binding = ReflectionHelpers.getField(Shadow.extract(ShadowInstrumentation.getInstrumentation()),
                "defaultServiceConnectionData");
        setFinalField(binding, "componentNameForBindService", new ComponentName(app, MusicLoopService.class));
        setFinalField(binding, "binderForBindService", musicService.get().onBind(intent));
        device.services.put(MusicLoopService.class.getName(), musicService.create());

        device.settle();
        return device;
    }

    private static void setFinalField(Object object, String name, Object value) {
        try {
            Field field = object.getClass().getDeclaredField(name);
            field.setAccessible(true);
            field.set(object, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The running instance of an app service, or null when it is not running. */
    public <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> controller = services.get(type.getName());
        return controller == null ? null : type.cast(controller.get());
    }

    /**
     * Hands the intent to its service's onStartCommand, creating the service first if it is not
     * running. An intent naming only an action is resolved through the manifest, as Android does.
     */
    private void startService(Intent intent) {
        String name = intent.getComponent() != null ? intent.getComponent().getClassName()
                : app.getPackageManager().resolveService(intent, 0).serviceInfo.name;
        ServiceController<? extends Service> controller = services.get(name);
        if (controller == null) {
            try {
                controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            services.put(name, controller);
        }
        controller.withIntent(intent).startCommand(0, ++startId);
    }

    /**
     * Starts what the app passed to startService and destroys the services that stopped
     * themselves. Returns whether it did anything.
     */
    private boolean runStartedServices() {
        ShadowApplication shadowApp = shadowOf(app);
        boolean changed = false;
        Intent intent;
        while ((intent = shadowApp.getNextStartedService()) != null) {
            startService(intent);
            changed = true;
        }
        for (Iterator<ServiceController<? extends Service>> it = services.values().iterator(); it.hasNext(); ) {
            ServiceController<? extends Service> controller = it.next();
            if (shadowOf(controller.get()).isStoppedBySelf()) {
                controller.destroy();
                it.remove();
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Runs the main looper's due work, started services and background work until the app is
     * quiet (at most about five seconds). Delayed messages stay for their time.
     */
    public void settle() {
        try {
            int quiet = 0;
            for (int round = 0; round < 1000 && quiet < 3; round++) {
                shadowOf(Looper.getMainLooper()).idle();
                boolean changed = runStartedServices();
                if (pendingTasks.get() > 0) {
                    quiet = 0;
                    Thread.sleep(5);
                } else if (changed || !shadowOf(Looper.getMainLooper()).isIdle()) {
                    quiet = 0;
                } else {
                    quiet++;
                }
            }
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Lets the given time pass (music plays, tracks complete), settling every 100 ms. */
    public void play(long ms) {
        for (long left = ms; left > 0; left -= 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(100, left)));
            settle();
        }
    }

    /** Fires the alarms whose time has come (wall clock: the real time here), then settles. */
    public void fireDueAlarms() {
        fireAlarmsDueAt(System.currentTimeMillis());
    }

    /**
     * Fires the alarms due when the wall clock shows the given time (RTC alarms; elapsed-time
     * alarms by the device's clock), then settles. Robolectric keeps one alarm list per context:
     * those of the application, its activities and its services are all looked at.
     */
    public void fireAlarmsDueAt(long wallTimeMs) {
        List<Context> contexts = new ArrayList<>(activities);
        contexts.add(app);
        for (ServiceController<? extends Service> controller : services.values()) contexts.add(controller.get());
        for (Context context : contexts) {
            ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
            for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
                boolean wallClock = alarm.getType() == AlarmManager.RTC || alarm.getType() == AlarmManager.RTC_WAKEUP;
                if (alarm.getTriggerAtMs() <= (wallClock ? wallTimeMs : SystemClock.elapsedRealtime())) {
                    alarms.fireAlarm(alarm);
                }
            }
        }
        settle();
    }

    /**
     * Taps a button of the playback notification, as Android does: sends the PendingIntent that
     * NotificationService made for that action ("ACTION_PLAY", "ACTION_PAUSE", "ACTION_NEXT",
     * "ACTION_BACK" or "ACTION_HIDE"), then settles. Android starts the service the intent
     * resolves to; Robolectric's send() would refuse the implicit intent.
     */
    public void tapNotification(String action) {
        PendingIntent button = PendingIntent.getService(app, 1,
                new Intent(app.getPackageName() + "." + action), PendingIntent.FLAG_NO_CREATE);
        if (button == null) throw new IllegalStateException("The notification has no " + action + " button");
        startService(shadowOf(button).getSavedIntent());
        settle();
    }

    /** Draws the activity's window into target/NAME.png and returns that file (needs graphics mode NATIVE). */
    public static File screenshot(Activity activity, String name) throws IOException {
        View decor = activity.getWindow().getDecorView();
        if (decor.getWidth() == 0) {
            DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
            decor.measure(View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(metrics.heightPixels, View.MeasureSpec.EXACTLY));
            decor.layout(0, 0, metrics.widthPixels, metrics.heightPixels);
        }
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File file = new File("target", name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** The texts the activity's screen shows (tab titles included), one per line, top to bottom. */
    public static String describe(Activity activity) {
        return describe(activity.getWindow().getDecorView());
    }

    /** The texts shown inside the view (a dialog's window, a row...), one per line, in view order. */
    public static String describe(View view) {
        StringBuilder text = new StringBuilder();
        collectTexts(view, text);
        return text.toString();
    }

    private static void collectTexts(View view, StringBuilder text) {
        if (view.getVisibility() != View.VISIBLE || !view.getGlobalVisibleRect(new Rect())) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }
}
