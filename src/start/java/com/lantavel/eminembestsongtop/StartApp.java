/*
 * Registers a binder for every non-IntentService service before launching anything, so that binds
 * made while screens start receive one. Controllers are kept by class name, so a service that
 * answered binds is the same instance that later gets its start commands. The main looper is idled
 * after each launch and each handled intent, so that posted work, such as service connections and
 * broadcasts, runs before the next step. After that it prints the visible text depth-first and
 * renders the decor view at the display size into a PNG.
 */
package com.lantavel.eminembestsongtop;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * Starts the app in its host, Robolectric, as a device would: it launches the manifest's launcher
 * activity, optionally taps the button of the section named by -Dsection, runs the services the app
 * starts and answers its binds, then prints the text on the screen and writes it to
 * target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    /**
     * Shared by bindable and runServices; keyed by class name, each service gets at most one
     * controller.
     */
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Every data source plays for three minutes, as a device would report its length.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180000, 0));
        // This must come before the launch, or binds made during the activity's setup would find
        // no binder.
        for (ServiceInfo info : app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES).services) {
            bindable(app, info.name);
        }
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = launch(launch);
        String section = System.getProperty("section", "");
        if (!section.isEmpty()) {
            // The resource name is built from the property: for example, -Dsection=audio looks up
            // the string audio_activity_title. getIdentifier returns 0 for a missing name, and
            // getString then throws.
            String title = app.getString(app.getResources().getIdentifier(
                    section + "_activity_title", "string", app.getPackageName()));
            // The first TextView in depth-first order whose text equals the title receives the
            // click.
            find(activity.getWindow().getDecorView(), title).performClick();
            // Under Robolectric the click only records the started intent, so the next screen is
            // built here from that intent.
            activity = launch(shadowOf(activity).getNextStartedActivity());
        }
        // This runs after the final screen is up, so it also handles the services that screen
        // started.
        runServices(app);
        print(activity.getWindow().getDecorView());
        writePng(activity.getWindow().getDecorView(), new File("target/screen.png"));
    }

    private Activity launch(Intent intent) throws ClassNotFoundException {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type =
                (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // setup() drives the activity through create, start, postCreate, resume and visible.
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Creates a bound service that is in the build and answers binds to it with its binder. */
    private void bindable(Application app, String name) {
        try {
            Class<?> type = Class.forName(name);
            // IntentServices get no binder; runServices builds a fresh one for each intent it
            // handles.
            if (IntentService.class.isAssignableFrom(type)) {
                return;
            }
            ServiceController<? extends Service> controller = controller(type);
            ComponentName component = new ComponentName(app, name);
            // onBind is called once, on a created service, and its binder answers every bind
            // registered below.
            IBinder binder = controller.get().onBind(new Intent());
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(component), component, binder);
            // The screens bind AudioCacheService with its START action, which it ignores when started.
            if (type == AudioCacheService.class) {
                shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent("com.lantavel.eminembestsongtop.AudioCache.action.START").setComponent(component), component, binder);
            }
            // The screens bind AudioService with several actions: every other bind reaches it.
            if (type == AudioService.class) {
                shadowOf(app).setComponentNameAndServiceForBindService(component, binder);
            }
        } catch (ClassNotFoundException notInTheBuild) {
            // A service the manifest declares whose class is not in the build does not answer.
        }
    }

    @SuppressWarnings("unchecked")
    private ServiceController<? extends Service> controller(Class<?> type) {
        ServiceController<? extends Service> controller = running.get(type.getName());
        if (controller == null) {
            // create() runs the service's onCreate exactly once, before it is used for onBind or
            // startCommand.
            controller = Robolectric.buildService((Class<? extends Service>) type).create();
            running.put(type.getName(), controller);
        }
        return controller;
    }

    /** Hands each started intent to its service until the app starts no more. */
    private void runServices(Application app) throws Exception {
        Intent intent;
        shadowOf(Looper.getMainLooper()).idle();
        // The queue of started services is drained one intent at a time; handling an intent may
        // add more to it.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            if (IntentService.class.isAssignableFrom(type)) {
                // onHandleIntent is invoked directly on this thread, which keeps the order
                // deterministic. getDeclaredMethod searches only the class itself, so the service
                // class must declare that method.
                Service service = Robolectric.buildService((Class<? extends Service>) type, intent).create().get();
                Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
            } else {
                // The start goes to the cached instance with flags 0 and start id 1.
                controller(type).withIntent(intent).startCommand(0, 1);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static View find(View view, String text) {
        // contentEquals compares by characters, so styled text still matches a plain string.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void print(View view) {
        // A view that is not VISIBLE hides its whole subtree, so none of its text is printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private static void writePng(View view, File file) throws Exception {
        int width = view.getResources().getDisplayMetrics().widthPixels;
        int height = view.getResources().getDisplayMetrics().heightPixels;
        // Exact specs at the display size force a full-screen layout, whatever layout the view had
        // before.
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // FileOutputStream fails if the target directory does not exist.
        try (FileOutputStream out = new FileOutputStream(file)) {
            // For PNG the quality argument is ignored, because the format is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to " + file.getPath());
    }
}
