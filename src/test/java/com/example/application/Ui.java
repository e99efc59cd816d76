/*
 * Helpers for driving the app in Robolectric across the activity and every window added through
 * WindowManager. Lookups walk view trees depth first. tap and drag inject input and then advance
 * the main looper by 300 ms, so posted work runs before the next assertion. waitFor polls a
 * condition while draining the looper for results from background threads, and importFile combines
 * these to feed a file through the system picker; snapshot composites windows into one PNG.
 */
package com.example.application;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/** 测试与 StartApp 共用：在各窗口里按文字或类型找视图、点按、拖动、等待、截图。 */
final class Ui {
    private Ui() {}

    static WindowManager wm() {
        return (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
    }

    /** 经 WindowManager 加入的窗口根视图（悬浮窗、键盘、框选层）。 */
    static List<View> windows() {
        // A new list is returned, so windows added or removed later do not change a list a caller
        // is iterating.
        return new ArrayList<>(((ShadowWindowManagerImpl) Shadow.extract(wm())).getViews());
    }

    /** 所有窗口里第一个属于该类的视图。 */
    static <T extends View> T find(Class<T> type) {
        for (View w : windows()) {
            T v = find(w, type);
            if (v != null) return v;
        }
        return null;
    }

    static <T extends View> T find(View root, Class<T> type) {
        // Class.cast(null) returns null, so a miss yields null instead of an exception.
        return type.cast(first(root, type::isInstance));
    }

    /** 文字恰为 text 的视图，先找 root，再找各窗口。 */
    static TextView text(View root, String text) {
        // The match must be exact; contentEquals compares the CharSequence directly, so styled
        // text needs no toString first.
        Predicate<View> is = v -> v instanceof TextView && text.contentEquals(((TextView) v).getText());
        View v = first(root, is);
        // The loop only assigns while v is null, so a match under root wins, else the first match
        // in the earliest listed window.
        for (View w : windows()) if (v == null) v = first(w, is);
        return (TextView) v;
    }

    /** 文字以某个前缀开头的第一个 TextView（按钮除外）。 */
    static TextView startingWith(View root, String... prefixes) {
        return (TextView) first(root, v -> {
            // Button is a TextView subclass, so without this check button labels would match as
            // well.
            if (!(v instanceof TextView) || v instanceof android.widget.Button) return false;
            for (String p : prefixes) if (((TextView) v).getText().toString().startsWith(p)) return true;
            return false;
        });
    }

    /** 深度优先找第一个满足条件的视图。 */
    static View first(View root, Predicate<View> ok) {
        // The root is tested before its children, so an outer match shadows any inside it.
        if (ok.test(root)) return root;
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                View v = first(g.getChildAt(i), ok);
                if (v != null) return v;
            }
        }
        return null;
    }

    /** 点按：文字所在视图，或它最近的可点击祖先。 */
    static void tap(View root, String text) {
        View v = text(root, text);
        assertTrue("找不到「" + text + "」", v != null);
        while (!v.hasOnClickListeners() && v.getParent() instanceof View) v = (View) v.getParent();
        // Before this click, v was replaced by its nearest ancestor with a click listener; if none
        // has one, the climb stops at the window's root view because the root's parent is not a
        // View.
        v.performClick();
        idle();
    }

    /** 一次拖动：在 v 自己的坐标里按下第一个点 (x,y)，依次移到其后各点，在最后一点抬起。 */
    static void drag(View v, float... xy) {
        long t = SystemClock.uptimeMillis();
        // One event per point plus one for the lift: six values (three points) give four events.
        int n = xy.length / 2 + 1;
        for (int i = 0; i < n; i++) {
            // For three points p runs 0, 2, 4, 4: down at the first point, moves to the second and
            // third, and up repeating the last. Two values give down and up at one point; fewer
            // than two throw, and an odd last value is ignored.
            int p = Math.min(i, n - 2) * 2;
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == n - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // All events share one down time and are spaced 16 ms apart, roughly one frame each.
            MotionEvent e = MotionEvent.obtain(t, t + i * 16, action, xy[p], xy[p + 1], 0);
            v.dispatchTouchEvent(e);
            e.recycle();
        }
        idle();
    }

    static void idle() {
        // Advances the paused main looper's clock by 300 ms, so delayed tasks due within that
        // window also run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    /** 一边跑主线程一边等，最多 20 秒。 */
    static void waitFor(BooleanSupplier ok) throws InterruptedException {
        // The deadline is 20 s on nanoTime; each round sleeps so worker threads can progress, then
        // runs what they posted to the main thread, failing once time runs out.
        long end = System.nanoTime() + 20_000_000_000L;
        while (!ok.getAsBoolean()) {
            assertTrue("等待超时", System.nanoTime() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // A last idle lets work triggered by the change, such as follow-up posts, finish before
        // the caller checks.
        idle();
    }

    /** 把一组视图按各自的位置画进一张图并写成 PNG。 */
    static void snapshot(int w, int h, String path, View[] views, int[][] at) throws Exception {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        for (int i = 0; i < views.length; i++) {
            // save, translate and restore keep each view's offset to that view; later views paint
            // over earlier ones.
            c.save();
            c.translate(at[i][0], at[i][1]);
            views[i].draw(c);
            c.restore();
        }
        File f = new File(path);
        // getParentFile is null for a bare file name, so path must include a directory such as
        // target/.
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** 像用户那样导入题库：点「导入题库」，从系统文件选择器返回一个文件。 */
    static void importFile(android.app.Activity a, String name, byte[] data) throws Exception {
        File f = new File(a.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(data);
        }
        // The line is captured first so the wait below ends only on a different result that is not
        // the in-progress "正在导入" state.
        String before = bankInfo(a);
        tap(a.getWindow().getDecorView(), "导入题库");
        org.robolectric.shadows.ShadowActivity sa = shadowOf(a);
        // No picker is shown: the intent the tap started is answered with RESULT_OK and a file Uri
        // for the cache copy, as a chosen document would be. If the tap started no activity for
        // result, getNextStartedActivityForResult gives null and this throws.
        sa.receiveResult(sa.getNextStartedActivityForResult().intent, android.app.Activity.RESULT_OK,
                new android.content.Intent().setData(android.net.Uri.fromFile(f)));
        waitFor(() -> !bankInfo(a).equals(before) && !bankInfo(a).startsWith("正在导入"));
    }

    /** 题库页上的导入结果行。 */
    static String bankInfo(android.app.Activity a) {
        // The prefixes cover success, failure, in-progress and a title line opening with 《; with
        // none present the result is the empty string.
        TextView t = startingWith(a.getWindow().getDecorView(), "题库共", "导入失败", "正在导入", "《");
        return t == null ? "" : t.getText().toString();
    }

    /** 按「路径, 内容, 路径, 内容…」做一个 zip（xlsx / docx）。 */
    static byte[] zip(String... entries) throws Exception {
        java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
        try (java.util.zip.ZipOutputStream z = new java.util.zip.ZipOutputStream(bos)) {
            // Arguments must come in path/content pairs; an odd count throws on the missing
            // content, and zip("a.xml", "<x/>") gives one UTF-8 entry.
            for (int i = 0; i < entries.length; i += 2) {
                z.putNextEntry(new java.util.zip.ZipEntry(entries[i]));
                z.write(entries[i + 1].getBytes(java.nio.charset.StandardCharsets.UTF_8));
            }
        }
        return bos.toByteArray();
    }
}
