package com.xy.sdk;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.FrameLayout;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

/**
 * Starts the ad server stand-in once, initialises the SDK for each test as a host app does, and
 * hosts Views in an activity.
 */
public abstract class AdTestSupport {
    /** The stand-in's log: one line per request it got. */
    private static final List<String> served = new CopyOnWriteArrayList<>();
    private static Process server;

    protected Application app;
    protected String shownUrl;
    protected ActivityController<Activity> controller;
    protected final List<String> events = new CopyOnWriteArrayList<>();

    public static synchronized void startServer() throws Exception {
        if (server != null) return;
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/AdServer.java")
                .redirectErrorStream(true).start();
        final BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
        String banner = out.readLine();
        assertTrue("ad server stand-in: " + banner, banner != null && banner.contains("listening"));
        Thread reader = new Thread(() -> {
            try {
                for (String line; (line = out.readLine()) != null; ) served.add(line);
            } catch (Exception ignored) {
                // the stand-in has stopped
            }
        });
        reader.setDaemon(true);
        reader.start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
    }

    /** SDK.init runs once per process; Robolectric gives each test a new application. */
    public static void initSdk(Application app) throws Exception {
        Field initialized = SDK.class.getDeclaredField("initialized");
        initialized.setAccessible(true);
        ((AtomicBoolean) initialized.get(null)).set(false);
        SDK.init(app);
    }

    @Before
    public void setUpSdk() throws Exception {
        startServer();
        served.clear();
        app = RuntimeEnvironment.getApplication();
        initSdk(app);
    }

    /** Runs the main looper until the condition holds; the SDK's requests run on real threads. */
    public static void await(String what, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("waited for " + what, condition.getAsBoolean());
    }

    public static String servedLine(String part) {
        for (String line : served) {
            if (line.contains(part)) return line;
        }
        return null;
    }

    public static int servedCount(String part) {
        int count = 0;
        for (String line : served) {
            if (line.contains(part)) count++;
        }
        return count;
    }

    /** Calls a method of a page bridge by its name, as the page's script does. */
    public static void call(Object target, String name, Object... args) throws Exception {
        for (Method method : target.getClass().getDeclaredMethods()) {
            if (method.getName().equals(name)) {
                method.setAccessible(true);
                method.invoke(target, args);
                return;
            }
        }
        throw new NoSuchMethodException(name);
    }

    /**
     * Gives the web view its frame as the platform's WebView provider does on layout; Robolectric's
     * provider leaves it at 0x0.
     */
    public static void frame(android.view.View webView, int width, int height) throws Exception {
        Field right = android.view.View.class.getDeclaredField("mRight");
        Field bottom = android.view.View.class.getDeclaredField("mBottom");
        right.setAccessible(true);
        bottom.setAccessible(true);
        right.setInt(webView, width);
        bottom.setInt(webView, height);
    }

    /** Makes an app of the package take the intent. */
    protected void resolvedBy(Intent intent, String packageName) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".Main";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    /** Loads the unit into the view and plays the finished page, as the web view would. */
    protected View loadAndRender(View view, String unit, boolean autoShow) throws Exception {
        view.load(unit, autoShow);
        await("onLoaded", () -> events.contains("onLoaded"));
        ShadowWebView web = shadowOf(view.webView);
        if (!autoShow) {
            assertNull(web.getLastLoadedUrl());
            view.render();
        }
        await("the ad in the web view", () -> web.getLastLoadedUrl() != null || web.getLastLoadDataWithBaseURL() != null);
        shownUrl = web.getLastLoadedUrl();
        web.getWebViewClient().onPageFinished(view.webView, shownUrl);
        await("onRendered", () -> events.contains("onRendered"));
        frame(view.webView, view.getWidth(), view.getHeight());
        return view;
    }

    /** A tap on the page, then the navigation that it starts. */
    protected static void click(View view, String url) {
        WebView web = view.webView;
        web.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 20, 0));
        web.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 12, 22, 0));
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url));
    }

    /** A listener of the given type that records the name of each call. */
    @SuppressWarnings("unchecked")
    protected <T> T recorder(Class<T> type) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            if (method.getDeclaringClass() == Object.class) return method.invoke(this, args);
            events.add(method.getName());
            return null;
        });
    }

    /** A View in a focused activity, as a host app lays it out, listened to by the recorder. */
    protected View hostView(Size size) {
        controller = Robolectric.buildActivity(Activity.class).setup();
        Activity activity = controller.get();
        FrameLayout layout = new FrameLayout(activity);
        activity.setContentView(layout);
        View view = new View(activity);
        view.setSize(size);
        view.setListener(recorder(Listener.class));
        layout.addView(view, new FrameLayout.LayoutParams(size.getWidthInPixels(), size.getHeightInPixels()));
        controller.windowFocusChanged(true);
        shadowOf(Looper.getMainLooper()).idle();
        return view;
    }
}
