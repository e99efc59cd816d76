/*
 * Takes a screenshot by running a shell screencap through the Shizuku API, which is reached only
 * by reflection, so a missing class or method makes each call return false or null instead of
 * failing. Status checks go in order: pingBinder, then hasPermission. requestPermission registers
 * a no-op result listener before asking. capture starts the process, reads its PNG output while a
 * watchdog thread guards it, then decodes a downsampled Bitmap. Static fields hold the listener
 * proxies so they stay reachable, and lastError keeps the reason for the latest capture failure.
 */
package com.example.application;

import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/** 通过 Shizuku 执行 screencap 截取屏幕（无需 root，录屏中也能截）。
 *  所有 Shizuku 调用均经反射完成，版本差异走 try/catch。 */
public final class ShizukuShot {

    private static final String CLS = "rikka.shizuku.Shizuku";
    private static final int REQ_CODE = 4200;
    /** screencap 超时（毫秒），到时由看门狗 destroy 进程。 */
    private static final long CAPTURE_TIMEOUT_MS = 12000L;
    /** 截屏解码的长边目标（像素）：用 2 的幂 inSampleSize 降采样，但长边不低于该值。 */
    private static final int DECODE_LONG_SIDE = 1700;
    /**
     * Strong reference keeps the proxy registered by warmUp reachable, and a non-null value also
     * marks warmUp as already done.
     */
    private static Object boundListener; // warmUp 预绑定防 GC
    /**
     * Holds the permission-result proxy; non-null means it has already been created and
     * registered.
     */
    private static Object permissionListener;
    /** 最近一次失败的可读原因，供上层如实提示（非空=失败）。 */
    public static String lastError = null;

    private ShizukuShot() {}

    /**
     * Looks the class up on every call; null means the library is absent, and every public method
     * checks this first.
     */
    private static Class<?> api() {
        try { return Class.forName(CLS); } catch (Throwable ignored) { return null; }
    }

    // ── 可用性探测 ─────────────────────────────────
    public static boolean pingBinder() {
        Class<?> c = api();
        // Goes through boolStatic, so any reflection failure or non-Boolean result reads as false.
        return c != null && boolStatic(c, "pingBinder");
    }

    /** getVersion > 0 时视为客户端已激活。 */
    public static boolean isClientActivated() {
        Class<?> c = api();
        if (c == null) return false;
        try {
            Object v = c.getMethod("getVersion").invoke(null);
            // A non-Integer result or zero counts as not activated.
            return v instanceof Integer && (Integer) v > 0;
        } catch (Throwable ignored) {}
        return false;
    }

    public static boolean hasPermission() {
        // The binder is checked first so no permission query is made while the service is
        // unreachable.
        if (!pingBinder()) return false;
        Class<?> c = api(); if (c == null) return false;
        try {
            Object r = c.getMethod("checkSelfPermission").invoke(null);
            return r instanceof Integer && (Integer) r == PackageManager.PERMISSION_GRANTED;
        } catch (Throwable ignored) {}
        return false;
    }

    /** 请求 Shizuku 授权；请求已发出返回 true。 */
    public static boolean requestPermission() {
        Class<?> c = api(); if (c == null) return false;
        if (!pingBinder()) return false;
        // 先注册空操作的授权结果监听
        addSilentListener(c);
        // Tries the overload that takes an int request code first, and falls back to the
        // no-argument form only when that overload does not exist; any other failure returns
        // false.
        try {
            try { c.getMethod("requestPermission", int.class).invoke(null, REQ_CODE); return true; }
            catch (NoSuchMethodException ignored) {}
            c.getMethod("requestPermission").invoke(null); return true;
        } catch (Throwable ignored) {}
        return false;
    }

    /** 注册一个空操作的授权结果监听（只注册一次）。 */
    private static void addSilentListener(Class<?> c) {
        try {
            Class<?> iface = Class.forName(CLS + "$OnRequestPermissionResultListener");
            // Checked after the interface lookup, so when the interface is missing the method
            // leaves through the catch without creating anything.
            if (permissionListener != null) return;
            permissionListener = Proxy.newProxyInstance(iface.getClassLoader(), new Class<?>[]{iface},
                    new InvocationHandler() {
                        @Override
                        public Object invoke(Object p, Method m, Object[] a) {
                            // Object methods are answered by identity so the library can store and
                            // compare the listener; every real callback returns null.
                            if ("hashCode".equals(m.getName())) return System.identityHashCode(p);
                            if ("equals".equals(m.getName())) return p == (a != null ? a[0] : null);
                            if ("toString".equals(m.getName())) return "ShizukuPermCb";
                            return null; // void：忽略授权结果（后续 hasPermission 重查）
                        }
                    });
            c.getMethod("addRequestPermissionResultListener", iface).invoke(null, permissionListener);
        } catch (Throwable ignored) {}
    }

    /** 通过 Shizuku.newProcess 执行 `screencap -p` 截屏（PNG）。null = 不可用 / 失败；失败原因写入 lastError。
     *  会阻塞等待 screencap 进程，勿在主线程调用。 */
    public static Bitmap capture() {
        // Reset at entry, so a non-null value after return always describes this call.
        lastError = null;
        if (!hasPermission()) {
            // pingBinder separates a stopped service from a running one that has not granted
            // permission.
            lastError = pingBinder() ? "未授权 Shizuku 使用（点一次允许即可，之后不再弹）"
                                     : "Shizuku 未运行（请先用无线调试/ADB 启动 Shizuku）";
            return null;
        }
        final Class<?> c = api(); if (c == null) { lastError = "本机没有 Shizuku API"; return null; }

        // 进程/流句柄：finally 统一收尾（即使超时/异常也一定 destroy + 关流，不泄漏）。
        final Object[] procHolder = new Object[1];
        Thread watchdog = null;
        final boolean[] done = new boolean[]{false};
        Object proc = null;
        InputStream out = null, err = null;
        try {
            // Shizuku.newProcess(String[] cmd, String[] env, String dir)；没有该方法时提示版本过旧。
            Method newProc;
            try {
                newProc = c.getMethod("newProcess", String[].class, String[].class, String.class);
            } catch (NoSuchMethodException nsme1) {
                lastError = "Shizuku 版本过旧，不支持执行命令";
                return null;
            }
            // Runs through sh -c with a null environment and a null directory; the returned
            // object's methods are called reflectively because its type is not known here.
            proc = newProc.invoke(null, new String[]{"sh", "-c", "screencap -p"}, null, null);
            if (proc == null) { lastError = "Shizuku 启动 screencap 失败"; return null; }
            procHolder[0] = proc;
            out = (InputStream) proc.getClass().getMethod("getInputStream").invoke(proc);
            try { err = (InputStream) proc.getClass().getMethod("getErrorStream").invoke(proc); } catch (Throwable ignored) {}

            // 独立看门狗：到时仍未完成就 destroy 进程来终止 screencap；finally 会 interrupt 它让其退出。
            watchdog = new Thread(new Runnable() { @Override public void run() {
                // An interrupt from finally ends the sleep, and the thread exits without touching
                // the process.
                try { Thread.sleep(CAPTURE_TIMEOUT_MS); } catch (Throwable ie) { return; }
                // done is set once the stream reaches its end, so a finished capture is never
                // destroyed.
                if (done[0]) return;           // 已干净完成 → 不杀
                Object p2 = procHolder[0];
                if (p2 != null) {
                    // Destroying the process ends its output stream, which unblocks the read loop
                    // in capture.
                    try { p2.getClass().getMethod("destroy").invoke(p2); } catch (Throwable ignored) {}
                }
            }});
            // Daemon thread, so a sleeping watchdog never keeps the VM alive.
            watchdog.setDaemon(true);
            watchdog.start();

            ByteArrayOutputStream bos = new ByteArrayOutputStream(1 << 20);
            byte[] buf = new byte[16 * 1024]; int total = 0; int n;
            while ((n = out.read(buf)) != -1) {
                bos.write(buf, 0, n); total += n;
                // Caps the output at 32 MiB; going over it returns null, and finally still
                // destroys the process.
                if (total > 32 * 1024 * 1024) { lastError = "screencap 输出异常过大，已中止"; return null; }
            }
            done[0] = true;                    // 流已读尽 → 干净完成（看门狗不再管）
            // The exit code stays -1 if waitFor is missing or fails; it is used only in the error
            // text.
            int code = -1; try { code = (Integer) proc.getClass().getMethod("waitFor").invoke(proc); } catch (Throwable ignored) {}
            // Fewer than 100 bytes is treated as no image; any stderr text is appended, cut to 80
            // characters.
            if (total < 100) {
                String e = "";
                if (err != null) e = readText(err);
                lastError = "screencap 无输出" + (code != 0 ? "（退出码 " + code + "）" : "")
                        + (e.isEmpty() ? "" : "：" + cut(e, 80));
                return null;
            }
            byte[] png = bos.toByteArray();
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(png, 0, png.length, bounds);       // 只读尺寸，不解码像素
            BitmapFactory.Options opts = new BitmapFactory.Options();
            // If the bounds pass fails, both sizes stay 0 and opts keeps the default sample size,
            // so the image decodes at full size.
            if (bounds.outWidth > 0 && bounds.outHeight > 0) {
                int longSide = Math.max(bounds.outWidth, bounds.outHeight);
                int sample = 1;                                              // 降采样，长边不低于 DECODE_LONG_SIDE
                while (longSide / (sample * 2) >= DECODE_LONG_SIDE) sample *= 2;
                opts.inSampleSize = sample;
            }
            Bitmap bm = BitmapFactory.decodeByteArray(png, 0, png.length, opts);
            if (bm == null) { lastError = "screencap 的 PNG 解码失败（" + total + " 字节）"; return null; }
            return bm;
        } catch (Throwable t) {
            // Reflective calls wrap exceptions in InvocationTargetException, so the cause carries
            // the real error.
            if (t.getCause() != null) t = t.getCause();
            // done=true 表示流已读尽 → 这是收尾期的异常；看门狗未起表示启动进程时就失败；否则按读取阶段超时（如被看门狗 destroy 掐断）报告。
            lastError = (done[0] || watchdog == null ? "Shizuku 截屏异常：" : "Shizuku 截屏超时（screencap 未在 12 秒内完成）：")
                    + t.getClass().getSimpleName()
                    + (t.getMessage() != null ? " / " + cut(t.getMessage(), 80) : "");
            return null;
        } finally {
            // Marks completion on every exit path, including the early returns inside the read
            // loop.
            done[0] = true;
            if (watchdog != null) try { watchdog.interrupt(); } catch (Throwable ignored) {} // 唤醒看门狗让其退出
            // Streams are closed and the process destroyed on every path, success included.
            closeQuietly(out); closeQuietly(err);
            if (proc != null) {
                try { proc.getClass().getMethod("destroy").invoke(proc); } catch (Throwable ignored) {}
            }
        }
    }

    /** 预热：注册（优先粘性的）binder 接收监听，只做一次。 */
    public static void warmUp() {
        Class<?> c = api(); if (c == null) return;
        // Runs only after the library check, so nothing is created when Shizuku is absent.
        if (boundListener != null) return;    // 已预热过，跳过
        try {
            Class<?> iface = Class.forName(CLS + "$OnBinderReceivedListener");
            boundListener = Proxy.newProxyInstance(iface.getClassLoader(), new Class<?>[]{iface},
                    new InvocationHandler() {
                        @Override
                        public Object invoke(Object p, Method m, Object[] a) {
                            String n = m.getName();
                            if ("hashCode".equals(n)) return System.identityHashCode(p);
                            if ("equals".equals(n)) return p == (a != null ? a[0] : null);
                            if ("toString".equals(n)) return "ShizukuBound";
                            return null;
                        }
                    });
            try {
                // Prefers sticky registration and falls back to the plain form only when the
                // sticky method does not exist.
                c.getMethod("addBinderReceivedListenerSticky", iface).invoke(null, boundListener);
            } catch (NoSuchMethodException nsme) {
                c.getMethod("addBinderReceivedListener", iface).invoke(null, boundListener);
            }
        } catch (Throwable ignored) {}
    }

    /** 实时可用性（供 UI）。 */
    public static String statusText() {
        // Checks run from missing library to not running to not authorised, so the first unmet
        // step is the one reported.
        if (api() == null) return "本机未安装 Shizuku";
        if (!pingBinder()) return startupHintShort();   // 未运行 → 明确指引
        if (!hasPermission()) return "Shizuku 已运行但未授权本应用";
        return "Shizuku 可用（录屏中也能截屏）";
    }

    /** 未运行时的启动建议（鸿蒙/华为给专属方案）。 */
    public static String startupHint() {
        // HarmonyOS and Huawei devices get the text from RomInfo; all others get the generic hint.
        if (RomInfo.isHarmonyOs() || RomInfo.isHuawei()) return RomInfo.shizukuStartHint();
        return "Shizuku 未运行（请先用无线调试/ADB 启动 Shizuku）";
    }

    /** 一行短提示（状态栏用，避免过长）。 */
    public static String startupHintShort() {
        if (RomInfo.isHarmonyOs() || RomInfo.isHuawei()) return "鸿蒙无无线调试，需电脑 ADB 启动";
        return "需先用无线调试/ADB 启动";
    }

    /**
     * Reads to the end and decodes as UTF-8 with trimming; any failure yields an empty string, so
     * callers can simply test isEmpty.
     */
    private static String readText(InputStream in) {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[2048]; int n;
            while ((n = in.read(buf)) != -1) bos.write(buf, 0, n);
            return new String(bos.toByteArray(), "UTF-8").trim();
        } catch (Throwable ignored) { return ""; }
    }
    private static void closeQuietly(InputStream s) { if (s != null) try { s.close(); } catch (Throwable ignored) {} }
    /**
     * Null gives an empty string. Newlines become spaces, and the trimmed text is cut to max
     * characters plus an ellipsis, so a 100-character message becomes 80 characters followed by
     * the ellipsis.
     */
    private static String cut(String s, int max) {
        if (s == null) return "";
        s = s.replace('\n', ' ').trim();
        return s.length() > max ? s.substring(0, max) + "…" : s;
    }

    /**
     * Calls a no-argument static method; only a Boolean true yields true, and any exception gives
     * false.
     */
    private static boolean boolStatic(Class<?> c, String name) {
        try { Object r = c.getMethod(name).invoke(null); return r instanceof Boolean && (Boolean) r; }
        catch (Throwable ignored) { return false; }
    }
}
