package com.teltano.mondico;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.test.core.app.ApplicationProvider;

import com.dynseolibrary.platform.server.ResourceServer;
import com.teltano.stimart.common.models.Person;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.BindException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The app's host under Robolectric, as the start command and the tests use it: it starts the
 * stand-in resource server, launches the manifest's launcher activity and plays the activity
 * manager's part, running each activity of the app that is started for a result and handing its
 * result back. Other intents (links, mails, camera, gallery) are only recorded in {@link #opened}.
 */
public class AppHost {

    public static final int SERVER_PORT = 8765;
    public static final File PACK = new File("stubs/resources-pack");

    public ActivityController<? extends Activity> controller;
    public MainActivity activity;
    public final List<Intent> opened = new ArrayList<>();

    public static void startResourceServer() {
        try {
            ResourceServer.start(SERVER_PORT, PACK);
        } catch (BindException e) {
            // Already serving the same pack for an earlier test of this JVM.
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Launches the app as its launcher icon does and lets its startup flow run to rest. */
    public MainActivity launch() throws Exception {
        startResourceServer();
        // Static state of an earlier test of this JVM is not the app's on a first start.
        Person.currentPerson = null;
        // FileProvider keeps the roots of the first data folder it saw; each test has its own.
        Field providerRoots = FileProvider.class.getDeclaredField("sCache");
        providerRoots.setAccessible(true);
        ((Map<?, ?>) providerRoots.get(null)).clear();
        // AsyncTasks run at once on the calling thread, so that each step of the flow has ended
        // when the main looper rests.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Application app = ApplicationProvider.getApplicationContext();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcherClass =
                Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        controller = Robolectric.buildActivity(launcherClass, launcher).setup();
        activity = (MainActivity) controller.get();
        settle();
        return activity;
    }

    /** The system recreates the activity, as on a rotation, restoring its fragments and dialogs. */
    public MainActivity recreate() throws Exception {
        controller.recreate();
        activity = (MainActivity) controller.get();
        settle();
        return activity;
    }

    /** Idles the main looper, running the activities the app starts, until nothing is left to do. */
    public void settle() throws Exception {
        for (int quiet = 0, round = 0; quiet < 3 && round < 500; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (runStartedActivity()) {
                quiet = 0;
            } else if (shadowOf(Looper.getMainLooper()).isIdle()) {
                quiet++;
                Thread.sleep(10);
            }
        }
    }

    private boolean runStartedActivity() throws Exception {
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        if (started == null) {
            return false;
        }
        Intent intent = started.intent;
        if (intent.getComponent() == null || started.requestCode < 0) {
            opened.add(intent);
            return true;
        }
        // An activity of the app covers the main one until it finishes with its result.
        controller.pause().stop();
        ActivityController<? extends Activity> child = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
        for (int round = 0; round < 500 && !child.get().isFinishing(); round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(activity).receiveResult(intent, shadowOf(child.get()).getResultCode(),
                shadowOf(child.get()).getResultIntent());
        child.pause().stop().destroy();
        controller.restart().resume();
        return true;
    }

    /** What the screen shows: toolbar title, home texts, toasts and open dialogs. */
    public String describe() {
        StringBuilder text = new StringBuilder();
        View toolbar = activity.findViewById(R.id.toolbar);
        text.append("Toolbar (").append(toolbar.getVisibility() == View.VISIBLE ? "shown" : "hidden")
                .append("): ").append(textOf(activity.findViewById(R.id.toolbar_text))).append('\n');
        View home = activity.findViewById(R.id.presentation);
        if (home != null) {
            text.append("Home: ").append(textOf(activity.findViewById(R.id.button_connection)))
                    .append(" | ").append(textOf(home)).append('\n');
            text.append("Home drawer: ").append(textOf(activity.findViewById(R.id.name_drawer))).append('\n');
        }
        List<Toast> toasts = shadowOf((Application) ApplicationProvider.getApplicationContext()).getShownToasts();
        for (Toast toast : toasts) {
            String toastText = toast.getView() != null ? textOf(toast.getView()) : null;
            text.append("Toast: ").append(toastText != null && !toastText.isEmpty()
                    ? toastText : org.robolectric.shadows.ShadowToast.getTextOfLatestToast()).append('\n');
        }
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                text.append("Dialog: ").append(dialog instanceof AlertDialog || dialog instanceof androidx.appcompat.app.AlertDialog
                        ? textOf(dialog.getWindow().getDecorView()) : textOf(dialog.findViewById(android.R.id.content)))
                        .append('\n');
            }
        }
        for (Intent intent : opened) {
            text.append("Opened: ").append(intent).append('\n');
        }
        return text.toString();
    }

    /** The texts of a view and its visible children, joined. */
    public static String textOf(View view) {
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder text = new StringBuilder();
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                String child = textOf(group.getChildAt(i));
                if (!child.isEmpty()) {
                    text.append(text.length() > 0 ? " / " : "").append(child);
                }
            }
        }
        return text.toString();
    }

    /** Draws the activity's window into a PNG file. */
    public void savePng(File file) throws IOException {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
