/*
 * Stand-in for the Shizuku client library on a device: just the static members that ShizukuShot
 * reaches by reflection and its two listener interfaces. The service is running, permission starts
 * ungranted and requestPermission grants it. newProcess runs the command on this machine with
 * stubs/bin (the device's screencap stand-in) first on PATH.
 */
package rikka.shizuku;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public final class Shizuku {

    public interface OnRequestPermissionResultListener {
        void onRequestPermissionResult(int requestCode, int grantResult);
    }

    public interface OnBinderReceivedListener {
        void onBinderReceived();
    }

    private static final List<OnRequestPermissionResultListener> LISTENERS = new ArrayList<>();
    private static boolean granted;

    private Shizuku() {}

    public static boolean pingBinder() {
        return true;
    }

    public static int getVersion() {
        return 13;
    }

    public static int checkSelfPermission() {
        return granted ? 0 : -1;
    }

    /**
     * Grants at once and calls the listeners synchronously with 0; the real library asks the user
     * on the device and delivers the answer later.
     */
    public static void requestPermission(int requestCode) {
        granted = true;
        for (OnRequestPermissionResultListener l : new ArrayList<>(LISTENERS)) l.onRequestPermissionResult(requestCode, 0);
    }

    public static void addRequestPermissionResultListener(OnRequestPermissionResultListener l) {
        LISTENERS.add(l);
    }

    /** 粘性注册：服务已在运行，立即回调一次。 */
    public static void addBinderReceivedListenerSticky(OnBinderReceivedListener l) {
        l.onBinderReceived();
    }

    /**
     * Runs the command as a local process with stubs/bin first on PATH, whereas the real library
     * runs it on the device through the Shizuku service.
     */
    public static RemoteProcess newProcess(String[] cmd, String[] env, String dir) throws IOException {
        ProcessBuilder pb = new ProcessBuilder(cmd);
        if (env != null) {
            for (String kv : env) {
                int eq = kv.indexOf('=');
                if (eq > 0) pb.environment().put(kv.substring(0, eq), kv.substring(eq + 1));
            }
        }
        pb.environment().put("PATH", new File("stubs/bin").getAbsolutePath() + File.pathSeparator
                + System.getenv("PATH"));
        if (dir != null) pb.directory(new File(dir));
        return new RemoteProcess(pb.start());
    }

    /** 公开的进程类（反射调用其方法），转交给本机进程。 */
    public static final class RemoteProcess extends Process {
        private final Process p;

        RemoteProcess(Process p) {
            this.p = p;
        }

        @Override public OutputStream getOutputStream() { return p.getOutputStream(); }
        @Override public InputStream getInputStream() { return p.getInputStream(); }
        @Override public InputStream getErrorStream() { return p.getErrorStream(); }
        @Override public int waitFor() throws InterruptedException { return p.waitFor(); }
        @Override public int exitValue() { return p.exitValue(); }
        @Override public void destroy() { p.destroy(); }
    }
}
