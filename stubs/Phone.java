/*
 * Stand-in for the phone's touch screen: Robolectric plays the phone and launches MainActivity as the
 * launcher would; a user's taps and typing come as one action a line from standard input, and after each
 * the app is let settle (main looper idle, the worker's results delivered). Actions: tap TEXT,
 * type LABEL TEXT, date YYYY-MM-DD, back, recreate, restart, show, shot FILE, quit. It prints each web
 * address the app opens. Its main starts the backend stand-in too; the tests drive the app through the
 * same methods.
 */
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.DateTimeException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import se.zalsalin.mobile.MainActivity;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
public final class Phone {
    static ActivityController<MainActivity> app;

    public static void main(String[] args) throws Exception {
        new BackendStub(Long.getLong("backend.tokenSeconds", 3600));
        Result result = JUnitCore.runClasses(Phone.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        // Robolectric leaves threads running that would keep the JVM alive.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test public void run() throws Exception {
        launch();
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = input.readLine()) != null && !line.trim().equals("quit"); ) {
            String[] parts = line.trim().split(" ", 2);
            String argument = parts.length > 1 ? parts[1] : "";
            if (app.get().isFinishing() && !parts[0].equals("restart")) {
                System.out.println("The app is closed; 'restart' opens it again.");
                continue;
            }
            try {
                switch (parts[0]) {
                    case "tap": tap(argument); break;
                    case "type": type(argument); break;
                    case "date": date(LocalDate.parse(argument)); break;
                    case "back": back(); break;
                    case "recreate": recreate(); break;
                    case "restart": restart(); break;
                    case "show": System.out.print(show()); break;
                    case "shot": shot(new File(argument)); break;
                    case "": break;
                    default: System.out.println("Unknown action: " + parts[0]);
                }
            } catch (IllegalArgumentException | DateTimeException error) {
                System.out.println(error.getMessage());
            }
            for (String address; (address = openedAddress()) != null; ) System.out.println("Opens " + address);
            if (app.get().isFinishing()) System.out.println("The app has closed.");
        }
    }

    static void launch() throws Exception {
        BackendStub.trust();
        AndroidKeyStoreStub.install();
        app = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        settle();
    }

    /** Runs the main looper and the activity's worker until neither has anything left to do. */
    static void settle() throws Exception {
        Field field = MainActivity.class.getDeclaredField("worker");
        field.setAccessible(true);
        ExecutorService worker = (ExecutorService) field.get(app.get());
        shadowMainLooper().idle();
        while (true) {
            // The worker runs one task at a time, so once this one is done all before it are too.
            if (!worker.isShutdown()) worker.submit(() -> {}).get(60, TimeUnit.SECONDS);
            if (shadowMainLooper().isIdle()) return;
            shadowMainLooper().idle();
        }
    }

    /** The next web address the app opened, or null. */
    static String openedAddress() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return intent == null ? null : intent.getDataString();
    }

    /** The shown windows, bottom first: the activity, its dialogs and popups. */
    static List<View> windows() {
        List<View> shown = new ArrayList<>();
        for (View root : WindowManagerGlobal.getInstance().getWindowViews()) if (root.isShown()) shown.add(root);
        return shown;
    }

    private static void collect(View view, List<TextView> found) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) found.add((TextView) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), found);
        }
    }

    private static List<TextView> texts(List<View> roots) {
        List<TextView> found = new ArrayList<>();
        for (View root : roots) collect(root, found);
        return found;
    }

    /** The text as a user reads it: the no-break spaces of number formats read as spaces. */
    private static String shown(TextView view) {
        return view.getText().toString().replace('\u00a0', ' ').replace('\u202f', ' ');
    }

    private static boolean tappable(TextView view) {
        return view.isEnabled() && !(view instanceof EditText) && (view.isClickable() || view.getParent() instanceof AdapterView);
    }

    /** Taps the button or list item with that whole text, else the first whose text holds it, topmost window first. */
    static void tap(String text) throws Exception {
        List<View> roots = windows();
        Collections.reverse(roots);
        TextView target = null;
        for (TextView view : texts(roots)) {
            if (!tappable(view)) continue;
            if (shown(view).equals(text)) { target = view; break; }
            if (target == null && shown(view).contains(text)) target = view;
        }
        if (target == null) throw new IllegalArgumentException("Nothing to tap: " + text);
        if (target.getParent() instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) target.getParent();
            int position = list.getPositionForView(target);
            list.performItemClick(target, position, list.getItemIdAtPosition(position));
        } else {
            target.performClick();
        }
        settle();
    }

    /** Types into the field whose label or hint the line starts with; the rest of the line is the text. */
    static void type(String line) throws Exception {
        List<TextView> views = texts(windows());
        EditText target = null;
        int best = -1;
        for (TextView view : views) {
            if (!(view instanceof EditText)) continue;
            List<String> names = new ArrayList<>(List.of(String.valueOf(view.getHint())));
            for (TextView label : views) {
                if (view.getId() != View.NO_ID && label.getLabelFor() == view.getId()) names.add(label.getText().toString());
            }
            for (String name : names) {
                if (line.startsWith(name + " ") && name.length() > best) { best = name.length(); target = (EditText) view; }
            }
        }
        if (target == null) throw new IllegalArgumentException("No field for: " + line);
        target.requestFocus();
        // A type-ahead shows its suggestions only in a window that has focus.
        if (target instanceof AutoCompleteTextView) target.getRootView().getViewRootImpl().windowFocusChanged(true);
        target.setText(line.substring(best + 1));
        settle();
        // Its suggestions are filtered on a thread of their own.
        for (int i = 0; target instanceof AutoCompleteTextView && i < 300
                && !((AutoCompleteTextView) target).isPopupShowing(); i++) {
            Thread.sleep(10);
            shadowMainLooper().idle();
        }
    }

    static void date(LocalDate date) throws Exception {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (!(dialog instanceof DatePickerDialog) || !dialog.isShowing()) throw new IllegalArgumentException("No date picker is open");
        ((DatePickerDialog) dialog).updateDate(date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth());
        ((DatePickerDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    static void back() throws Exception {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) dialog.onBackPressed();
        else app.get().onBackPressed();
        settle();
    }

    /** As on rotation: saved state is handed to a new activity, and open dialogs go with the old one. */
    static void recreate() throws Exception {
        closeDialogs();
        app.recreate();
        settle();
    }

    /** As after the app was closed: stored preferences and keystore stay. */
    static void restart() throws Exception {
        closeDialogs();
        app.pause().stop().destroy();
        launch();
    }

    private static void closeDialogs() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) if (dialog.isShowing()) dialog.dismiss();
    }

    /** The texts on screen, window by window: [buttons and list items], fields as > text or > (hint). */
    static String show() {
        StringBuilder screen = new StringBuilder();
        for (View root : windows()) {
            if (screen.length() > 0) screen.append("----\n");
            for (TextView view : texts(List.of(root))) {
                String text = shown(view);
                if (view instanceof EditText) screen.append("> ").append(text.isEmpty() ? "(" + view.getHint() + ")" : text).append('\n');
                else if (tappable(view)) screen.append('[').append(text).append("]\n");
                else if (!text.isEmpty()) screen.append(text).append('\n');
            }
        }
        return screen.toString();
    }

    /** Draws the windows, bottom first, dimming behind dialogs, into a PNG. */
    static void shot(File file) throws Exception {
        List<View> roots = windows();
        View screen = roots.get(0);
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        for (View root : roots) {
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) root.getLayoutParams();
            if ((params.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) canvas.drawColor(Math.round(params.dimAmount * 255) << 24);
            int[] at = new int[2];
            root.getLocationOnScreen(at);
            canvas.save();
            canvas.translate(at[0], at[1]);
            root.draw(canvas);
            canvas.restore();
        }
        try (OutputStream output = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
        }
        System.out.println("Saved " + file);
    }
}
