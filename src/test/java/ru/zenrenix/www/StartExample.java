package ru.zenrenix.www;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.www.ui.MainAct;

/**
 * The start example: plays the host's part only. It launches the launcher activity as Android
 * would, runs the main looper, creates the services and activities the app starts, performs the
 * taps and typing of a steps file, and after each step prints the screen's visible texts and
 * saves a PNG of it. Run it with the README's start command; the normal test run leaves it out.
 *
 * Steps, one a line ('#' starts a comment):
 *   tap TEXT          click the view showing TEXT, or whose id is TEXT (a list row: its item click)
 *   longtap TEXT      the same with a long click
 *   type ID TEXT      put TEXT into the EditText whose id is ID ("edit" in a preference dialog)
 *   key NAME          press a key: BACK, MENU, ENTER, CAMERA, VOLUME_UP
 *   wait MS           let MS milliseconds pass (the connection's thread runs meanwhile)
 * With -Dlog=true the app's log goes to the output too.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private CharSequence lastToast;
    private File outDir;

    @Test
    public void run() throws Exception {
        List<String> steps = Files.readAllLines(new File(System.getProperty("steps", "start.steps")).toPath());
        outDir = new File(System.getProperty("out", "target/start"));
        outDir.mkdirs();
        if (Boolean.getBoolean("log")) {
            ShadowLog.stream = System.out;
        }
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), MainAct.class.getName());
        stack.add(Robolectric.buildActivity(MainAct.class, launch).setup());
        settle(500);
        report(0, "start");
        int n = 0;
        for (String line : steps) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            perform(line);
            settle(300);
            report(++n, line);
        }
    }

    private void perform(String line) throws InterruptedException {
        String[] p = line.split(" ", 2);
        String arg = p.length > 1 ? p[1] : "";
        switch (p[0]) {
            case "tap":
            case "longtap":
                View v = find(root(), arg);
                if (v == null) {
                    System.out.println("!! nothing shows: " + arg);
                } else if (!click(v, p[0].equals("longtap"))) {
                    System.out.println("!! not clickable: " + arg);
                }
                break;
            case "type":
                String[] q = arg.split(" ", 2);
                View e = find(root(), q[0]);
                if (e instanceof EditText) {
                    ((EditText) e).setText(q.length > 1 ? q[1] : "");
                } else {
                    System.out.println("!! no field: " + q[0]);
                }
                break;
            case "key":
                int code = KeyEvent.keyCodeFromString("KEYCODE_" + arg);
                if (dialog() != null) {
                    dialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
                    dialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
                } else {
                    top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
                    top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
                }
                break;
            case "wait":
                settle(Long.parseLong(arg));
                break;
            default:
                System.out.println("!! unknown step: " + line);
        }
    }

    /** What Android does between the user's actions: run the looper, start what was asked for. */
    private void settle(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        View r = root();
        Canvas frame = new Canvas(Bitmap.createBitmap(Math.max(r.getWidth(), 1), Math.max(r.getHeight(), 1),
                Bitmap.Config.ARGB_8888));
        do {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            hostEvents();
            // Android draws a frame now and then: running animations start and end with frames
            root().draw(frame);
        } while (System.currentTimeMillis() < end);
    }

    @SuppressWarnings("unchecked")
    private void hostEvents() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        for (Intent s; (s = app.getNextStartedService()) != null; ) {
            try {
                Class<? extends Service> cls = (Class<? extends Service>) Class.forName(s.getComponent().getClassName());
                Robolectric.buildService(cls, s).create().startCommand(0, 1);
            } catch (ClassNotFoundException ex) {
                System.out.println("!! no service " + s);
            }
        }
        boolean changed = true;
        while (changed) {
            changed = false;
            for (ActivityController<? extends Activity> c : new ArrayList<>(stack)) {
                Intent next = shadowOf(c.get()).getNextStartedActivity();
                if (next == null) {
                    next = app.getNextStartedActivity();
                }
                if (next != null && next.getComponent() != null) {
                    start(next);
                    changed = true;
                } else if (next != null) {
                    System.out.println(">> intent out: " + next + " " + next.getExtras());
                }
            }
            for (int i = stack.size() - 1; i >= 0; i--) {
                ActivityController<? extends Activity> c = stack.get(i);
                if (c.get().isFinishing()) {
                    boolean wasTop = i == stack.size() - 1;
                    c.pause().stop().destroy();
                    stack.remove(i);
                    if (wasTop && !stack.isEmpty()) {
                        stack.get(stack.size() - 1).restart().resume();
                    }
                    changed = true;
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void start(Intent intent) {
        try {
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            if (!stack.isEmpty()) {
                stack.get(stack.size() - 1).pause().stop();
            }
            stack.add(Robolectric.buildActivity(cls, intent).setup());
        } catch (ClassNotFoundException ex) {
            System.out.println("!! no activity " + intent);
        }
    }

    private Activity top() {
        return stack.get(stack.size() - 1).get();
    }

    private Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    private View root() {
        Dialog d = dialog();
        return d != null ? d.getWindow().getDecorView() : top().getWindow().getDecorView();
    }

    private static View find(View v, String what) {
        if (v.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (v.getId() != View.NO_ID) {
            try {
                if (v.getResources().getResourceEntryName(v.getId()).equals(what)) {
                    return v;
                }
            } catch (RuntimeException ignored) {
            }
        }
        if (v instanceof TextView && what.contentEquals(((TextView) v).getText())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View f = find(g.getChildAt(i), what);
                if (f != null) {
                    return f;
                }
            }
        }
        return null;
    }

    /** Clicks the view, or the nearest clickable parent, or the list row it stands in. */
    private static boolean click(View v, boolean longClick) {
        for (View c = v; c != null; c = c.getParent() instanceof View ? (View) c.getParent() : null) {
            if (c.getParent() instanceof AbsListView) {
                AdapterView<?> list = (AdapterView<?>) c.getParent();
                int pos = list.getPositionForView(c);
                if (longClick) {
                    return list.getOnItemLongClickListener() != null && list.getOnItemLongClickListener()
                            .onItemLongClick(list, c, pos, list.getItemIdAtPosition(pos));
                }
                return list.performItemClick(c, pos, list.getItemIdAtPosition(pos));
            }
            if (longClick ? c.isLongClickable() : c.isClickable()) {
                return longClick ? c.performLongClick() : c.performClick();
            }
        }
        return false;
    }

    private void report(int n, String step) throws Exception {
        View root = root();
        StringBuilder texts = new StringBuilder();
        collect(root, texts);
        System.out.println("== step " + n + ": " + step + "  [" + top().getClass().getSimpleName()
                + (dialog() != null ? " + dialog" : "") + "]");
        System.out.print(texts);
        CharSequence toast = ShadowToast.getTextOfLatestToast();
        if (toast != null && !toast.equals(lastToast)) {
            System.out.println("   toast: " + toast);
            lastToast = toast;
        }
        int w = Math.max(root.getWidth(), 1), h = Math.max(root.getHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        if (dialog() != null) {
            top().getWindow().getDecorView().draw(canvas);
        }
        root.draw(canvas);
        try (FileOutputStream out = new FileOutputStream(new File(outDir, String.format("step-%02d.png", n)))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void collect(View v, StringBuilder out) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            CharSequence s = t.getText().length() > 0 ? t.getText() : t.getHint();
            if (s != null && s.length() > 0) {
                out.append("   ").append(v instanceof EditText ? "[" + s + "]" : s.toString().replace('\n', ' ')).append('\n');
            }
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                collect(g.getChildAt(i), out);
            }
        }
    }
}
