package brirora.bongos;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Picture;
import android.graphics.Rect;
import android.media.midi.IMidiDeviceListener;
import android.media.midi.IMidiDeviceOpenCallback;
import android.media.midi.IMidiDeviceServer;
import android.media.midi.IMidiManager;
import android.media.midi.MidiDeviceInfo;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.DocumentsContract;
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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedSystemClock;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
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
 * Steps, separated by ';': click=WHAT (a tap at the centre of the view's visible part) | click=WHAT@FX,FY (a tap
 * at that fraction of the view's width and height), type=WHAT:TEXT (sets a field's text), pick=PATH (answers the
 * system picker the app opened: a file for a document, a folder for a documents tree), back, wait=MS, shot=FILE,
 * drawer=open|close, midi=plug|unplug|HEX BYTES (the stand-in MIDI keyboard: plugged in, removed, or sending those
 * bytes to the app; what the app sent it is printed after each step). WHAT is an id name of the app,
 * "android:NAME", or text:LABEL (a text, a content description or an empty field's hint); a view below the fold is
 * scrolled into view first. Properties: start.script,
 * start.png, start.qualifiers (w640dp-h360dp-xhdpi: a phone held sideways). After each step the main looper runs
 * 1 s on, in 16 ms frames that also pass in real time, so the app's own threads and timers keep pace.
 * The device's parts that Robolectric lacks are given at start: the primary storage volume, the public Download
 * folder, an H.264 encoder and the MIDI service (with the keyboard unplugged).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = StartApp.RealSleep.class)
public class StartApp {

    /** SystemClock.sleep as on a device: the thread waits in real time (the frames move the virtual clock), so a
     *  wait that onActivityResult starts (PlaybackStarter's 750 ms) still ends after onResume, which follows it. */
    @Implements(SystemClock.class)
    public static class RealSleep extends ShadowPausedSystemClock {
        @Implementation
        protected static void sleep(long ms) {
            try {
                Thread.sleep(ms);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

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
    private Intent picker;   // the system picker on show, waiting for pick=
    private Teclado teclado;

    /** The system's MIDI service (IMidiManager) with one stand-in USB keyboard and its device server
     *  (IMidiDeviceServer), under the framework's own MidiManager, MidiDevice and ports: what the app sends to the
     *  input port lands in a file; the output port is a FIFO opened read-write, so the port's reader waits on it as
     *  on a device. */
    private static final class Teclado implements InvocationHandler {
        final MidiDeviceInfo info;
        final IMidiDeviceServer servidor = (IMidiDeviceServer) Proxy.newProxyInstance(
                IMidiDeviceServer.class.getClassLoader(), new Class<?>[]{IMidiDeviceServer.class}, this);
        final List<IMidiDeviceListener> oyentes = new ArrayList<>();
        final File recibido;
        final FileOutputStream entrada;
        final RandomAccessFile salida;
        long leidos;
        boolean enchufado;

        Teclado() throws Exception {
            Bundle propiedades = new Bundle();
            propiedades.putString(MidiDeviceInfo.PROPERTY_MANUFACTURER, "Stand-in");
            propiedades.putString(MidiDeviceInfo.PROPERTY_PRODUCT, "USB keyboard");
            info = new MidiDeviceInfo(MidiDeviceInfo.TYPE_USB, 1, 1, 1, new String[]{"in"}, new String[]{"out"},
                    propiedades, false, MidiDeviceInfo.PROTOCOL_UNKNOWN);
            File dir = Files.createTempDirectory("midi").toFile();
            recibido = new File(dir, "entrada");
            entrada = new FileOutputStream(recibido);
            File fifo = new File(dir, "salida");
            if (new ProcessBuilder("mkfifo", fifo.getPath()).inheritIO().start().waitFor() != 0) throw new AssertionError("mkfifo failed");
            salida = new RandomAccessFile(fifo, "rw");
        }

        @Override
        public Object invoke(Object proxy, Method m, Object[] a) throws Exception {
            switch (m.getName()) {
                case "getDevices": case "getDevicesForTransport": return enchufado ? new MidiDeviceInfo[]{info} : new MidiDeviceInfo[0];
                case "registerListener": oyentes.add((IMidiDeviceListener) a[1]); return null;
                case "unregisterListener": oyentes.remove(a[1]); return null;
                case "openDevice": ((IMidiDeviceOpenCallback) a[2]).onDeviceOpened(servidor, new Binder()); return null;
                case "openInputPort": return entrada.getFD();
                case "openOutputPort": return salida.getFD();
                case "getDeviceInfo": return info;
                case "asBinder": return new Binder();
                default: return null;
            }
        }

        void paso(String arg) throws Exception {
            if (arg.equals("plug") || arg.equals("unplug")) {
                enchufado = arg.equals("plug");
                for (IMidiDeviceListener l : new ArrayList<>(oyentes)) {
                    if (enchufado) l.onDeviceAdded(info); else l.onDeviceRemoved(info);
                }
                return;
            }
            String[] hex = arg.split("\\s+");
            byte[] paquete = new byte[1 + hex.length + 8];   // as MidiPortImpl packs it: type 1 (data), the bytes, a time
            paquete[0] = 1;
            for (int i = 0; i < hex.length; i++) paquete[1 + i] = (byte) Integer.parseInt(hex[i], 16);
            salida.write(paquete);
        }

        /** The messages the app wrote to the input port since the last call (each a 3-byte channel message, or 2 for
         *  program change and channel pressure, in its packet). */
        String enviado() throws Exception {
            byte[] b = Files.readAllBytes(recibido.toPath());
            StringBuilder out = new StringBuilder();
            for (int i = (int) leidos; i < b.length; ) {
                if (b[i] != 1) { i++; continue; }   // a flush packet holds no data
                int n = (b[i + 1] & 0xE0) == 0xC0 ? 2 : 3;
                for (int k = 0; k < n; k++) out.append(String.format(" %02X", b[i + 1 + k]));
                out.append(';');
                i += 1 + n + 8;
            }
            leidos = b.length;
            return out.toString();
        }
    }

    @Test
    public void start() throws Exception {
        RuntimeEnvironment.setQualifiers(prop("start.qualifiers", "w640dp-h360dp-xhdpi"));
        app = RuntimeEnvironment.getApplication();
        List<String> steps = new ArrayList<>();
        for (String s : prop("start.script", "").split(";")) {
            if (s.trim().isEmpty()) continue;
            if (!s.trim().matches("(click|wait|shot|drawer|pick|midi)=.+|type=.+:.*|back")) throw new IllegalArgumentException("unknown step: " + s);
            steps.add(s.trim());
        }
        PantallasTest.montaVolumenPrincipal();
        new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS).mkdirs();
        VideoTest.anadeCodificadorH264();
        teclado = new Teclado();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_MIDI, true);
        ShadowServiceManager.addBinderService(Context.MIDI_SERVICE, IMidiManager.class, (IMidiManager) Proxy.newProxyInstance(
                IMidiManager.class.getClassLoader(), new Class<?>[]{IMidiManager.class}, teclado));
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
                if (step.startsWith("click=")) {
                    int at = arg.matches(".*@[\\d.]+,[\\d.]+") ? arg.lastIndexOf('@') : arg.length();
                    String[] f = at < arg.length() ? arg.substring(at + 1).split(",") : null;
                    tap(find(arg.substring(0, at)), f == null ? -1 : Float.parseFloat(f[0]), f == null ? -1 : Float.parseFloat(f[1]));
                } else if (step.startsWith("type=")) {
                    int colon = arg.indexOf(':', arg.startsWith("text:") ? 5 : arg.startsWith("android:") ? 8 : 0);
                    TextView field = (TextView) find(arg.substring(0, colon));
                    field.requestFocus();
                    field.setText(arg.substring(colon + 1));
                } else if (step.startsWith("pick=")) pick(new File(arg).getAbsoluteFile());
                else if (step.startsWith("midi=")) teclado.paso(arg);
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
                String enviado = teclado.enviado();
                if (!enviado.isEmpty()) say("  to the MIDI device:" + enviado);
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

    /** The topmost showing view with this id name, or with this text, description or empty field's hint ("text:LABEL");
     *  one on screen before one that is not (below the fold, or on a pager's page beside). */
    private View find(String what) {
        int id = 0;
        if (!what.startsWith("text:")) {
            boolean android = what.startsWith("android:");
            id = app.getResources().getIdentifier(android ? what.substring(8) : what, "id", android ? "android" : app.getPackageName());
            if (id == 0) throw new AssertionError("no id named " + what);
        }
        List<View> hits = new ArrayList<>();
        List<View> wins = windows();
        for (int i = wins.size() - 1; i >= 0; i--) matches(wins.get(i), id, id == 0 ? what.substring(5) : null, hits);
        for (View v : hits) if (v.getGlobalVisibleRect(new Rect())) return v;
        if (!hits.isEmpty()) return hits.get(0);
        throw new AssertionError("nothing showing matches " + what + " on " + top().getClass().getName());
    }

    private static void matches(View v, int id, String text, List<View> out) {
        if (!v.isShown()) return;
        CharSequence shown = v instanceof TextView ? ((TextView) v).length() > 0 ? ((TextView) v).getText() : ((TextView) v).getHint() : null;
        if (id != 0 ? v.getId() == id : text.contentEquals(shown == null ? "" : shown)
                || text.contentEquals(v.getContentDescription() == null ? "" : v.getContentDescription())) out.add(v);
        for (int i = v instanceof ViewGroup ? ((ViewGroup) v).getChildCount() - 1 : -1; i >= 0; i--) {
            matches(((ViewGroup) v).getChildAt(i), id, text, out);
        }
    }

    private static <T> T first(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T hit = first(((ViewGroup) v).getChildAt(i), type);
            if (hit != null) return hit;
        }
        return null;
    }

    /** A finger: down and up at the centre of the view's visible part (fx < 0), or at that fraction of the view,
     *  sent to its window; a view or point off screen is scrolled into view first. */
    private static void tap(View v, float fx, float fy) {
        Rect r = new Rect();
        int[] at = new int[2];
        int px = (int) (fx * v.getWidth()), py = (int) (fy * v.getHeight());   // the point in the view
        for (int attempt = 0; ; attempt++) {
            boolean shown = v.getGlobalVisibleRect(r);
            v.getLocationInWindow(at);
            if (shown && (fx < 0 || r.contains(at[0] + px, at[1] + py))) break;
            if (attempt > 0) throw new AssertionError("not on screen: " + v);
            v.requestRectangleOnScreen(fx < 0 ? new Rect(0, 0, v.getWidth(), v.getHeight()) : new Rect(px, py, px + 1, py + 1), true);
        }
        float x = fx < 0 ? r.exactCenterX() : at[0] + fx * v.getWidth(), y = fy < 0 ? r.exactCenterY() : at[1] + fy * v.getHeight();
        long now = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent e = MotionEvent.obtain(now, now + (action == MotionEvent.ACTION_UP ? 50 : 0), action, x, y, 0);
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
            boolean picks = Intent.ACTION_OPEN_DOCUMENT.equals(intent.getAction()) || Intent.ACTION_OPEN_DOCUMENT_TREE.equals(intent.getAction());
            if (picks) picker = intent;
            Intent shared = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            say("   started outside the app (" + (picks ? "a system picker: answer it with pick=PATH" : "not followed") + "): " + intent
                    + (shared == null ? "" : ", sharing " + shared.getExtras()));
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
            // Android's order: onStart, onActivityResult, onResume.
            if (done.requestCode >= 0) shadowOf(back.c.get()).receiveResult(done.request, code, data);
            back.c.resume().windowFocusChanged(true);
        }
        done.c.stop().destroy();
        say("   finished " + done.c.get().getClass().getName());
    }

    /** The picker's part: the file as the document picked, or the folder as a documents tree (PantallasTest's Carpeta). */
    private void pick(File path) {
        if (picker == null) throw new AssertionError("no system picker is open");
        Uri picked = Uri.fromFile(path);
        if (Intent.ACTION_OPEN_DOCUMENT_TREE.equals(picker.getAction())) {
            Robolectric.buildContentProvider(PantallasTest.Carpeta.class).create("start.documentos").get().raiz = path;
            picked = DocumentsContract.buildTreeDocumentUri("start.documentos", "raiz");
        }
        say("   picked " + picked);
        shadowOf(top()).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(picked));
        picker = null;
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
        if (v instanceof TextView && (((TextView) v).length() > 0 || v instanceof CompoundButton)) {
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
