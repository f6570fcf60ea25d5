package brirora.bongos;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Picture;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.drawerlayout.widget.DrawerLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Starts the app under Robolectric as a user would, outside the test suite (the name matches none of
 * surefire's default includes; the "start" profile selects it):
 *
 *   mvn -q -Pstart test [-Dstart.script="click=play; wait=2000; shot=target/play.png"]
 *
 * Launches the manifest's MAIN/LAUNCHER activity, runs the script, follows the screens the app starts
 * (and hands results back), prints what each screen shows after every step and writes target/screen.png.
 * Steps, separated by ';': click=ID | click=text:LABEL (a tap at the view's centre; LABEL is a text or a
 * content description), back, wait=MS, shot=FILE, drawer=open|close. ID is an id name of the app or
 * "android:NAME". Properties: start.script, start.png, start.qualifiers (w640dp-h360dp-xhdpi: a phone held
 * sideways). After each step the main looper runs 1 s on, in 16 ms frames that also pass in real time, so
 * the app's own threads and timers keep pace.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    /** A screen on the back stack, with the request that started it (-1: none). */
    private static final class Screen {
        final ActivityController<? extends Activity> c;
        final Intent request;
        final int requestCode;

        Screen(ActivityController<? extends Activity> c, Intent request, int requestCode) {
            this.c = c;
            this.request = request;
            this.requestCode = requestCode;
        }
    }

    private final Deque<Screen> stack = new ArrayDeque<>();
    private Context app;
    private int toastsSeen;

    @Test
    public void start() throws Exception {
        RuntimeEnvironment.setQualifiers(prop("start.qualifiers", "w640dp-h360dp-xhdpi"));
        app = RuntimeEnvironment.getApplication();
        List<String> steps = new ArrayList<>();
        for (String s : prop("start.script", "").split(";")) {
            if (s.trim().isEmpty()) continue;
            if (!s.trim().matches("(click|wait|shot|drawer)=.+|back")) throw new IllegalArgumentException("unknown step: " + s);
            steps.add(s.trim());
        }
        try {
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            if (launch == null) throw new AssertionError("no MAIN/LAUNCHER activity in the manifest");
            say("== start " + launch);
            push(launch, -1);
            settle(1000);
            follow();
            print();
            for (String step : steps) {
                say("== " + step);
                String arg = step.contains("=") ? step.substring(step.indexOf('=') + 1).trim() : "";
                if (step.startsWith("click=")) tap(find(arg));
                else if (step.equals("back")) backKey();
                else if (step.startsWith("drawer=")) {
                    DrawerLayout d = first(top().getWindow().getDecorView(), DrawerLayout.class);
                    if (d == null) throw new AssertionError("no drawer on " + top());
                    if (arg.equals("close")) d.closeDrawers(); else d.openDrawer(Gravity.START, false);
                }
                if (step.startsWith("shot=")) { shot(arg); continue; }
                settle(step.startsWith("wait=") ? Long.parseLong(arg) : 1000);
                follow();
                if (stack.isEmpty()) { say("   the app finished (no activity left)"); break; }
                print();
            }
        } finally {
            if (!stack.isEmpty()) shot(prop("start.png", "target/screen.png"));
        }
    }

    private static String prop(String k, String d) {
        String v = System.getProperty(k);
        return v == null || v.trim().isEmpty() || v.startsWith("${") ? d : v.trim();
    }

    private static void say(String s) { System.out.println(s); }

    /** Runs ms on in 16 ms frames of virtual and real time; each frame draws the changed windows (as a
     *  device does), which finishes animations driven by computeScroll (a closing drawer, say). */
    private void settle(long ms) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        for (long t = 0; t < ms && !stack.isEmpty(); t += 16) {
            Thread.sleep(Math.min(16, ms - t));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(16, ms - t)));
            for (View root : windows()) {
                if (root.isDirty()) {
                    Picture frame = new Picture();
                    root.draw(frame.beginRecording(root.getWidth(), root.getHeight()));
                    frame.endRecording();
                }
            }
        }
    }

    private Activity top() { return stack.peek().c.get(); }

    /** The top activity's windows, bottom to top: its decor, its dialogs and their popups. */
    private List<View> windows() {
        List<View> out = new ArrayList<>();
        if (stack.isEmpty()) return out;
        Set<Object> tokens = new HashSet<>();
        tokens.add(top().getWindow().getAttributes().token);
        for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
            Object token = ((WindowManager.LayoutParams) root.getLayoutParams()).token;
            if (root.isAttachedToWindow() && root.getVisibility() == View.VISIBLE && root.getWidth() > 0
                    && (root == top().getWindow().peekDecorView() || tokens.contains(token))) {
                out.add(root);
                tokens.add(root.getWindowToken());
            }
        }
        return out;
    }

    /** The topmost showing view with this id name, or with this text or description ("text:LABEL"). */
    private View find(String what) {
        int id = 0;
        if (!what.startsWith("text:")) {
            boolean android = what.startsWith("android:");
            id = app.getResources().getIdentifier(android ? what.substring(8) : what, "id", android ? "android" : app.getPackageName());
            if (id == 0) throw new AssertionError("no id named " + what);
        }
        List<View> wins = windows();
        for (int i = wins.size() - 1; i >= 0; i--) {
            View v = id == 0 ? byText(wins.get(i), what.substring(5)) : wins.get(i).findViewById(id);
            if (v != null && v.isShown()) return v;
        }
        throw new AssertionError("nothing showing matches " + what + " on " + top().getClass().getName());
    }

    private static View byText(View v, String text) {
        if (!v.isShown()) return null;
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText()) || text.contentEquals(
                v.getContentDescription() == null ? "" : v.getContentDescription())) return v;
        if (v instanceof ViewGroup) {
            for (int i = ((ViewGroup) v).getChildCount() - 1; i >= 0; i--) {
                View hit = byText(((ViewGroup) v).getChildAt(i), text);
                if (hit != null) return hit;
            }
        }
        return null;
    }

    private static <T> T first(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T hit = first(((ViewGroup) v).getChildAt(i), type);
            if (hit != null) return hit;
        }
        return null;
    }

    /** A finger: down and up at the centre of the view's visible part, sent to its window. */
    private static void tap(View v) {
        Rect r = new Rect();
        if (!v.getGlobalVisibleRect(r)) throw new AssertionError("not on screen: " + v);
        long now = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent e = MotionEvent.obtain(now, now + (action == MotionEvent.ACTION_UP ? 50 : 0), action,
                    r.exactCenterX(), r.exactCenterY(), 0);
            v.getRootView().dispatchTouchEvent(e);
            e.recycle();
        }
    }

    private void backKey() {
        List<View> wins = windows();
        View root = wins.get(wins.size() - 1);
        root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    // ---- the screens the app starts and finishes ------------------------------------------------

    private void push(Intent intent, int requestCode) throws Exception {
        android.content.pm.ResolveInfo ri = app.getPackageManager().resolveActivity(intent, 0);
        ActivityInfo info = ri == null ? null : ri.activityInfo;
        if (info == null || !app.getPackageName().equals(info.packageName)) {
            say("   started outside the app (not followed): " + intent);
            return;
        }
        Screen below = stack.peek();
        if (below != null) below.c.pause();
        ActivityController<? extends Activity> c = Robolectric.buildActivity(
                Class.forName(info.name).asSubclass(Activity.class), new Intent(intent).setClassName(info.packageName, info.name));
        if (below != null) {
            shadowOf(c.get()).setIsTaskRoot(false);
            if (requestCode >= 0) shadowOf(c.get()).setCallingActivity(below.c.get().getComponentName());
        }
        c.setup();
        if (below != null) below.c.saveInstanceState(new android.os.Bundle()).stop();
        stack.push(new Screen(c, intent, requestCode));
    }

    /** Starts what the top screen asked to start, and takes finished screens off, handing their result back. */
    private void follow() throws Exception {
        for (int round = 0; round < 10 && !stack.isEmpty(); round++) {
            boolean changed = false;
            List<IntentForResult> started = new ArrayList<>();
            for (IntentForResult r; (r = shadowOf(top()).getNextStartedActivityForResult()) != null; ) started.add(0, r);
            while (shadowOf(top()).getNextStartedActivity() != null) { /* the same starts, kept in a second list */ }
            for (IntentForResult r : started) {
                say("   started" + (r.requestCode >= 0 ? " for result " + r.requestCode : "") + ": " + r.intent);
                int before = stack.size();
                push(r.intent, r.requestCode);
                changed |= stack.size() != before;
            }
            for (Screen s : new ArrayList<>(stack)) {
                if (s.c.get().isFinishing()) { pop(s); changed = true; }
            }
            if (!changed) return;
            settle(0);
        }
    }

    private void pop(Screen done) {
        boolean wasTop = stack.peek() == done;
        stack.remove(done);
        done.c.pause();
        Screen back = stack.peek();
        if (wasTop && back != null) {
            back.c.restart();
            int code = shadowOf(done.c.get()).getResultCode();
            Intent data = shadowOf(done.c.get()).getResultIntent();
            if (done.requestCode >= 0) {
                say("   result to " + back.c.get().getClass().getSimpleName() + ": request " + done.requestCode
                        + ", resultCode " + code + ", data " + (data == null ? null : data.getExtras()));
            }
            // The result comes just after onResume, not just before: Robolectric's SystemClock.sleep returns at once,
            // and a wait that an app starts in onActivityResult would otherwise end before onResume.
            back.c.resume().windowFocusChanged(true);
            if (done.requestCode >= 0) shadowOf(back.c.get()).receiveResult(done.request, code, data);
        }
        done.c.stop().destroy();
        say("   finished " + done.c.get().getClass().getName());
    }

    // ---- what the screen shows ----------------------------------------------------------------------

    private void print() {
        say("   screen: " + top().getClass().getName() + " (back stack " + stack.size() + ")");
        for (View root : windows()) {
            Dialog d = null;
            for (Dialog shown : ShadowDialog.getShownDialogs()) {
                if (shown.getWindow() != null && shown.getWindow().peekDecorView() == root) d = shown;
            }
            say("  [" + (root == top().getWindow().getDecorView() ? "activity window" : d != null ? "dialog" : "window") + "]");
            dump(root);
        }
        List<Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        for (; toastsSeen < toasts.size(); toastsSeen++) {
            say("  toast: \"" + ReflectionHelpers.getField(Shadow.extract(toasts.get(toastsSeen)), "text") + "\"");
        }
    }

    private static void dump(View v) {
        if (!v.isShown() || !v.getGlobalVisibleRect(new Rect())) return;
        String text = null;
        if (v instanceof TextView && ((TextView) v).length() > 0) {
            text = "\"" + ((TextView) v).getText() + "\"" + (v instanceof CompoundButton ? ((CompoundButton) v).isChecked() ? " [x]" : " [ ]" : "");
        } else if (v instanceof ImageView && v.getContentDescription() != null) {
            text = "image \"" + v.getContentDescription() + "\"";
        }
        if (text != null) {
            String id = "";
            if (v.getId() != View.NO_ID && (v.getId() >>> 24) != 0) {
                try {
                    id = "#" + v.getResources().getResourceEntryName(v.getId());
                } catch (RuntimeException ignored) { }
            }
            say("    " + v.getClass().getSimpleName() + id + " " + text + (v.isEnabled() ? "" : " (disabled)"));
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i));
    }

    /** Draws the top screen's windows (activity, then dialogs with their dim) into one PNG. */
    private void shot(String file) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        View decor = top().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        for (View root : windows()) {
            WindowManager.LayoutParams lp = (WindowManager.LayoutParams) root.getLayoutParams();
            Rect at = new Rect(0, 0, root.getWidth(), root.getHeight());
            if (root != decor) {   // Robolectric puts every window at (0,0): place it as the window manager would
                if ((lp.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) {
                    canvas.drawColor(Color.argb(Math.round(lp.dimAmount * 255), 0, 0, 0));
                }
                Gravity.apply(lp.gravity == 0 ? Gravity.CENTER : lp.gravity, root.getWidth(), root.getHeight(),
                        new Rect(0, 0, decor.getWidth(), decor.getHeight()), lp.x, lp.y, at);
            }
            canvas.save();
            canvas.translate(at.left, at.top);
            root.draw(canvas);
            canvas.restore();
        }
        File out = new File(file).getAbsoluteFile();
        out.getParentFile().mkdirs();
        try (OutputStream os = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        say("   screenshot " + out + " (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
    }
}
