/*
 * Fixed light and dark color values plus standalone helpers: dp conversion; rounded, ringed and
 * gradient drawables; ARGB alpha and blend math; a background-swapping press effect; a fade-up
 * entry animation; and filter chips. The chip helpers tie these together. chip builds a padded
 * TextView, and applyChip picks fill, stroke and text colors from the constants and wires up
 * pressable. The selected flag is kept as a Boolean in the view's tag for isChipSelected to read
 * back.
 */
package com.example.application;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

/** MD3 palette constants plus drawable and component helpers. */
public final class Md3 {

    /**
     * Light-scheme colors as opaque ARGB ints; the chip helpers below read PRIMARY, ON_PRIMARY,
     * ON_SURFACE_VARIANT and OUTLINE_VARIANT.
     */
    public static final int PRIMARY            = 0xFF9198E5;
    public static final int ON_PRIMARY         = 0xFFFAFAFA;
    public static final int PRIMARY_CONTAINER  = 0xFFE6E8F8;
    public static final int ON_PRIMARY_CONTAINER = 0xFF4E5480;

    public static final int SURFACE            = 0xFFFAFAFA;
    public static final int ON_SURFACE         = 0xFF4A4A4A;
    public static final int ON_SURFACE_VARIANT = 0xFF7F7F7F;
    public static final int SURFACE_CONTAINER  = 0xFFF2F2F2;
    public static final int SURFACE_CONTAINER_HIGH = 0xFFEBEBEB;
    public static final int OUTLINE            = 0xFFBEBEBE;
    public static final int OUTLINE_VARIANT    = 0xFFD9D9D9;

    public static final int ERROR              = 0xFFC26B6B;
    public static final int ERROR_CONTAINER    = 0xFFF3DEDE;
    public static final int ON_ERROR_CONTAINER = 0xFF6B3030;
    public static final int SUCCESS_CONTAINER  = 0xFFDEEDE0;
    public static final int ON_SUCCESS         = 0xFF3E6146;

    // Dark-scheme roles.
    public static final int DARK_SURFACE = 0xFF1A1A22;
    public static final int DARK_SURFACE_CONTAINER = 0xFF23232C;
    public static final int DARK_SURFACE_CONTAINER_H = 0xFF2C2C36;
    public static final int DARK_ON_SURFACE = 0xFFEDEDF2;
    public static final int DARK_ON_SURFACE_VARIANT = 0xFFB9B9C4;
    public static final int DARK_PRIMARY = 0xFFB3BAF0;
    public static final int DARK_PRIMARY_CONTAINER = 0xFF3A3F66;
    public static final int DARK_ON_PRIMARY_CONTAINER = 0xFFE6E8F8;
    public static final int DARK_OUTLINE_VARIANT = 0xFF44444E;
    public static final int DARK_ERROR = 0xFFE8A8A8;
    public static final int DARK_SUCCESS = 0xFFA8D8B0;
    public static final int DARK_TERTIARY = 0xFFD8BFD8;

    private Md3() {}

    /**
     * Scales by display density and leaves the result unrounded, so 14dp at density 1.5 gives 21.0
     * pixels.
     */
    public static float dp(Context c, int v) {
        return v * c.getResources().getDisplayMetrics().density;
    }

    /** Solid rounded-rect background. */
    public static GradientDrawable round(int fill, float radiusPx) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(fill);
        g.setCornerRadius(radiusPx);
        return g;
    }

    /** Rounded rect with a stroke ring (for recessed chips / badges). */
    public static GradientDrawable ring(int fill, int stroke, float strokePx, float radiusPx) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(fill);
        g.setCornerRadius(radiusPx);
        // Any positive width draws the ring, even when the stroke color is 0.
        if (strokePx > 0) g.setStroke((int) strokePx, stroke);
        return g;
    }

    /** Vertical gradient. */
    public static GradientDrawable gradient(int topColor, int bottomColor, float radiusPx) {
        // Colors run from the top edge to the bottom edge, and the corner radius clips the whole
        // gradient.
        GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{topColor, bottomColor});
        g.setCornerRadius(radiusPx);
        return g;
    }

    /** Color with alpha (0..255). */
    public static int withA(int rgb, int alpha) {
        // Keeps the low 24 RGB bits and replaces the alpha byte. Alpha is masked to 8 bits, so
        // withA(0xFF112233, 0x80) gives 0x80112233 and an alpha of 256 wraps to 0.
        return (rgb & 0xFFFFFF) | ((alpha & 0xFF) << 24);
    }

    /** Linear per-channel blend of two ARGB colors, alpha included;
     *  k is clamped to 0..1. */
    public static int mix(int from, int to, float k) {
        // Clamping keeps the result between the two colors, so an out-of-range k never pushes a
        // channel past 0..255.
        if (k < 0f) k = 0f; else if (k > 1f) k = 1f;
        int a0 = (from >>> 24) & 0xFF, a1 = (to >>> 24) & 0xFF;
        // Each channel moves k of the way toward the target, and adding 0.5 before truncation
        // rounds it. For example, mix(0xFF000000, 0xFFFFFFFF, 0.5f) gives 127.5 + 0.5 = 128 per
        // channel, which is 0xFF808080.
        int a = (int) (a0 + (a1 - a0) * k + 0.5f);
        int r = (int) (((from >> 16) & 0xFF) + ((((to >> 16) & 0xFF) - ((from >> 16) & 0xFF)) * k) + 0.5f);
        int g = (int) (((from >> 8) & 0xFF) + ((((to >> 8) & 0xFF) - ((from >> 8) & 0xFF)) * k) + 0.5f);
        int b = (int) ((from & 0xFF) + (((to & 0xFF) - (from & 0xFF)) * k) + 0.5f);
        // Every channel stays in 0..255, so the shifts pack without masking.
        return (a << 24) | (r << 16) | (g << 8) | b;
    }

    /** Press feedback: swap background on touch (scale-free; ~MD3 state layer). */
    public static void pressable(final View v, final Drawable normal, final Drawable pressed) {
        // The resting background is applied now, and the new touch listener replaces any earlier
        // one on the view.
        v.setBackgroundDrawable(normal);
        v.setOnTouchListener(new View.OnTouchListener() {
            @Override public boolean onTouch(View view, MotionEvent e) {
                switch (e.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        view.setBackgroundDrawable(pressed);
                        break;
                    case MotionEvent.ACTION_UP:
                    // CANCEL also restores the normal drawable so an intercepted gesture leaves no
                    // pressed look.
                    case MotionEvent.ACTION_CANCEL:
                        view.setBackgroundDrawable(normal);
                        break;
                }
                return false; // don't consume — let the click listener run
            }
        });
    }

    /** MD3 enter: fade + slide up over 220ms after the given delay. */
    public static void fadeInUp(final View v, long delay, float fromY) {
        // Alpha and offset are set immediately, so the view stays hidden and shifted during the
        // start delay.
        v.setAlpha(0f);
        v.setTranslationY(fromY);
        v.animate().alpha(1f).translationY(0f).setDuration(220).setStartDelay(delay).start();
    }

    /** Filter chip (selected = primary fill, deselected = translucent fill with outline). */
    public static TextView chip(Context c, String label, boolean selected, float radiusPx) {
        TextView t = new TextView(c);
        t.setText(label);
        t.setTextSize(12);
        t.setGravity(Gravity.CENTER);
        int ph = (int) dp(c, 14), pv = (int) dp(c, 7);
        t.setPadding(ph, pv, ph, pv);
        applyChip(t, selected, radiusPx);
        return t;
    }

    /** Re-skins a chip for its selected state and stores that state in the view's tag. */
    public static void applyChip(TextView t, boolean selected, float radiusPx) {
        Context c = t.getContext();
        // The Boolean tag is the only record of the chip's state and isChipSelected reads it, so
        // using this view's tag for anything else changes what that returns.
        t.setTag(selected ? Boolean.TRUE : Boolean.FALSE);
        t.setTextColor(selected ? ON_PRIMARY : ON_SURFACE_VARIANT);
        // Selected chips get a solid PRIMARY fill; unselected ones get a translucent fill plus a
        // 1dp OUTLINE_VARIANT stroke.
        int fill = selected ? PRIMARY : 0x33F0EDF5;
        GradientDrawable bg = round(fill, radiusPx);
        if (!selected) bg.setStroke((int) dp(c, 1), OUTLINE_VARIANT);
        // The selected press color is PRIMARY mixed 12% toward opaque black; the unselected press
        // color is a fixed translucent value.
        int pressed = selected ? mix(PRIMARY, 0xFF000000, 0.12f)
                               : 0x1A1B1D25;
        // Calling applyChip again replaces both drawables and the touch listener, so toggling a
        // chip does not stack listeners.
        pressable(t, bg, round(pressed, radiusPx));
    }

    /**
     * Any tag other than Boolean.TRUE, including null, reads as unselected.
     */
    public static boolean isChipSelected(TextView t) { return Boolean.TRUE.equals(t.getTag()); }
}
