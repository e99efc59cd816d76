/*
 * Picks the Material 3 colour scheme for the app and manages the seed colour it is built from.
 * resolve reads the on/off flag and the stored seed from the app_settings preferences and takes
 * night mode from the current configuration. When no seed is stored, it samples the wallpaper
 * again on every call. reseed and clearSeed only write that stored seed, so their effect shows on
 * the next resolve. The Lab helpers convert between sRGB and L*a*b* so that lightness, chroma and
 * hue can be changed separately.
 */
package com.example.application;

import android.app.WallpaperManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import com.google.android.material.color.utilities.QuantizerCelebi;
import com.google.android.material.color.utilities.Score;

import java.util.List;
import java.util.Map;

// ─────────────────────────────────────────────────────────────────────────
// MONET — Material 3 dynamic colour helper.
//
// Entry points:
//   Monet.resolve(Context)     → the M3 scheme for this device, day/night
//                                following the current configuration.
//   Monet.reseed(Context)/clearSeed() → store or forget the seed colour.
//
// Resolution order (resolve):
//   1. monetEnabled == false → M3.staticScheme().
//   2. System palette (M3.fromSystemPalette), when it is available.
//   3. Stored seed, or else a seed quantised from the live wallpaper
//      (FALLBACK_SEED if the wallpaper can't be read) → M3.fromSeed().
// ─────────────────────────────────────────────────────────────────────────
public final class Monet {

    public static final String PREFS = "app_settings";
    public static final String KEY_ON = "monet_enabled";
    public static final String KEY_SEED = "monet_seed";
    public static final String KEY_WP = "monet_wallpaper";
    /** Default seed when nothing is available. */
    public static final int FALLBACK_SEED = 0xFF1D4ED8;

    private Monet() {}

    /** Resolve the live scheme for this device. Day/night follows the OS. */
    public static M3 resolve(Context ctx) {
        SharedPreferences p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // The flag defaults to true, so dynamic colour is on until it is turned off.
        boolean monet = p.getBoolean(KEY_ON, true);
        boolean dark = isDark(ctx);

        if (!monet) return M3.staticScheme(dark);

        // Prefer the system palette when it is available.
        M3 sys = M3.fromSystemPalette(ctx, dark);
        if (sys != null) return sys;

        // Zero means no seed is stored; every value reseed writes has alpha 0xFF, so a stored seed
        // is never 0.
        int seed = p.getInt(KEY_SEED, 0);
        if (seed == 0) seed = sampleWallpaper(ctx);
        return M3.fromSeed(seed, dark);
    }

    /** Re-extract the seed from the wallpaper (rotating the stored seed's hue if the wallpaper is unreadable). */
    public static boolean reseed(Context ctx) {
        int seed = sampleWallpaper(ctx);
        // A sample equal to FALLBACK_SEED is taken as an unreadable wallpaper. The current seed,
        // or the fallback, is then turned by 60 degrees, so repeated calls step through hues
        // instead of storing the same colour again; six steps come back to about the start, apart
        // from gamut clipping.
        if (seed == FALLBACK_SEED) {
            SharedPreferences p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            int cur = p.getInt(KEY_SEED, 0);
            seed = rotateHue(cur != 0 ? cur : FALLBACK_SEED, 60);
        }
        // apply() writes to disk asynchronously, but the in-memory preferences already hold the
        // new seed for an immediate resolve.
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putInt(KEY_SEED, seed).apply();
        return true;
    }

    /** Forget the stored seed so the wallpaper is sampled again. */
    public static void clearSeed(Context ctx) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove(KEY_SEED).apply();
    }

    /** Night detection from the current configuration. */
    public static boolean isDark(Context ctx) {
        try {
            // Only the night bits of uiMode are compared, so UNDEFINED and NO both give false, as
            // does any exception below.
            int ui = ctx.getResources().getConfiguration().uiMode;
            return (ui & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        } catch (Throwable ignore) {}
        return false;
    }

    /** Quantise the live wallpaper → top ranked seed. */
    public static int sampleWallpaper(Context ctx) {
        Bitmap thumb = null;
        try {
            WallpaperManager wm = WallpaperManager.getInstance(ctx);
            Drawable drawable = wm.getDrawable();
            if (drawable == null) return FALLBACK_SEED;
            // Drawing into a 64×64 bitmap scales the wallpaper down to 4096 pixels, which keeps
            // quantisation cheap; the aspect ratio is not kept.
            thumb = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(thumb);
            drawable.setBounds(0, 0, 64, 64);
            drawable.draw(c);
            int[] px = new int[64 * 64];
            thumb.getPixels(px, 0, 64, 0, 0, 64, 64);
            // Up to 128 colours with their pixel counts are handed to Score, and the first entry
            // of its ranked list is used.
            Map<Integer, Integer> counts = QuantizerCelebi.quantize(px, 128);
            List<Integer> ranked = Score.score(counts);
            if (ranked == null || ranked.isEmpty()) return FALLBACK_SEED;
            int argb = ranked.get(0);
            // Forces full opacity, e.g. 0x00336699 becomes 0xFF336699, so the seed is never 0 and
            // never translucent.
            return (argb & 0x00FFFFFF) | 0xFF000000;
        } catch (Throwable t) {
            return FALLBACK_SEED;
        } finally {
            // Runs on every exit after the bitmap is created, including early returns and
            // exceptions, so the thumbnail is always recycled.
            if (thumb != null && !thumb.isRecycled()) thumb.recycle();
        }
    }

    // ── colour-science primitives (also exposed for finer control) ────

    /** sRGB → L*a*b* (D65 white). */
    public static double[] rgbToLab(int argb) {
        // The channels are taken out of sRGB gamma first, and XYZ is divided by the D65 white.
        // Worked example: 0xFFFFFFFF gives x=y=z≈1, so L*≈100, a*≈0 and b*≈0.
        double r = srgbToLinear(((argb >> 16) & 255) / 255.0);
        double g = srgbToLinear(((argb >> 8) & 255) / 255.0);
        double b = srgbToLinear((argb & 255) / 255.0);
        double x = (0.4124564 * r + 0.3575761 * g + 0.1804375 * b) / 0.95047;
        double y = (0.2126729 * r + 0.7151522 * g + 0.0721750 * b) / 1.00000;
        double z = (0.0193339 * r + 0.1191920 * g + 0.9503041 * b) / 1.08883;
        return new double[]{116 * labF(y) - 16, 500 * (labF(x) - labF(y)), 200 * (labF(y) - labF(z))};
    }

    /** L*a*b* → sRGB (clamped). */
    public static int labToRgb(double l, double a, double b) {
        double fy = (l + 16) / 116;
        double fx = a / 500 + fy;
        double fz = fy - b / 200;
        double x = 0.95047 * labInv(fx);
        // Y is derived directly from L*: it uses a linear branch at L* 8 and below instead of
        // labInv, matching labF's linear segment.
        double y = 1.00000 * (l > 8.0 ? fy * fy * fy : l / 903.2962);
        double z = 1.08883 * labInv(fz);
        double r = 3.2404542 * x - 1.5371385 * y - 0.4985314 * z;
        double g = -0.9692660 * x + 1.8760108 * y + 0.0415560 * z;
        double bb = 0.0556434 * x - 0.2040259 * y + 1.0572252 * z;
        return 0xFF000000
                | (toChannel(r) << 16)
                | (toChannel(g) << 8)
                | toChannel(bb);
    }

    private static int toChannel(double linear) {
        // Negative linear values are zeroed before the gamma step so Math.pow never gets a
        // negative base. Values above 1 are clipped after rounding, e.g. linear 1.2 gives about
        // 276, which becomes 255.
        double clamped = linear < 0 ? 0 : linear;
        int v = (int) Math.round(linearToSrgb(clamped) * 255);
        return v < 0 ? 0 : (v > 255 ? 255 : v);
    }

    /** Tone: keep hue+chroma, set lightness. */
    public static int tone(int argb, double tone) {
        double[] lab = rgbToLab(argb);
        // A lightness that this hue can't reach in sRGB is clipped channel by channel, so the
        // result's hue and chroma can drift from the input.
        return labToRgb(tone, lab[1], lab[2]);
    }

    /** Tone: set lightness and scale chroma. */
    public static int toneC(int argb, double tone, double k) {
        double[] lab = rgbToLab(argb);
        return labToRgb(tone, lab[1] * k, lab[2] * k);
    }

    /** Tone: set lightness, rotate hue (degrees) and scale chroma. */
    public static int toneH(int argb, double tone, double hueDeg, double k) {
        double[] lab = rgbToLab(argb);
        // Converts a*,b* to polar chroma and hue, scales and turns them, then converts back; k of
        // 0 gives a grey at the given tone.
        double c = Math.hypot(lab[1], lab[2]) * k;
        double h = Math.atan2(lab[2], lab[1]) + Math.toRadians(hueDeg);
        return labToRgb(tone, c * Math.cos(h), c * Math.sin(h));
    }

    /** Rotate a seed's hue by the given degrees, keeping lightness and chroma. */
    public static int rotateHue(int argb, double degrees) {
        double[] lab = rgbToLab(argb);
        double c = Math.hypot(lab[1], lab[2]), h = Math.atan2(lab[2], lab[1]) + Math.toRadians(degrees);
        // Same polar turn as toneH but keeps the original L*; reseed calls it with 60 degrees.
        return labToRgb(lab[0], c * Math.cos(h), c * Math.sin(h));
    }

    // ── internal helpers ──────────────────────────────

    private static double srgbToLinear(double v) { return v <= 0.04045 ? v / 12.92 : Math.pow((v + 0.055) / 1.055, 2.4); }
    private static double linearToSrgb(double v) { return v <= 0.0031308 ? v * 12.92 : Math.pow(v, 1.0 / 2.4) * 1.055 - 0.055; }
    /**
     * Cube root above the threshold and a linear segment below it, so very dark values stay finite
     * and the curve stays continuous.
     */
    private static double labF(double t) { return t > 0.008856451679 ? Math.cbrt(t) : t * 7.787038 + 0.13793103448275862; }
    /**
     * Inverse of labF: it cubes t when the result is above the threshold and otherwise undoes the
     * linear segment.
     */
    private static double labInv(double t) { double t3 = t * t * t; return t3 > 0.008856451679 ? t3 : (t - 0.13793103448275862) / 7.787038; }
}
