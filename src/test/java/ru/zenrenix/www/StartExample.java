package ru.zenrenix.www;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CompoundButton;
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

import ru.zenrenix.www.misc.ParkingItem;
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
 *   hold TEXT         press the view and hold the finger on it 1.5 s (a long press the view times itself)
 *   type ID TEXT      put TEXT into the EditText whose id is ID ("edit" in a preference dialog)
 *   key NAME          press a key: BACK, MENU, ENTER, CAMERA, VOLUME_UP
 *   wait MS           let MS milliseconds pass (the connection's thread runs meanwhile)
 *   until TEXT        let time pass until a view shows TEXT (or has that id), at most 20 s
 *   press TEXT        put a finger down on the view (and keep it there); release TEXT lifts it
 *                     (TEXT @X,Y: the point X,Y of the screen, as on the step's PNG)
 *   call CLASS.METHOD the host calls the app's static no-argument method (CLASS under ru.zenrenix.www),
 *                     for a screen that only the app's code opens
 *   gps LAT LON [KMH] the GPS receiver reports this position (and speed, km/h)
 *   dispatch COMMAND  the dispatcher types COMMAND into the stand-in: appended to the file named by
 *                     -Ddispatch.in, which the stand-in reads (tail -f FILE | java stubs/dispatch/...)
 *   plug 1|0          the card reader is plugged into the audio jack, or pulled out
 *   swipe TRACKS      a card is swiped through the reader: TRACKS as the reader reads them
 *                     (written to -Dunnamed.swipe.file, else card-swipe.txt in the temp folder)
 *   open CLASS URI    another app (LifePay, with its result) opens the app's screen CLASS (under
 *                     ru.zenrenix.www) with the data URI
 *   sms TEXT          an SMS with the text TEXT comes into the device's inbox
 * With -Dlog=true the app's log goes to the output too.
 * Sounds the app plays are printed as "sound: NAME", what the paired Bluetooth printer (P200) gets as
 * "printed: TEXT". The device has the Zello app, played by the SDK's
 * stand-in with the contacts of -Dzello.sdk.data=FILE; -Dzello.app=false takes it away.
 * -Dsdcard=DIR puts the files of DIR on the device's SD card.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {
    /**
     * The activities in back-stack order. The last one is on top.
     */
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /**
     * A toast stays "latest" across steps. It is printed only when it differs from the one printed
     * before.
     */
    private CharSequence lastToast;
    /**
     * The number of played sounds already printed. Each report prints only the sounds after these.
     */
    private int soundsShown;
    private File outDir;

    @Test
    public void run() throws Exception {
        List<String> steps = Files.readAllLines(new File(System.getProperty("steps", "start.steps")).toPath());
        outDir = new File(System.getProperty("out", "target/start"));
        outDir.mkdirs();
        if (Boolean.getBoolean("log")) {
            ShadowLog.stream = System.out;
        }
        // the user allowed the app's location and SMS when Android asked; Bluetooth is on, a printer paired
        org.robolectric.shadows.ShadowBluetoothAdapter bluetooth = shadowOf(android.bluetooth.BluetoothAdapter.getDefaultAdapter());
        bluetooth.setEnabled(true);
        android.bluetooth.BluetoothDevice printer = org.robolectric.shadows.ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(printer).setName("P200");
        bluetooth.setBondedDevices(java.util.Collections.singleton(printer));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.READ_SMS);
        // the device's SD card is in (Robolectric starts with it removed)
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        // and holds the files of -Dsdcard=DIR
        File[] sdcardFiles = new File(System.getProperty("sdcard", "-")).listFiles();
        for (File f : sdcardFiles != null ? sdcardFiles : new File[0]) {
            File to = new File(android.os.Environment.getExternalStorageDirectory(), f.getName());
            to.getParentFile().mkdirs();
            Files.copy(f.toPath(), to.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        }
        // the device plays sounds; it has the Zello app unless -Dzello.app=false (the SDK's stand-in plays it)
        TestHost.mediaPlayer();
        // a service the app binds is created and bound; the audio jack is empty
        System.setProperty("robolectric.bindRealServices", "true");
        TestHost.plugReader(false);
        if (!"false".equals(System.getProperty("zello.app"))) {
            TestHost.installZelloApp();
        }
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), MainAct.class.getName());
        // The launcher activity is the first entry of the stack, as on a device.
        stack.add(Robolectric.buildActivity(MainAct.class, launch).setup());
        settle(500);
        report(0, "start");
        int n = 0;
        // Blank lines and '#' lines take no step number, so they do not shift the numbers of the
        // PNGs.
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
        // The line is split at the first space only, so an argument keeps its spaces. For example,
        // "type edit 12 Main St" gives the id "edit" and the text "12 Main St".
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
            case "hold":
                View h = find(root(), arg);
                if (h == null) {
                    System.out.println("!! nothing shows: " + arg);
                    break;
                }
                // DOWN and UP share one down time, so the view sees a single gesture. The 1.5 s in
                // between lets the view's own long-press timer fire.
                long down = android.os.SystemClock.uptimeMillis();
                h.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, h.getWidth() / 2f, h.getHeight() / 2f, 0));
                settle(1500);
                // The long press may have opened another screen. The view then left its window and
                // gets no UP.
                if (h.isAttachedToWindow()) {
                    h.dispatchTouchEvent(MotionEvent.obtain(down, android.os.SystemClock.uptimeMillis(), MotionEvent.ACTION_UP,
                            h.getWidth() / 2f, h.getHeight() / 2f, 0));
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
                // The name gets the "KEYCODE_" prefix, so BACK becomes KEYCODE_BACK. An unknown
                // name gives KEYCODE_UNKNOWN.
                int code = KeyEvent.keyCodeFromString("KEYCODE_" + arg);
                // A showing dialog takes the keys before the activity does, as on a device.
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
            case "until":
                // The check runs after every 100 ms settle and stops after 20 s of real time.
                for (long end = System.currentTimeMillis() + 20000; find(root(), arg) == null
                        && System.currentTimeMillis() < end; ) {
                    settle(100);
                }
                if (find(root(), arg) == null) {
                    System.out.println("!! never showed: " + arg);
                }
                break;
            case "press":
            case "release":
                // An argument starting with '@' targets the whole screen at that point. For
                // example, "press @100,200" puts the finger at x 100, y 200.
                View t = arg.startsWith("@") ? root() : find(root(), arg);
                String[] at = arg.startsWith("@") ? arg.substring(1).split(",") : null;
                if (t == null) {
                    System.out.println("!! nothing shows: " + arg);
                } else {
                    long now = android.os.SystemClock.uptimeMillis();
                    t.dispatchTouchEvent(MotionEvent.obtain(now, now, p[0].equals("press") ? MotionEvent.ACTION_DOWN
                            : MotionEvent.ACTION_UP, at != null ? Float.parseFloat(at[0]) : t.getWidth() / 2f,
                            at != null ? Float.parseFloat(at[1]) : t.getHeight() / 2f, 0));
                }
                break;
            case "call":
                int dot = arg.lastIndexOf('.');
                try {
                    Class.forName("ru.zenrenix.www." + arg.substring(0, dot)).getMethod(arg.substring(dot + 1)).invoke(null);
                } catch (ReflectiveOperationException ex) {
                    System.out.println("!! call failed: " + arg + " " + ex);
                }
                break;
            case "dispatch":
                if (System.getProperty("dispatch.in") == null) {
                    System.out.println("!! no -Ddispatch.in; type into the stand-in: " + arg);
                    break;
                }
                try (FileOutputStream in = new FileOutputStream(System.getProperty("dispatch.in"), true)) {
                    in.write((arg + "\n").getBytes(java.nio.charset.StandardCharsets.UTF_8));
                } catch (java.io.IOException ex) {
                    System.out.println("!! dispatch failed: " + ex);
                }
                break;
            case "gps":
                String[] g = arg.split(" ");
                Location fix = new Location(LocationManager.GPS_PROVIDER);
                fix.setLatitude(Double.parseDouble(g[0]));
                fix.setLongitude(Double.parseDouble(g[1]));
                // Location speed is in m/s: 36 km/h / 3.6 = 10 m/s. Without a speed the fix is
                // still.
                fix.setSpeed(g.length > 2 ? Float.parseFloat(g[2]) / 3.6f : 0);
                fix.setAccuracy(5);
                fix.setTime(System.currentTimeMillis());
                shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                        .simulateLocation(fix);
                break;
            case "plug":
                TestHost.plugReader(arg.equals("1"));
                break;
            case "swipe":
                try {
                    TestHost.swipeCard(arg);
                } catch (java.io.IOException ex) {
                    System.out.println("!! swipe failed: " + ex);
                }
                break;
            case "open":
                String[] o = arg.split(" ", 2);
                // "open" needs both CLASS and URI. FLAG_ACTIVITY_NEW_TASK is required because the
                // start comes from the application context, not from an activity.
                RuntimeEnvironment.getApplication().startActivity(new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(o[1]))
                        .setClassName(RuntimeEnvironment.getApplication(), "ru.zenrenix.www." + o[0])
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                break;
            case "sms":
                TestHost.receiveSms(arg);
                break;
            default:
                System.out.println("!! unknown step: " + line);
        }
    }

    /** What Android does between the user's actions: run the looper, start what was asked for. */
    private void settle(long ms) throws InterruptedException {
        // The end is real time. Each pass sleeps 20 ms, letting other threads run, and advances
        // the looper 20 ms, so "wait 1000" is about 50 passes. Even 0 ms gives one pass.
        long end = System.currentTimeMillis() + ms;
        View r = root();
        // The size is taken once and is at least 1×1, since a bitmap cannot have a zero size.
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
        // A started service is created and gets onStartCommand with flags 0 and start id 1.
        for (Intent s; (s = app.getNextStartedService()) != null; ) {
            try {
                Class<? extends Service> cls = (Class<? extends Service>) Class.forName(s.getComponent().getClassName());
                Robolectric.buildService(cls, s).create().startCommand(0, 1);
            } catch (ClassNotFoundException ex) {
                System.out.println("!! no service " + s);
            }
        }
        // Starting or finishing one activity can start or finish others. The loop repeats until a
        // pass changes nothing.
        boolean changed = true;
        while (changed) {
            changed = false;
            // Robolectric hands out the started activities last first; Android starts them in order
            List<Intent> started = new ArrayList<>();
            for (Intent next; (next = app.getNextStartedActivity()) != null; ) {
                // Each intent is put at the front, turning Robolectric's last-first order back
                // into the order they were started.
                started.add(0, next);
            }
            for (Intent next : started) {
                // An intent with no component is meant for another app. It is printed, not
                // started.
                if (next.getComponent() != null) {
                    start(next);
                    changed = true;
                } else {
                    System.out.println(">> intent out: " + next + " " + next.getDataString() + " " + next.getExtras());
                }
            }
            // Going from the top down keeps the indexes still to visit valid when one is removed.
            for (int i = stack.size() - 1; i >= 0; i--) {
                ActivityController<? extends Activity> c = stack.get(i);
                if (c.get().isFinishing()) {
                    boolean wasTop = i == stack.size() - 1;
                    // The bottom activity has nothing below it to take a result.
                    if (i > 0 && shadowOf(c.get()).getResultIntent() != null) {
                        // started for a result: Android hands it to the screen below
                        shadowOf(stack.get(i - 1).get()).receiveResult(c.get().getIntent(),
                                shadowOf(c.get()).getResultCode(), shadowOf(c.get()).getResultIntent());
                    }
                    c.pause().stop().destroy();
                    stack.remove(i);
                    // Only when the top one finished does the new top restart and resume. A lower
                    // one finishing leaves the top alone.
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
            ActivityController<? extends Activity> running = null;
            for (ActivityController<? extends Activity> c : stack) {
                // An existing instance is reused only with REORDER_TO_FRONT, otherwise a new one
                // is pushed even of the same class. The last match, nearest the top, wins.
                if (c.get().getClass() == cls && (intent.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0) {
                    running = c;
                }
            }
            if (running != null && running == stack.get(stack.size() - 1)) {
                // REORDER_TO_FRONT reaches the instance on top: it gets the intent
                running.pause().newIntent(intent).resume();
                return;
            }
            if (!stack.isEmpty()) {
                // The current top pauses and stops before another activity comes in front of it.
                stack.get(stack.size() - 1).pause().stop();
            }
            if (running != null) {
                // ... or is brought to the front from below and gets the intent
                stack.remove(running);
                stack.add(running);
                running.restart().newIntent(intent).resume();
                return;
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
        // Only the latest dialog is looked at. It counts when showing and not covered by another
        // screen.
        return d != null && d.isShowing() && !underTop(d.getContext()) ? d : null;
    }

    /** A dialog of a screen that another screen now covers is hidden with it. */
    private boolean underTop(android.content.Context c) {
        // A dialog's context may wrap its activity. This unwraps it down to the activity. A
        // context of no stacked activity counts as uncovered.
        while (c instanceof android.content.ContextWrapper && !(c instanceof Activity)) {
            c = ((android.content.ContextWrapper) c).getBaseContext();
        }
        for (ActivityController<? extends Activity> a : stack) {
            if (a.get() == c) {
                return c != top();
            }
        }
        return false;
    }

    private View root() {
        Dialog d = dialog();
        return d != null ? d.getWindow().getDecorView() : top().getWindow().getDecorView();
    }

    private static View find(View v, String what) {
        // The search is depth first and returns the first match. An invisible view hides its whole
        // subtree. An id match is checked before the text.
        if (v.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (v.getId() != View.NO_ID) {
            try {
                // An id made at run time has no entry name. The lookup then throws and the view is
                // matched by text only.
                if (v.getResources().getResourceEntryName(v.getId()).equals(what)) {
                    return v;
                }
            } catch (RuntimeException ignored) {
            }
        }
        // Line breaks count as spaces, so "First line Second line" matches a two-line text.
        if (v instanceof TextView && what.equals(((TextView) v).getText().toString().replace('\n', ' '))) {
            return v;
        }
        // a park tile draws its park's name itself
        if (v.getTag() instanceof ParkingItem && what.equals(((ParkingItem) v.getTag()).name)) {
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
            // A row of a list is clicked as its list item, through the list's own item listeners,
            // not with the row's performClick().
            if (c.getParent() instanceof AbsListView) {
                AdapterView<?> list = (AdapterView<?>) c.getParent();
                int pos = list.getPositionForView(c);
                if (longClick) {
                    // Without an item long-click listener the long tap counts as not clickable.
                    return list.getOnItemLongClickListener() != null && list.getOnItemLongClickListener()
                            .onItemLongClick(list, c, pos, list.getItemIdAtPosition(pos));
                }
                return list.performItemClick(c, pos, list.getItemIdAtPosition(pos));
            }
            if (longClick ? c.isLongClickable() : c.isClickable()) {
                // a check box toggles without a click listener, and then performClick() says false
                return longClick ? c.performLongClick() : c.performClick() || c instanceof CompoundButton;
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
        List<String> sounds = TestHost.soundsPlayed();
        for (String sound : sounds.subList(soundsShown, sounds.size())) {
            System.out.println("   sound: " + sound);
        }
        soundsShown = sounds.size();
        // Reading the printer's bytes uses them up, so each step prints only what arrived since
        // the last one. " / " marks the line breaks.
        if (ru.zenrenix.www.ui.BillAct.sBTSocket != null) {
            java.io.InputStream paper = shadowOf(ru.zenrenix.www.ui.BillAct.sBTSocket).getOutputStreamSink();
            byte[] printed = new byte[paper.available()];
            if (paper.read(printed) > 0) {
                System.out.println("   printed: " + new String(printed, "windows-1251").replace("\n", " / "));
            }
        }
        int w = Math.max(root.getWidth(), 1), h = Math.max(root.getHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The activity is drawn first and the dialog over it, as they look on the screen.
        if (dialog() != null) {
            top().getWindow().getDecorView().draw(canvas);
        }
        root.draw(canvas);
        // Step 3 gives step-03.png. The start before the first step is step-00.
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
            // An empty field shows its hint instead. Text of an EditText is bracketed, as in
            // "[Login]", to mark it as a field.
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
