/*
 * Runs the app end to end in Robolectric: launch follows the launcher intent and each intent the
 * app starts after it, settle waits between steps, and report reads the last screen. The field top
 * carries the newest activity's controller from launch to launch and on to report, so report must
 * come after every launch.
 */
package tuba.tools.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.androidannotations.api.BackgroundExecutor;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Executor;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * The start: runs the app in its host as a user does. It fires the manifest's launcher intent, lets
 * the host run (main looper, background work, each activity the app starts) and, given a file
 * (-Dstart.file=PATH), delivers it to the app as another app's ACTION_VIEW intent. It prints the
 * title and visible texts of the screen it reaches and writes a PNG of it (-Dstart.png=PATH).
 */
@RunWith(HostRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    private final Application app = RuntimeEnvironment.getApplication();

    private ActivityController<? extends Activity> top;

    @Test
    public void start() throws Exception {
        // As a user answering the system's permission dialog.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        // The empty default means no file was given, and then only the launcher intent runs.
        String file = System.getProperty("start.file", "");
        if (!file.isEmpty()) {
            Intent view = new Intent(Intent.ACTION_VIEW);
            // Made absolute so the URI carries a full path whatever the working folder is.
            view.setDataAndType(Uri.fromFile(new File(file).getAbsoluteFile()), "application/octet-stream");
            launch(view);
        }
        report(top.get());
    }

    /** Starts the activity an intent resolves to, then every activity the app starts after it. */
    private void launch(Intent intent) throws Exception {
        while (intent != null) {
            // The intent must resolve to an activity of the app; otherwise info is null.
            ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
            Class<? extends Activity> type = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
            ActivityController<? extends Activity> previous = top;
            top = Robolectric.buildActivity(type, intent).setup();
            // A finishing activity is left alone; any other is paused and stopped once the new one
            // is up.
            if (previous != null && !previous.get().isFinishing()) {
                previous.pause().stop();
            }
            settle();
            // The next intent the app started, or null, which ends the loop.
            intent = shadowOf(app).getNextStartedActivity();
        }
    }

    /** Runs the main looper until it and the background executors have nothing left to do. */
    private static void settle() throws InterruptedException {
        // A cap of one minute, after which settle returns even with work still running.
        long end = System.currentTimeMillis() + 60000;
        int quiet = 0;
        while (quiet < 3 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(200);
            boolean busy = active(BackgroundExecutor.DEFAULT_EXECUTOR) || active(AsyncTask.THREAD_POOL_EXECUTOR)
                    || !shadowOf(Looper.getMainLooper()).isIdle();
            // Three quiet rounds in a row are needed and any busy round starts the count again:
            // busy, quiet, quiet, quiet returns after four rounds, about 800 ms of sleep.
            quiet = busy ? 0 : quiet + 1;
        }
    }

    private static boolean active(Executor executor) {
        // Only a ThreadPoolExecutor reports running tasks; other executors count as idle, and
        // queued tasks not yet running are not counted.
        return executor instanceof ThreadPoolExecutor && ((ThreadPoolExecutor) executor).getActiveCount() > 0;
    }

    private void report(Activity activity) throws Exception {
        View decor = activity.getWindow().getDecorView();
        Toolbar toolbar = find(decor, Toolbar.class);
        // The first Toolbar found depth-first supplies the title; with none, the activity's own
        // title is used.
        CharSequence title = toolbar != null ? toolbar.getTitle() : activity.getTitle();
        System.out.println("Screen: " + activity.getClass().getSimpleName());
        System.out.println("Title: " + (title != null ? title : ""));
        printTexts(decor);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog:");
            printTexts(dialog.getWindow().getDecorView());
        }
        // The latest toast of the whole run is printed, even one shown on an earlier screen.
        if (ShadowToast.getLatestToast() != null) {
            System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        }
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // Relative paths, the default too, resolve against the working folder; the printed path is
        // that full one.
        File png = new File(System.getProperty("start.png", "start.png")).getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + png);
    }

    private static void printTexts(View view) {
        // isShown is false when the view or any ancestor is not visible, so a hidden branch prints
        // nothing below it.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }

    private static <T extends View> T find(View view, Class<T> type) {
        // Pre-order, depth-first: the view itself is tested before its children, and the first
        // match wins.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
