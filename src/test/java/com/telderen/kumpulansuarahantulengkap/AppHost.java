/*
 * Test support that stands in for the launcher and the system around a Robolectric app. launch
 * finds a MAIN/LAUNCHER activity and resets the shared state a new process would not carry over.
 * It creates the bound services so their binders are registered before the screen binds, then
 * builds and resumes the activity. pump alternates idling the main looper with delivering started
 * service intents until neither has work left. The services map is shared by launch, service and
 * deliver, so a test, the screen and every delivered intent meet the same service instance.
 */
package com.telderen.kumpulansuarahantulengkap;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.IBinder;
import android.os.Looper;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Plays the device's part that Robolectric leaves out: it starts a screen as the launcher does,
 * creates the real services the app starts or binds, hands bound connections the real binder,
 * delivers each started intent, and tells Robolectric's MediaPlayer what each sound holds.
 */
public final class AppHost {
    /**
     * The services of the app that the screens bind; created before a screen starts. Robolectric
     * hands one binder to every bindService, so only these register theirs.
     */
    private static final Class<?>[] BOUND_SERVICES = { AudioService.class };

    /**
     * Keyed by class name; cleared at each launch so a test never gets an instance that a previous
     * test created.
     */
    private static final Map<String, Service> services = new HashMap<>();

    private AppHost() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The MAIN/LAUNCHER activities of the manifest, in its order. */
    public static List<String> launcherActivities() {
        // setPackage restricts the query to this app's own activities.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app().getPackageName());
        List<String> names = new ArrayList<>();
        for (ResolveInfo info : app().getPackageManager().queryIntentActivities(main, PackageManager.MATCH_ALL)) {
            names.add(info.activityInfo.name);
        }
        return names;
    }

    /** Starts the launcher activity whose class name ends with name (the first one for null). */
    public static ActivityController<? extends Activity> launch(String name, Intent extras) throws ClassNotFoundException {
        String found = null;
        for (String activity : launcherActivities()) {
            // The dot before name keeps a simple name from matching a longer class name that
            // merely ends the same way; equals accepts a full class name; a null name takes the
            // first activity found.
            if (name == null || activity.endsWith("." + name) || activity.equals(name)) {
                found = activity;
                break;
            }
        }
        if (found == null) {
            throw new ClassNotFoundException("no launcher activity " + name + " in " + launcherActivities());
        }
        // Every data source is reported as 3000 ms long with no preparation delay, which is why
        // the screens show a total time of 0:03.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        services.clear();
        // A new app process has a new LocalBroadcastManager: the last test's receivers must not hear this one.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // Created before setup so the binders are already registered when the activity binds
        // during its start.
        for (Class<?> cls : BOUND_SERVICES) {
            service(cls);
        }
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app(), found).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (extras != null) {
            intent.putExtras(extras);
        }
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(found);
        // setup takes the activity through create, start, resume and becoming visible.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
        // Services started while the screen came up are delivered before the test looks at
        // anything.
        pump();
        return controller;
    }

    /** The app's running instance of a service, created (a bound one's binder registered) on first use. */
    @SuppressWarnings("unchecked")
    public static <T extends Service> T service(Class<?> cls) {
        Service service = services.get(cls.getName());
        if (service == null) {
            Intent intent = new Intent(app(), cls);
            // create() runs the service's onCreate; onBind below is called once here, only to
            // obtain the binder for registration.
            service = (Service) Robolectric.buildService((Class<T>) cls, intent).create().get();
            services.put(cls.getName(), service);
            IBinder binder = service.onBind(intent);
            if (binder != null && Arrays.asList(BOUND_SERVICES).contains(cls)) {
                shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), cls), binder);
            }
        }
        return (T) service;
    }

    /** Delivers every started intent to its service and runs the main thread until all is quiet. */
    public static void pump() {
        // At most 100 rounds, so services that keep starting each other cannot loop forever; after
        // the last round the method returns without complaint.
        for (int round = 0; round < 100; round++) {
            // Idling first runs posted work, which may itself start services.
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(app()).getNextStartedService();
            if (next == null) {
                // Work done by a delivered intent can post more messages; idle once more and stop
                // only if that started nothing new, peek leaving any new intent queued for the
                // next round.
                shadowOf(Looper.getMainLooper()).idle();
                if (shadowOf(app()).peekNextStartedService() == null) {
                    return;
                }
                continue;
            }
            deliver(next);
        }
    }

    private static void deliver(Intent intent) {
        ComponentName component = intent.getComponent();
        // An intent without an explicit component is dropped, since no class can be looked up for
        // it.
        if (component == null) {
            return;
        }
        Class<?> cls;
        try {
            cls = Class.forName(component.getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        Service service = service(cls);
        // Every delivery uses flags 0 and start id 1.
        service.onStartCommand(intent, 0, 1);
        if (service instanceof IntentService) {
            // onHandleIntent runs on the service's own worker thread: wait for it.
            Looper looper = ReflectionHelpers.getField(service, "mServiceLooper");
            // mServiceLooper is IntentService's own field, read reflectively; idling that looper
            // runs the queued onHandleIntent calls.
            shadowOf(looper).idle();
        }
    }

    /** A local server (127.0.0.1, any free port) answering path with body; the caller stops it. */
    public static HttpServer serve(String path, byte[] body) throws IOException {
        // Port 0 makes the system choose a free port, and backlog 0 leaves the queue length to the
        // system default; url reads the chosen port back.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext(path, exchange -> {
            // The exact length is sent; an empty body passes 0, which HttpServer takes as a
            // chunked response that carries no data.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    /** A context-menu item of the given group, whose id carries the track position. */
    public static RoboMenuItem menuItem(int group, int position) {
        // RoboMenuItem's constructor sets the item id, so the position comes back as getItemId().
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        return item;
    }

    /** The URL of path on a local server. */
    public static String url(HttpServer server, String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** All the bytes of in, which is closed. */
    public static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // Reads in 8 KB blocks until read returns -1 at the end of the stream.
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    /** The texts a screen shows, in layout order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // An invisible or gone view hides its whole subtree, so none of its children are visited.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof RecyclerView && ((RecyclerView) view).getAdapter() != null) {
            // A RecyclerView is summarized by its adapter's count, such as "[3 items]", and its
            // laid-out rows are then still walked as children.
            texts.add("[" + ((RecyclerView) view).getAdapter().getItemCount() + " items]");
        }
        if (view instanceof ImageView && ((ImageView) view).getDrawable() instanceof BitmapDrawable) {
            Bitmap bitmap = ((BitmapDrawable) ((ImageView) view).getDrawable()).getBitmap();
            // A bitmap image is shown by its size, such as "[image 48x48]"; other drawables add
            // nothing.
            texts.add("[image " + bitmap.getWidth() + "x" + bitmap.getHeight() + "]");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Visiting children in index order gives the list its layout order.
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }
}
