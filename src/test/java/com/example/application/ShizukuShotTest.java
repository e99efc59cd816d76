/*
 * Drives ShizukuShot.capture through Shizuku and screencap, with the screen supplied as a PNG at
 * the path in SCREENCAP_PNG. The test walks three states in order: not yet granted (null plus an
 * error and status text), granted with the file present (a bitmap of the written size and a
 * cleared error), and granted after deleting the file (null plus an error carrying the exit code
 * and screencap's message).
 */
package com.example.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

/** J7：经 Shizuku（替身）执行 screencap 截屏。 */
@RunWith(RobolectricTestRunner.class)
public class ShizukuShotTest {

    /** 写一张 PNG 给 screencap 替身输出。 */
    static File writeScreen(int w, int h) throws Exception {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(0xFFFAFAFA);
        // If SCREENCAP_PNG is unset, getenv gives null and new File(null) throws
        // NullPointerException, so the variable must be set for the run.
        File f = new File(System.getenv("SCREENCAP_PNG"));
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return f;
    }

    @Test
    public void captureNeedsPermissionThenDecodesScreenOrReportsExitCode() throws Exception {
        // The grant lives in a static field that outlasts earlier tests, so it is cleared before
        // the first capture.
        StandIn.revokeShizuku();
        File png = writeScreen(400, 300);

        assertNull(ShizukuShot.capture());
        assertTrue(ShizukuShot.lastError.startsWith("未授权 Shizuku"));
        assertEquals("Shizuku 已运行但未授权本应用", ShizukuShot.statusText());

        assertTrue(ShizukuShot.requestPermission());
        // The 400×300 size checked next proves the bitmap was decoded from the file written above
        // and not from some other source.
        Bitmap shot = ShizukuShot.capture();
        assertNotNull(ShizukuShot.lastError, shot);
        assertEquals(400, shot.getWidth());
        assertEquals(300, shot.getHeight());
        assertNull(ShizukuShot.lastError);

        // Deleting the file leaves screencap with nothing to output, so the next capture must fail
        // and report exit code 1 with its stderr text.
        assertTrue(png.delete());
        assertNull(ShizukuShot.capture());
        assertTrue(ShizukuShot.lastError, ShizukuShot.lastError.startsWith("screencap 无输出（退出码 1）：screencap: no screen image"));
    }
}
