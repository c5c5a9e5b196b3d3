/*
 * Runs one app's launcher activity under Robolectric for a scripted session. start picks the
 * launcher from -Dprogram, installs a SecurityManager that turns System.exit into a
 * SecurityException, and starts StubServer. It then alternates doStep and settle for each click
 * and saves PNG pictures of the window and any showing dialog under target. settle drives the main
 * looper and calls follow, which launches in-package activities, answers camera, gallery and crop
 * intents through answer, and grants permission requests. The fields carry the current controller
 * and activity, the counts printNew has already printed, and whether the app tried to exit.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import stubs.server.StubServer;

/**
 * Starts one program with the stand-in server up, does the clicks named on the command line and
 * prints what the screen shows: mvn test -Dtest=Start -Dprogram=game|demo|ads -Dclicks="btn_login,Pay,back"
 */
@RunWith(AppRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    // Tags the framework and Robolectric log with; every other tag is the app's or a stand-in's.
    private static final List<String> FRAMEWORK_TAGS =
            Arrays.asList("SystemFonts", "OverlayConfig", "LifecycleMonitor", "WindowOnBackDispatcher");

    /**
     * The shadow of this application records started activities and shown toasts, which follow and
     * printNew read.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<? extends Activity> controller;
    private Activity current;
    /**
     * Counts of ShadowLog entries and toasts already printed, kept across calls so printNew prints
     * each one only once.
     */
    private int logsShown;
    private int toastsShown;
    /**
     * Set by exitAsked once the app called System.exit; every later click is then skipped, and no
     * more steps run against the app.
     */
    private boolean exited;
    /**
     * The last permission request already answered, compared by identity so follow grants each
     * request only once.
     */
    private ShadowActivity.PermissionsRequest permissionsAnswered;

    @Test
    public void start() throws Exception {
        // An unknown name gives a null launcher and fails before the security manager or
        // StubServer is touched.
        String program = System.getProperty("program", "game");
        String launcher = program.equals("game") ? "com.galrolor.domination.PermissionActivity"
                : program.equals("demo") ? "com.norvofen.demo.LogoActivity"
                : program.equals("ads") ? "com.games.gp.sdks.test.MainActivity" : null;
        if (launcher == null) {
            throw new IllegalArgumentException("-Dprogram must be game, demo or ads, not " + program);
        }
        SecurityManager before = System.getSecurityManager();
        // Both checkPermission overrides allow everything, so only exits are refused; checkExit
        // turns the app's System.exit into a SecurityException that exitAsked recognizes instead
        // of ending the JVM.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkPermission(Permission perm, Object context) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("System.exit(" + status + ")");
            }
        });
        try {
            StubServer.start();
            System.out.println("== launch " + launcher);
            launch(new Intent(app, Class.forName(launcher)));
            settle();
            // With no -Dclicks, "".split(",") gives one empty string, which the length check
            // skips, so only the launch and its settle run.
            for (String step : System.getProperty("clicks", "").split(",")) {
                step = step.trim();
                if (step.length() > 0) {
                    System.out.println("== " + step + (exited ? ": skipped, the app has ended" : ""));
                    if (!exited) {
                        // A RuntimeException from a click is either an exit request, which marks
                        // the app as ended, or is rethrown by exitAsked.
                        try {
                            doStep(step);
                        } catch (RuntimeException e) {
                            exitAsked(e);
                        }
                        settle();
                    }
                }
            }
            File target = new File(System.getProperty("user.dir"), "target");
            savePicture(current.getWindow().getDecorView(), new File(target, "start-" + program + ".png"));
            File dialogPicture = new File(target, "start-" + program + "-dialog.png");
            // An older dialog picture is deleted first, so a file left by an earlier run is not
            // taken for this run's dialog.
            dialogPicture.delete();
            if (showingDialog() != null) {
                savePicture(showingDialog().getWindow().getDecorView(), dialogPicture);
            }
        } finally {
            // The previous security manager is restored even when a step or picture fails.
            System.setSecurityManager(before);
        }
    }

    /**
     * Mimics an activity switch: the new activity is built, the old one paused, the new one set
     * up, then the old one stopped. The old one is destroyed only if it called finish.
     */
    private void launch(Intent intent) throws Exception {
        ActivityController<? extends Activity> previous = controller;
        controller = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
        current = controller.get();
        if (previous != null) {
            previous.pause();
        }
        controller.setup();
        if (previous != null) {
            previous.stop();
            if (previous.get().isFinishing()) {
                previous.destroy();
            }
        }
    }

    /**
     * Resolves a step in a fixed order: back, engine, an item of the showing list dialog, text
     * inside the dialog, an id in the current activity, then text in the activity. Example: "Pay"
     * with no dialog gives no items and, unless the app has an id named Pay, id 0, so the
     * activity's views are searched for a TextView reading Pay.
     */
    private void doStep(String step) throws Exception {
        Dialog dialog = showingDialog();
        if (step.equals("back")) {
            if (dialog != null) {
                dialog.onBackPressed();
            } else {
                current.onBackPressed();
            }
            return;
        }
        if (step.equals("engine")) {
            new UnityEngine(this).run(current);
            return;
        }
        // items(null) is empty, so this only matches while a list dialog shows, and the index
        // doubles as the list position to click.
        int item = items(dialog).indexOf(step);
        if (item >= 0) {
            ListView list = ((AlertDialog) dialog).getListView();
            list.performItemClick(list.getChildAt(item), item, list.getItemIdAtPosition(item));
            return;
        }
        View view = dialog != null ? findByText(dialog.getWindow().getDecorView(), step) : null;
        // getIdentifier returns 0 for a name that is not an id in the app's package, so plain
        // button texts fall through to the text search.
        int id = current.getResources().getIdentifier(step, "id", current.getPackageName());
        if (view == null && id != 0) {
            view = current.findViewById(id);
        }
        if (view == null) {
            view = findByText(current.getWindow().getDecorView(), step);
        }
        if (view != null) {
            view.performClick();
        } else {
            System.out.println("no view, button or item \"" + step + "\" here: step skipped");
        }
    }

    /**
     * Walks the cause chain looking for a SecurityException, the mark the checkExit override
     * leaves; any other exception is rethrown unchanged.
     */
    private void exitAsked(RuntimeException e) {
        Throwable cause = e;
        while (cause != null && !(cause instanceof SecurityException)) {
            cause = cause.getCause();
        }
        if (cause == null) {
            throw e;
        }
        exited = true;
        System.out.println("the app asked to exit (" + cause.getMessage() + ")");
    }

    /** Runs the main looper (up to 10 s of its clock) and follows started activities until quiet, at most 10 s. */
    void settle() throws Exception {
        // Two limits: clockLimit caps the looper's simulated uptime, and end caps real time.
        long clockLimit = SystemClock.uptimeMillis() + 10000;
        long end = System.currentTimeMillis() + 10000;
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // The loop ends after 15 quiet rounds in a row, each followed by a 100 ms sleep, which is
        // about 1.5 s with no new log and no activity move, or after 10 s of real time.
        for (int quiet = 0; quiet < 15 && System.currentTimeMillis() < end; ) {
            // The log count before idling shows whether this round produced anything.
            int logs = ShadowLog.getLogs().size();
            try {
                looper.idle();
                // Runs each delayed task due within clockLimit by advancing the clock to it; the
                // loop stops when the next time is not positive or lies past the limit.
                for (long next = looper.getNextScheduledTaskTime().toMillis(); next > 0 && next <= clockLimit;
                        next = looper.getNextScheduledTaskTime().toMillis()) {
                    // Math.max keeps the idle time from going negative when a task is already due.
                    looper.idleFor(Math.max(0, next - SystemClock.uptimeMillis()), TimeUnit.MILLISECONDS);
                }
            } catch (RuntimeException e) {
                exitAsked(e);
            }
            printNew();
            // Any activity move or new log resets the count; a quiet round sleeps so worker
            // threads can post to the looper before the next round.
            if (follow() || ShadowLog.getLogs().size() != logs) {
                quiet = 0;
            } else {
                quiet++;
                Thread.sleep(100);
            }
        }
        // Prints the visible texts of the current window, plus any showing dialog, after each
        // settle.
        System.out.println("screen " + current.getLocalClassName() + (current.isFinishing() ? " (finished)" : "") + ": "
                + texts(current.getWindow().getDecorView()));
        if (showingDialog() != null) {
            System.out.println("dialog: " + texts(showingDialog().getWindow().getDecorView()));
        }
    }

    /** Opens the app's own activities; answers the permission, camera, gallery and crop screens. */
    private boolean follow() throws Exception {
        boolean moved = false;
        // Drains every started intent: those for this package are launched, permission intents are
        // left to the check below, and the rest go to answer or are only reported.
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; moved = true) {
            ComponentName component = intent.getComponent();
            if (component != null && component.getPackageName().equals(app.getPackageName())) {
                System.out.println("activity started: " + component.getClassName());
                launch(intent);
            } else if (!"android.content.pm.action.REQUEST_PERMISSIONS".equals(intent.getAction()) && !answer(intent)) {
                System.out.println("screen asked for (not on this machine): " + intent);
            }
        }
        // Robolectric keeps the last request on the activity. It is answered once, by granting
        // every permission and passing a zero-filled array, zero being PERMISSION_GRANTED.
        ShadowActivity.PermissionsRequest request = shadowOf(current).getLastRequestedPermission();
        if (request != null && request != permissionsAnswered) {
            permissionsAnswered = request;
            shadowOf(app).grantPermissions(request.requestedPermissions);
            System.out.println("permission request " + Arrays.asList(request.requestedPermissions) + ": granted");
            current.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                    new int[request.requestedPermissions.length]);
            moved = true;
        }
        return moved;
    }

    /**
     * Answers three outside screens. The camera gets a blue JPEG written at EXTRA_OUTPUT. The
     * gallery gets a green JPEG in the cache and returns its URI. Crop scales its input to outputX
     * by outputY as a PNG at output. Returns false for any other intent, so the caller reports it.
     */
    private boolean answer(Intent intent) throws IOException {
        int result = Activity.RESULT_OK;
        Intent data = null;
        if (MediaStore.ACTION_IMAGE_CAPTURE.equals(intent.getAction())) {
            Uri output = intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            writePicture(picture(Color.BLUE), Bitmap.CompressFormat.JPEG, new File(output.getPath()));
            System.out.println("camera: took a picture into " + output.getPath());
        } else if (Intent.ACTION_PICK.equals(intent.getAction())) {
            File file = new File(app.getCacheDir(), "gallery.jpg");
            writePicture(picture(Color.GREEN), Bitmap.CompressFormat.JPEG, file);
            data = new Intent().setData(Uri.fromFile(file));
            System.out.println("gallery: picked " + data.getData());
        } else if ("com.android.camera.action.CROP".equals(intent.getAction())) {
            Uri output = intent.getParcelableExtra("output");
            FileInputStream in = new FileInputStream(intent.getData().getPath());
            Bitmap source = BitmapFactory.decodeStream(in);
            in.close();
            // Input that BitmapFactory cannot decode is answered with RESULT_CANCELED and no file.
            if (source == null) {
                result = Activity.RESULT_CANCELED;
                System.out.println("crop: cannot read " + intent.getData());
            } else {
                // Without outputX or outputY the source size is kept; a 320 by 240 camera picture
                // with no size extras stays 320 by 240.
                writePicture(Bitmap.createScaledBitmap(source, intent.getIntExtra("outputX", source.getWidth()),
                        intent.getIntExtra("outputY", source.getHeight()), true), Bitmap.CompressFormat.PNG, new File(output.getPath()));
                data = new Intent();
                System.out.println("crop: " + intent.getData() + " -> " + output.getPath());
            }
        } else {
            return false;
        }
        // The current activity is paused and stopped around receiveResult, then restarted and
        // resumed, as if it had sat behind the answering screen.
        controller.pause().stop();
        shadowOf(current).receiveResult(intent, result, data);
        controller.restart().resume();
        printNew();
        return true;
    }

    private static Bitmap picture(int color) {
        // A 320 by 240 ARGB picture of one colour gives decoders and croppers real image data.
        Bitmap bitmap = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    private static void writePicture(Bitmap bitmap, Bitmap.CompressFormat format, File file) throws IOException {
        // Parent folders are created first, so outputs under app folders that don't exist yet can
        // be written.
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        try {
            // Quality 90 affects only JPEG; PNG output ignores it.
            bitmap.compress(format, 90, out);
        } finally {
            out.close();
        }
    }

    private void printNew() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
        // logsShown starts where the last call stopped, so each call prints only the entries that
        // are new since then.
        for (; logsShown < logs.size(); logsShown++) {
            ShadowLog.LogItem item = logs.get(logsShown);
            if (item.tag.equals("UnityPlayer")) {
                System.out.println("unity: " + item.msg);
            } else if (!FRAMEWORK_TAGS.contains(item.tag)) {
                // Log priorities 2 to 7 map to the letters V, D, I, W, E and A, and the clamp
                // keeps other values on V or A. For example, type 4 (INFO) gives index 2, which is
                // I.
                System.out.println("log " + "VDIWEA".charAt(Math.max(0, Math.min(5, item.type - 2))) + "/" + item.tag + ": "
                        + item.msg + (item.throwable != null ? " (" + item.throwable + ")" : ""));
            }
        }
        List<Toast> toasts = shadowOf(app).getShownToasts();
        for (; toastsShown < toasts.size(); toastsShown++) {
            // The toast text is read by reflection from the field named text on the toast's
            // shadow.
            System.out.println("toast: " + ReflectionHelpers.getField(Shadow.extract(toasts.get(toastsShown)), "text"));
        }
    }

    private static List<String> items(Dialog dialog) {
        List<String> items = new ArrayList<String>();
        // Only an AlertDialog whose list has an adapter yields items, and each label is the item's
        // String.valueOf.
        ListView list = dialog instanceof AlertDialog ? ((AlertDialog) dialog).getListView() : null;
        for (int i = 0; list != null && list.getAdapter() != null && i < list.getCount(); i++) {
            items.add(String.valueOf(list.getItemAtPosition(i)));
        }
        return items;
    }

    private static Dialog showingDialog() {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        // Scans from the newest shown dialog, so the most recent one still showing wins.
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (dialogs.get(i).isShowing()) {
                return dialogs.get(i);
            }
        }
        return null;
    }

    /** The shown TextViews (Buttons among them) that have a text. */
    private static List<TextView> textViews(View view, List<TextView> found) {
        // A view that is not shown is skipped with its whole subtree, since children are visited
        // only while the parent isShown.
        if (view.isShown() && view instanceof TextView && ((TextView) view).getText().length() > 0) {
            found.add((TextView) view);
        }
        for (int i = 0; view.isShown() && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            textViews(((ViewGroup) view).getChildAt(i), found);
        }
        return found;
    }

    private static List<String> texts(View root) {
        List<String> texts = new ArrayList<String>();
        for (TextView view : textViews(root, new ArrayList<TextView>())) {
            texts.add(view.getText().toString());
        }
        return texts;
    }

    private static View findByText(View root, String text) {
        for (TextView view : textViews(root, new ArrayList<TextView>())) {
            // Returns the first exact match in depth-first order, so dialog and window searches
            // favour views that come earlier in the tree.
            if (view.getText().toString().equals(text)) {
                return view;
            }
        }
        return null;
    }

    private static void savePicture(View view, File file) throws IOException {
        // The view must be laid out, because a zero width or height makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        writePicture(bitmap, Bitmap.CompressFormat.PNG, file);
        System.out.println("picture of the window: " + file);
    }
}
