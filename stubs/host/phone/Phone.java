/*
 * Stand-in for the phone and its user, run by the start script (not by "mvn test"). Robolectric is
 * the phone: a 720x1560 screen, a back (0) and a front (1) camera, the manifest's permissions
 * granted unless "deny PERMISSION" is given (its request is then answered "denied"), a document
 * picker, app data kept between runs in -Dphone.data, the app's log in -Dphone.log, and the main
 * looper run in real time while the app's threads work. It starts the app from its launcher
 * intent and does the user's actions from the file -Dphone.actions, one a line; after each it
 * prints the visible screen, new toasts and the analytics events recorded since the step before.
 */
package phone;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.amplifyframework.core.Amplify;
import com.amplifyframework.datastore.generated.model.KaloConfig;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.stream.Stream;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = Phone.Device.class, qualifiers = "w360dp-h780dp-port-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Phone {
    private static final String DOCS = "phone.documents";
    private static PrintStream sOut;
    private static final List<String> ACTIONS = new ArrayList<>();
    private static volatile Throwable sCrash;

    private Application mApp;
    private ActivityController<? extends Activity> mTop;
    private Intent mPicker;
    private ShadowActivity.PermissionsRequest mAsked;
    private final Set<View> mSeenWindows = new HashSet<>();
    private int mToasts;
    private long mLastEvent;
    private final List<String> mEvents = new ArrayList<>();
    private Map<String, String> mGlobals = new TreeMap<>();

    /** The app as the phone starts it, once the phone's own state is in place. */
    public static class Device extends phone.Device {
        @Override
        public void attachBaseContext(Context base) {
            sOut = System.out;
            try {
                System.setOut(new PrintStream(new FileOutputStream(System.getProperty("phone.log", "/dev/null")), true));
                ShadowLog.stream = System.out;
                ACTIONS.addAll(Files.readAllLines(Paths.get(System.getProperty("phone.actions", "/dev/null"))));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            // The system's last handler, which on a phone ends the app.
            Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
                // Unlike on a phone, where the process dies, the process and the app's other
                // threads go on here; the recorded crash only stops the main looper being pumped
                // and makes the later actions print as skipped.
                sCrash = e;
                out("!! the app has stopped (" + t.getName() + "): " + e);
                e.printStackTrace(System.out);
            });
            super.attachBaseContext(base);
        }

        @Override
        public void onCreate() {
            String data = System.getProperty("phone.data", "");
            if (!data.isEmpty() && new File(data).isDirectory()) {
                copy(Paths.get(data), getDataDir().toPath());
            }
            for (String a : ACTIONS) {
                String[] w = a.trim().split("\\s+");
                if (w[0].equals("deny") && w.length > 1) {
                    DENIED.add(w[1].contains(".") ? w[1] : "android.permission." + w[1]);
                }
            }
            super.onCreate();
        }
    }

    /** The phone's documents app, which the picker is answered from; the phone serves the files. */
    public static class Documents extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) {
            String ext = uri.getPath().substring(uri.getPath().lastIndexOf('.') + 1).toLowerCase();
            // A phone takes the type from a MIME table, so .jpg is image/jpeg; here any extension
            // not in the video list becomes image/ plus the extension itself, giving image/jpg,
            // and a path with no dot gives image/ plus the whole lowercased path.
            return (ext.matches("mp4|3gp|webm|mkv|mov") ? "video/" : "image/") + ext;
        }
        /**
         * A document provider on a phone answers a query with a cursor of the file's columns, such
         * as its display name and size; this one gives null for every query, so an app reading
         * those columns gets no row.
         */
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private interface Action {
        void run() throws Exception;
    }

    @Test
    public void run() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(Documents.class, DOCS);
        readEvents();
        mEvents.clear();
        mGlobals.clear();
        out("> start (launcher icon)");
        act(() -> launch(mApp.getPackageManager().getLaunchIntentForPackage(mApp.getPackageName())));
        for (String action : ACTIONS) {
            String line = action.trim();
            if (line.isEmpty() || line.startsWith("#") || line.startsWith("deny ")) {
                continue;
            }
            out(sCrash != null || mTop == null ? "(the app is closed) " + line : "> " + line);
            if (sCrash == null && mTop != null) {
                act(() -> step(line));
            }
        }
        pump(500);
        String data = System.getProperty("phone.data", "");
        if (!data.isEmpty()) {
            copy(mApp.getDataDir().toPath(), Paths.get(data));
        }
    }

    /** Does one action and lets the app work; what the app throws is its crash. */
    private void act(Action action) {
        try {
            action.run();
            settle();
        } catch (Throwable e) {
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
        }
        report();
    }

    private void step(String line) throws Exception {
        String[] w = line.split("\\s+", 3);
        String arg = w.length > 1 ? w[1] : "";
        String rest = w.length > 2 ? w[2] : "";
        if (mPicker != null && !w[0].matches("pick|back|wait|shot|config")) {
            out("  the document picker is open: pick FILE or back");
            return;
        }
        switch (w[0]) {
            case "tap": {
                View v = find(line.substring(3).trim());
                if (v != null && !v.isEnabled()) {
                    out("  it is disabled");
                } else if (v != null) {
                    touch(v);
                }
                break;
            }
            case "type": {
                View v = find(arg);
                ProgressBar bar = v == null ? null : (ProgressBar) views(v, new ArrayList<>()).stream()
                        .filter(x -> x instanceof ProgressBar).findFirst().orElse(null);
                if (v instanceof EditText) {
                    // setText puts the whole text in at once and replaces what the field held, so
                    // unlike typing on a keyboard no key events reach the field and a TextWatcher
                    // sees one change, not one for each character.
                    if (touch(v)) {
                        ((EditText) v).setText(rest);
                    }
                } else if (bar != null && rest.matches("\\d+")) {
                    // A slider, moved to the value by the user's finger.
                    Method m = ProgressBar.class.getDeclaredMethod("setProgressInternal", int.class, boolean.class, boolean.class);
                    m.setAccessible(true);
                    // A real drag on a SeekBar also calls onStartTrackingTouch and
                    // onStopTrackingTouch around the moves; this jump calls neither, though a
                    // progress listener still gets fromUser true.
                    m.invoke(bar, Integer.parseInt(rest), true, false);
                } else if (v != null) {
                    out("  type text into a text field, or a number into a slider");
                }
                break;
            }
            case "pick": {
                File f = file(arg);
                if (mPicker == null || !f.isFile()) {
                    out(mPicker == null ? "  no document picker is open" : "  no file " + f);
                    return;
                }
                Uri uri = new Uri.Builder().scheme("content").authority(DOCS).path(f.getAbsolutePath()).build();
                shadowOf(mApp.getContentResolver()).registerInputStreamSupplier(uri, () -> {
                    try {
                        return new FileInputStream(f);
                    } catch (FileNotFoundException e) {
                        throw new UncheckedIOException(e);
                    }
                });
                answerPicker(Activity.RESULT_OK, new Intent().setData(uri));
                break;
            }
            case "back": {
                if (mPicker != null) {
                    answerPicker(Activity.RESULT_CANCELED, null);
                    break;
                }
                List<View> roots = windows();
                View top = roots.get(roots.size() - 1);
                top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                break;
            }
            case "wait":
                pump(arg.matches("\\d+(\\.\\d+)?") ? (long) (Double.parseDouble(arg) * 1000) : 0);
                break;
            case "shot":
                shot(file(arg));
                break;
            case "config": {
                // As the cloud syncs it: the same record for the same name, saved in DataStore.
                File f = file(arg);
                String name = f.getName().replaceFirst("\\.[^.]*$", "");
                // A record that really arrives from the cloud reaches DataStore observers as a
                // remote change; this one is saved on the phone itself, so observers see it as a
                // local change.
                Amplify.DataStore.save(KaloConfig.builder().name(name)
                                .config(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8))
                                .id(UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)).toString()).build(),
                        r -> out("  cloud config '" + name + "' is in DataStore"), e -> out("  DataStore: " + e));
                break;
            }
            default:
                out("  actions: tap ID, type ID TEXT, pick FILE, back, wait SECONDS, shot FILE.png, config FILE, deny PERMISSION");
        }
    }

    /**
     * A finger's tap on the middle of the view. A dialog or popup on top takes a tap that is not
     * on it, as a touch outside; then this returns false.
     */
    private static boolean touch(View v) {
        List<View> roots = windows();
        View window = roots.get(roots.size() - 1);
        int[] at = new int[]{-1000, -1000};
        if (window == v.getRootView()) {
            v.getLocationInWindow(at);
            at[0] += v.getWidth() / 2;
            at[1] += v.getHeight() / 2;
        } else {
            out("  the tap is outside the window on top");
        }
        long now = SystemClock.uptimeMillis();
        // Down and up carry the same time, so the tap lasts no time at all and never turns into a
        // long press as a held finger would.
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent e = MotionEvent.obtain(now, now, action, at[0], at[1], 0);
            window.dispatchTouchEvent(e);
            e.recycle();
        }
        return window == v.getRootView();
    }

    /** Starts an activity as Android does: one that finishes in onCreate is destroyed at once. */
    private void launch(Intent intent) throws Exception {
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> ctl = Robolectric.buildActivity(cls, intent).create();
        out("  " + cls.getSimpleName() + " created");
        if (ctl.get().isFinishing()) {
            ctl.destroy();
            out("  " + cls.getSimpleName() + " finished");
            return;
        }
        if (mTop != null) {
            mTop.pause().stop();
        }
        mTop = ctl.start().postCreate(null).resume().visible().windowFocusChanged(true);
    }

    private void answerPicker(int result, Intent data) {
        mTop.restart().start();
        shadowOf(mTop.get()).receiveResult(mPicker, result, data);
        mPicker = null;
        mTop.resume().windowFocusChanged(true);
    }

    /** Lets the app work, then does the system's part in what it asked for, until it asks nothing. */
    private void settle() throws Exception {
        for (boolean asked = true; asked && sCrash == null; ) {
            pump(300);
            asked = false;
            for (Intent next; (next = shadowOf(mApp).getNextStartedActivity()) != null; asked = true) {
                if (next.getComponent() != null && mApp.getPackageName().equals(next.getComponent().getPackageName())) {
                    launch(next);
                } else if (mTop != null && !PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.getAction())) {
                    out("  opened outside the app: " + next.getAction() + " " + next.getType() + " (pick FILE or back)");
                    mPicker = next;
                    readEvents();
                    mTop.pause().stop();
                }
            }
            if (mTop == null) {
                return;
            }
            if (mTop.get().isFinishing()) {
                out("  " + mTop.get().getClass().getSimpleName() + " finished");
                readEvents();
                mTop.pause().stop().destroy();
                // When the top activity finishes, a phone resumes the one below it; here the
                // earlier activity's controller is not kept, so the app counts as closed and the
                // remaining actions are skipped.
                mTop = null;
                return;
            }
            ShadowActivity.PermissionsRequest ask = shadowOf(mTop.get()).getLastRequestedPermission();
            if (ask != null && ask != mAsked) {
                asked = true;
                mAsked = ask;
                int[] results = new int[ask.requestedPermissions.length];
                for (int i = 0; i < results.length; i++) {
                    String p = ask.requestedPermissions[i];
                    if (!Device.DENIED.contains(p)) {
                        shadowOf(mApp).grantPermissions(p);
                    }
                    results[i] = Device.DENIED.contains(p) ? PackageManager.PERMISSION_DENIED : PackageManager.PERMISSION_GRANTED;
                    out("  permission asked: " + p + " -> " + (Device.DENIED.contains(p) ? "denied" : "allowed"));
                }
                // On a phone the permission dialog pauses the activity and the answer comes before
                // it resumes; here no dialog window is shown, the activity stays resumed and the
                // answer is given at once.
                mTop.get().onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, results);
            }
        }
    }

    /** Runs the main looper with the phone's clock in step with real time. */
    private void pump(long ms) throws InterruptedException {
        long start = System.nanoTime();
        for (long last = start, now = start; sCrash == null; last = now) {
            now = System.nanoTime();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - last));
            if (now / 200_000_000L != last / 200_000_000L) {
                readEvents();
            }
            if (now - start >= ms * 1_000_000L) {
                return;
            }
            Thread.sleep(10);
        }
    }

    private void report() {
        for (View root : windows()) {
            WindowManager.LayoutParams lp = (WindowManager.LayoutParams) root.getLayoutParams();
            String title = String.valueOf(lp.getTitle());
            out("  [" + (lp.type == WindowManager.LayoutParams.TYPE_BASE_APPLICATION ? "screen " : lp.type < WindowManager.LayoutParams.FIRST_SUB_WINDOW ? "dialog " : "popup ")
                    + title.substring(title.lastIndexOf('.') + 1) + (mSeenWindows.add(root) ? ", new]" : "]"));
            View content = root.findViewById(android.R.id.content);
            for (View v : views(content != null ? content : root, new ArrayList<>())) {
                print(v);
            }
        }
        List<Toast> toasts = shadowOf(mApp).getShownToasts();
        for (; mToasts < toasts.size(); mToasts++) {
            out("  toast: " + ReflectionHelpers.getField(Shadow.extract(toasts.get(mToasts)), "text"));
        }
        readEvents();
        mEvents.forEach(Phone::out);
        mEvents.clear();
    }

    /** A view with an id or a text: id, class, text, state. */
    private void print(View v) {
        String id = null;
        if (v.getId() > 0x00ffffff) {
            try {
                id = ("android".equals(mApp.getResources().getResourcePackageName(v.getId())) ? "android:" : "")
                        + mApp.getResources().getResourceEntryName(v.getId());
            } catch (RuntimeException ignored) {
                // not a resource id
            }
        }
        CharSequence text = v instanceof TextView ? ((TextView) v).getText() : "";
        if ((id == null || id.equals("android:content")) && text.length() == 0
                && !v.getClass().getName().startsWith(mApp.getPackageName())) {
            return;
        }
        StringBuilder sb = new StringBuilder("    ").append(id == null ? "-" : id).append(' ').append(v.getClass().getSimpleName());
        if (text.length() > 0) {
            sb.append(" \"").append(text.toString().replace("\n", "\\n")).append('"');
        } else if (v instanceof TextView && ((TextView) v).getHint() != null) {
            sb.append(" hint \"").append(((TextView) v).getHint()).append('"');
        }
        sb.append(v instanceof Checkable && ((Checkable) v).isChecked() ? " checked" : "");
        sb.append(v instanceof ProgressBar && !((ProgressBar) v).isIndeterminate() ? " progress=" + ((ProgressBar) v).getProgress() : "");
        sb.append(v.isEnabled() ? "" : " disabled").append(v.isFocused() ? " focused" : "");
        out(sb.toString());
    }

    /**
     * Takes the events the Pinpoint plugin stored since the last call, before its uploads drop
     * them; each without the global properties, which are shown when they change.
     */
    private void readEvents() {
        File db = mApp.getDatabasePath("awspinpoint.db");
        try {
            Object client = Amplify.Analytics.getPlugin("awsPinpointAnalyticsPlugin").getEscapeHatch();
            Field field = client.getClass().getDeclaredField("globalAttributes");
            field.setAccessible(true);
            @SuppressWarnings("unchecked")
            Map<String, String> globals = new TreeMap<>((Map<String, String>) field.get(client));
            if (!globals.equals(mGlobals)) {
                mGlobals = globals;
                mEvents.add("  analytics global properties: " + globals);
            }
            if (db.exists()) {
                readNewEvents(db, globals);
            }
        } catch (Exception e) {
            if (!mEvents.contains("  analytics not readable: " + e)) {
                mEvents.add("  analytics not readable: " + e);
            }
        }
    }

    private void readNewEvents(File db, Map<String, String> globals) throws Exception {
        try (SQLiteDatabase d = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor c = d.rawQuery("SELECT event_id, event_json FROM pinpointevent WHERE event_id > ? ORDER BY event_id",
                     new String[]{String.valueOf(mLastEvent)})) {
            while (c.moveToNext()) {
                mLastEvent = c.getLong(0);
                JSONObject event = new JSONObject(c.getString(1));
                Map<String, Object> props = new TreeMap<>();
                for (String group : new String[]{"attributes", "metrics"}) {
                    JSONObject o = event.optJSONObject(group);
                    for (Iterator<String> k = o == null ? null : o.keys(); k != null && k.hasNext(); ) {
                        String key = k.next();
                        if (!String.valueOf(o.get(key)).equals(globals.get(key))) {
                            props.put(key, o.get(key));
                        }
                    }
                }
                mEvents.add(("  analytics: " + event.optString("event_type") + " " + props).replace("\n", "\\n"));
            }
        }
    }

    /** Draws every window where it stands on the screen. */
    private void shot(File file) throws IOException {
        int width = mApp.getResources().getDisplayMetrics().widthPixels;
        int height = mApp.getResources().getDisplayMetrics().heightPixels;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Only the app's windows are drawn, each over the last; a phone's screen would also show
        // the status and navigation bars and the dim the system puts behind a dialog.
        for (View root : windows()) {
            WindowManager.LayoutParams lp = (WindowManager.LayoutParams) root.getLayoutParams();
            Rect at = new Rect();
            Gravity.apply(lp.gravity, root.getWidth(), root.getHeight(), new Rect(0, 0, width, height), lp.x, lp.y, at);
            canvas.save();
            canvas.translate(at.left, at.top);
            root.draw(canvas);
            canvas.restore();
        }
        try (FileOutputStream os = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        out("  screen saved to " + file + " (" + width + "x" + height + ")");
    }

    /** The shown view with this id, or else this text, topmost window first; "ID#2" is the second. */
    private View find(String name) {
        String[] parts = name.split("#");
        int nth = parts.length > 1 && parts[1].matches("\\d+") ? Integer.parseInt(parts[1]) : 1;
        boolean system = parts[0].startsWith("android:");
        int id = mApp.getResources().getIdentifier(parts[0].substring(system ? 8 : 0), "id",
                system ? "android" : mApp.getPackageName());
        List<View> roots = windows();
        for (int i = roots.size() - 1; i >= 0; i--) {
            List<View> hits = new ArrayList<>();
            for (View v : views(roots.get(i), new ArrayList<>())) {
                if (id != 0 ? v.getId() == id : v instanceof TextView && parts[0].equals(((TextView) v).getText().toString())) {
                    hits.add(v);
                }
            }
            if (hits.size() >= nth) {
                return hits.get(nth - 1);
            }
        }
        out("  no shown view " + name);
        return null;
    }

    /** The shown views under v, v first. */
    private static List<View> views(View v, List<View> into) {
        if (v.isShown()) {
            into.add(v);
            for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
                views(((ViewGroup) v).getChildAt(i), into);
            }
        }
        return into;
    }

    /** The shown windows' root views, the topmost last. */
    private static List<View> windows() {
        List<View> shown = new ArrayList<>();
        for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
            if (root.getVisibility() == View.VISIBLE) {
                shown.add(root);
            }
        }
        return shown;
    }

    private static File file(String name) {
        File f = new File(name);
        return f.isAbsolute() ? f : new File(System.getProperty("phone.cwd", "."), name);
    }

    private static void copy(Path from, Path to) {
        try {
            if (Files.exists(to)) {
                try (Stream<Path> old = Files.walk(to)) {
                    old.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
                }
            }
            try (Stream<Path> all = Files.walk(from)) {
                for (Path p : (Iterable<Path>) all::iterator) {
                    Path target = to.resolve(from.relativize(p).toString());
                    if (Files.isDirectory(p)) {
                        Files.createDirectories(target);
                    } else {
                        Files.copy(p, target);
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void out(String line) {
        sOut.println(line);
    }
}
