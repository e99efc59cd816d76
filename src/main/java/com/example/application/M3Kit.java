/*
 * Builds Material-styled views entirely in code: rounded GradientDrawable backgrounds, press
 * feedback that swaps backgrounds, preset buttons, a status card, a FAB, a color swatch and a
 * floating tab bar. Every builder derives sizes from dp and takes colors from the fields of the
 * theme object passed in. Each builder hands a normal and a pressed drawable to pressable. Two
 * helpers keep state in view tags: fadeColor parks its running animator on the TextView, and
 * statusCard parks its value TextView on the card so setStatusValue can find it later. NavBar
 * needs its tabs added first, then apply with a theme; after that, select repaints and animates
 * the tabs.
 */
package com.example.application;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Material Design 3 kit for code-built UIs: shapes, press states and M3
 * component builders (buttons, FAB, navigation bar). Colors come from
 * {@link M3}; this class only composes drawables and views.
 */
public final class M3Kit {

    private M3Kit() {}

    /**
     * Converts dp to pixels by the display density without rounding; callers cast to int, which
     * truncates, so 11dp at density 2.75 gives 30.25 and then 30px.
     */
    static float dp(Context c, int v) {
        return v * c.getResources().getDisplayMetrics().density;
    }

    // ---------- Surfaces & shapes ----------

    public static GradientDrawable round(int fill, float radius) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(fill);
        g.setCornerRadius(radius);
        return g;
    }

    public static GradientDrawable roundStroke(int fill, int stroke, float strokeW, float radius) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(fill);
        g.setCornerRadius(radius);
        // The stroke is added only when both width and color are non-zero; the float width is
        // truncated, so 1dp at density 1.5 becomes a 1px ring.
        if (strokeW > 0 && stroke != 0) g.setStroke((int) strokeW, stroke);
        return g;
    }

    /** Corner radii only on the top edge. */
    public static GradientDrawable topRound(int fill, float radius) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(fill);
        // GradientDrawable takes x/y radius pairs clockwise from top-left, so the first four
        // values round the two top corners and the four zeros keep the bottom corners square.
        g.setCornerRadii(new float[]{radius, radius, radius, radius, 0, 0, 0, 0});
        return g;
    }

    /** Animates the text color; a running animation kept in the view's tag
     *  is cancelled first. */
    public static void fadeColor(final TextView tv, int toColor, long dur) {
        // A non-positive duration cancels a running fade and sets the color at once.
        if (dur <= 0) { if (tv.getTag() instanceof ValueAnimator) ((ValueAnimator) tv.getTag()).cancel(); tv.setTextColor(toColor); return; }
        // The tag holds the last animator started here, so cancelling it first stops two
        // animations from writing the same text color.
        Object tag = tv.getTag();
        ValueAnimator prev = tag instanceof ValueAnimator ? (ValueAnimator) tag : null;
        if (prev != null) prev.cancel();
        int from = tv.getCurrentTextColor();
        // Equal colors need no animation; this return comes after any earlier animator was already
        // cancelled.
        if (from == toColor) return;
        // ArgbEvaluator interpolates each channel, so a fade from opaque black to opaque white
        // passes through grays rather than jumping.
        ValueAnimator a = ValueAnimator.ofObject(new ArgbEvaluator(), from, toColor);
        a.setDuration(dur);
        a.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override public void onAnimationUpdate(ValueAnimator anim) {
                tv.setTextColor((Integer) anim.getAnimatedValue());
            }
        });
        // Stored before start so the next call can cancel this one; it overwrites any other tag
        // the TextView carried.
        tv.setTag(a);
        a.start();
    }

    /** Swaps between two backgrounds on press (M3 state layer surrogate). */
    public static void pressable(final View v, final Drawable normal, final Drawable pressed) {
        // The resting background is set up front so the view looks right before any touch.
        v.setBackgroundDrawable(normal);
        // setOnTouchListener keeps a single listener, so calling pressable again on the same view
        // just swaps the drawable pair.
        v.setOnTouchListener(new View.OnTouchListener() {
            @Override public boolean onTouch(View view, MotionEvent e) {
                switch (e.getAction()) {
                    case MotionEvent.ACTION_DOWN: view.setBackgroundDrawable(pressed); break;
                    // Both UP and CANCEL restore the resting drawable, so a gesture taken over by
                    // a scrolling parent does not leave the view stuck pressed.
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL: view.setBackgroundDrawable(normal); break;
                }
                return false; // never consume — click handling stays with the view
            }
        });
    }

    // ---------- Buttons ----------

    public static Button filled(Context c, M3 m, String label) {
        // Filled is the only preset built with bold text and a 15sp size; its pressed fill is
        // M3.mix of primary toward opaque black at 0.1.
        Button b = base(c, label, 15, true);
        b.setTextColor(m.onPrimary);
        float r = dp(c, 24);
        pressable(b, round(m.primary, r), round(M3.mix(m.primary, 0xFF000000, 0.1f), r));
        return b;
    }

    public static Button tonal(Context c, M3 m, String label) {
        Button b = base(c, label, 14, false);
        b.setTextColor(m.onSecondaryContainer);
        float r = dp(c, 20);
        // Pressed background is M3.mix of secondaryContainer toward onSecondaryContainer at 0.12,
        // on the same 20dp radius so the shape does not jump.
        pressable(b, round(m.secondaryContainer, r),
                round(M3.mix(m.secondaryContainer, m.onSecondaryContainer, 0.12f), r));
        return b;
    }

    public static Button outlined(Context c, M3 m, String label) {
        Button b = base(c, label, 14, false);
        b.setTextColor(m.primary);
        float r = dp(c, 20);
        pressable(b,
                roundStroke(m.surface & 0xFFFFFF, m.outline, dp(c, 1), r),
                round(M3.withA(m.primary, 0x14), r));
        return b;
    }

    public static Button textBtn(Context c, M3 m, String label) {
        Button b = base(c, label, 14, false);
        b.setTextColor(m.primary);
        float r = dp(c, 20);
        // Alpha 0x00 gives an invisible resting background that still has the rounded shape;
        // pressing shows primary at alpha 0x16.
        pressable(b, round(M3.withA(m.primary, 0x00), r), round(M3.withA(m.primary, 0x16), r));
        return b;
    }

    /** M3 Extended FAB: label, primaryContainer, radius 17dp. */
    public static Button extendedFab(Context c, M3 m, String label) {
        Button b = new Button(c);
        b.setText(label);
        b.setTextSize(15);
        b.setAllCaps(false);
        b.setLetterSpacing(0.01f);
        b.setTextColor(m.onPrimaryContainer);
        b.setGravity(Gravity.CENTER);
        b.setPadding((int) dp(c, 20), (int) dp(c, 15), (int) dp(c, 20), (int) dp(c, 15));
        // Zeroing both the TextView and View minimums lets the padding alone size the button
        // instead of the platform's default button minimums.
        b.setMinWidth(0); b.setMinimumWidth(0); b.setMinHeight(0); b.setMinimumHeight(0);
        b.setStateListAnimator(null); // kill platform elevation animation
        // The fixed 4dp elevation holds on press because the state list animator that would change
        // it was removed above.
        b.setElevation(dp(c, 4));
        float r = dp(c, 17);
        pressable(b, round(m.primaryContainer, r),
                round(M3.mix(m.primaryContainer, m.onPrimaryContainer, 0.12f), r));
        return b;
    }

    /**
     * Common setup for the preset buttons: text size in sp, normal case, centered text, 18dp by
     * 11dp padding and no minimum size, so each caller only sets colors and backgrounds.
     */
    private static Button base(Context c, String label, float size, boolean bold) {
        Button b = new Button(c);
        b.setText(label);
        b.setTextSize(size);
        b.setAllCaps(false);
        b.setGravity(Gravity.CENTER);
        b.setPadding((int) dp(c, 18), (int) dp(c, 11), (int) dp(c, 18), (int) dp(c, 11));
        b.setMinWidth(0); b.setMinimumWidth(0); b.setMinHeight(0); b.setMinimumHeight(0);
        // Removing the state list animator keeps the platform's press elevation change off these
        // flat buttons, leaving the background swap as the only press feedback.
        b.setStateListAnimator(null);
        if (bold) b.setTypeface(null, Typeface.BOLD);
        return b;
    }

    // ---------- Cards ----------

    /** SurfaceContainer stat card: label row + big value line. */
    public static LinearLayout statusCard(Context c, M3 m, int icon, String label) {
        // Returns the card itself; the value TextView is reachable only through the card's tag,
        // which setStatusValue relies on.
        LinearLayout card = new LinearLayout(c);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding((int) dp(c, 16), (int) dp(c, 15), (int) dp(c, 14), (int) dp(c, 17));
        card.setBackground(round(m.surfaceContainer, dp(c, 22)));

        LinearLayout head = new LinearLayout(c);
        head.setOrientation(LinearLayout.HORIZONTAL);
        head.setGravity(Gravity.CENTER_VERTICAL);
        ImageView ic = new ImageView(c);
        ic.setImageResource(icon);
        ic.setColorFilter(m.onSurfaceVariant);
        LinearLayout.LayoutParams ilp = new LinearLayout.LayoutParams((int) dp(c, 19), (int) dp(c, 19));
        ilp.rightMargin = (int) dp(c, 8);
        head.addView(ic, ilp);
        TextView lbl = new TextView(c);
        lbl.setText(label);
        lbl.setTextSize(13);
        lbl.setTextColor(m.onSurfaceVariant);
        head.addView(lbl, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // The header spans the card width and the label wraps its text.
        card.addView(head, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        TextView val = new TextView(c);
        // Em dash placeholder shown until setStatusValue writes a real value.
        val.setText("—");
        val.setTextSize(21);
        val.setTypeface(null, Typeface.BOLD);
        val.setTextColor(m.onSurface);
        val.setSingleLine(true);
        // The 27dp left margin equals the 19dp icon plus its 8dp right margin, so the value starts
        // where the label text does.
        LinearLayout.LayoutParams vlp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        vlp.topMargin = (int) dp(c, 9);
        vlp.leftMargin = (int) dp(c, 27); // align under label text
        card.addView(val, vlp);
        card.setTag(val); // updater handle

        // Made clickable so the card reacts to touch, though no click listener is set here.
        card.setClickable(true);
        return card;
    }

    /** Sets the text and color of the card's value line. */
    public static void setStatusValue(LinearLayout card, String value, int color) {
        // Returns quietly for a null card or any layout whose tag is not a TextView, such as one
        // not built by statusCard.
        if (card == null || !(card.getTag() instanceof TextView)) return;
        TextView val = (TextView) card.getTag();
        val.setText(value);
        val.setTextColor(color);
    }

    // ---------- FAB & chips ----------

    public static ImageView fab(Context c, M3 m, int icon) {
        ImageView fab = new ImageView(c);
        fab.setImageResource(icon);
        // 56dp square; 15dp padding on every side leaves a 26dp area in which CENTER_INSIDE fits
        // the icon.
        int s = (int) dp(c, 56);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(s, s);
        lp.gravity = Gravity.CENTER;
        fab.setLayoutParams(lp);
        fab.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        fab.setPadding((int) dp(c, 15), (int) dp(c, 15), (int) dp(c, 15), (int) dp(c, 15));
        fab.setColorFilter(m.onPrimary);
        float r = dp(c, 18);
        // The pressed drawable is M3.mix of primary toward opaque black at 0.12, with the same
        // 18dp radius as the resting one.
        pressable(fab, round(m.primary, r), round(M3.mix(m.primary, 0xFF000000, 0.12f), r));
        fab.setElevation(dp(c, 6));
        return fab;
    }

    /** Small rounded color swatch with a right margin. */
    public static View swatch(Context c, int color, int sizeDp) {
        View v = new View(c);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                (int) dp(c, sizeDp), (int) dp(c, sizeDp));
        // Only a 6dp right margin, so swatches added to a horizontal row sit 6dp apart.
        lp.setMargins(0, 0, (int) dp(c, 6), 0);
        v.setLayoutParams(lp);
        v.setBackground(round(color, dp(c, 8)));
        return v;
    }

    /**
     * Callback for tab taps; onTab receives the tapped tab's zero-based index.
     */
    public interface OnTabSelect { void onTab(int index); }

    // ---------- Navigation bar ----------

    /**
     * Floating M3 pill navigation bar with a pill indicator. Build it once
     * (addTab calls), then {@link #apply(M3)} for initial paint and
     * {@link #select(int, boolean)} for animated selection.
     */
    public static class NavBar extends LinearLayout {
        /**
         * Null until apply runs; paintTab reads it, and select and setLabelVisibilityMode skip
         * repainting while it is null.
         */
        M3 theme;
        /**
         * Position in this list matches the tab's child order and the index passed to OnTabSelect.
         */
        final ArrayList<View[]> tabs = new ArrayList<>(); // [itemRoot, pill, iconOrText, label]
        OnTabSelect listener;
        /**
         * -1 means nothing is selected yet; apply uses this to select the first tab once.
         */
        int selected = -1;

        /** M3 NavigationBar labelVisibilityMode: show all / show selected only. */
        public static final int LABEL_LABELED = 0;
        public static final int LABEL_SELECTED = 1;
        private int labelMode = LABEL_LABELED;

        public NavBar(Context c) {
            super(c);
            setOrientation(HORIZONTAL);
            setGravity(Gravity.CENTER_HORIZONTAL);
            setElevation(dp(c, 10));
            // The shadow color setters exist only from API 28, and any failure there is swallowed
            // so building the bar still succeeds.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                try {
                    setOutlineSpotShadowColor(0x66000000);
                    setOutlineAmbientShadowColor(0x66000000);
                } catch (Throwable ignored) {}
            }
        }

        /** Bar corner radius in dp. */
        private static final int BAR_RADIUS_DP = 28;
        float barRadius() { return dp(getContext(), BAR_RADIUS_DP); }

        public void setOnTabSelect(OnTabSelect l) { listener = l; }

        public void setLabelVisibilityMode(int mode) {
            // Any value other than LABEL_SELECTED falls back to LABEL_LABELED.
            labelMode = (mode == LABEL_SELECTED) ? LABEL_SELECTED : LABEL_LABELED;
            if (theme == null) return;
            // Repaints with zero duration, so label visibility changes at once without replaying
            // the fades.
            for (int i = 0; i < tabs.size(); i++) paintTab(i, i == selected, 0);
            invalidate();
        }
        public int getLabelVisibilityMode() { return labelMode; }

        /**
         * Upper bound for the pill width; the layout listener narrows a pill below it when its tab
         * is narrower.
         */
        private static final int PILL_MAX_W_DP = 64;

        /**
         * The text variant shows the string inside the pill at 17sp instead of an icon.
         */
        public void addTab(String text, String label) { addTabBase(null, text, label); }

        public void addTab(int iconRes, String label) { addTabBase(iconRes, null, label); }

        /**
         * Each tab is a vertical item holding the pill, with an icon or text inside, above a
         * label. Width 0 with weight 1 splits the bar width equally among tabs.
         */
        private void addTabBase(Integer iconRes, String text, String label) {
            final Context c = getContext();

            final FrameLayout pill = new FrameLayout(c);
            LinearLayout.LayoutParams pillLp = new LinearLayout.LayoutParams(
                    (int) dp(c, PILL_MAX_W_DP), (int) dp(c, 32));
            pillLp.gravity = Gravity.CENTER_HORIZONTAL;
            View content;
            FrameLayout.LayoutParams clp = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            clp.gravity = Gravity.CENTER;
            if (iconRes != null) {
                ImageView iv = new ImageView(c);
                iv.setImageResource(iconRes);
                // Icons get a fixed 22dp box centered in the pill, while text fills the whole pill
                // and centers itself.
                clp.width = (int) dp(c, 22);
                clp.height = (int) dp(c, 22);
                content = iv;
            } else {
                TextView tv = new TextView(c);
                tv.setText(text);
                tv.setTextSize(17);
                tv.setGravity(Gravity.CENTER);
                content = tv;
            }
            pill.addView(content, clp);

            TextView lbl = new TextView(c);
            lbl.setText(label);
            lbl.setTextSize(12);
            lbl.setGravity(Gravity.CENTER);
            lbl.setTypeface(null, Typeface.NORMAL);
            // An 18dp minimum height plus a single line keeps every label the same height.
            lbl.setMinHeight((int) dp(c, 18));
            lbl.setSingleLine(true);

            final LinearLayout item = new LinearLayout(c);
            item.setOrientation(LinearLayout.VERTICAL);
            item.setGravity(Gravity.CENTER_HORIZONTAL);
            item.setPadding((int) dp(c, 4), (int) dp(c, 10), (int) dp(c, 4), (int) dp(c, 10));
            item.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
            // After each layout, the pill width is clamped to the item's inner width and at most
            // 64dp. At density 2, an item 200px wide has 184px inside, so the pill stays 128px; a
            // 100px item gives 84px.
            item.addOnLayoutChangeListener(new OnLayoutChangeListener() {
                @Override public void onLayoutChange(View v, int l, int t, int r, int b,
                                                     int ol, int ot, int or, int ob) {
                    int w = (r - l) - item.getPaddingLeft() - item.getPaddingRight();
                    w = Math.min((int) dp(c, PILL_MAX_W_DP), Math.max(0, w));
                    LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) pill.getLayoutParams();
                    // Zero widths and unchanged values are skipped, so the pill's params are
                    // rewritten, and a new layout requested, only when the width really changes.
                    if (w > 0 && p.width != w) { p.width = w; pill.setLayoutParams(p); }
                }
            });
            item.addView(pill, pillLp);
            item.addView(lbl);
            lbl.setVisibility(VISIBLE);

            // Index captured before the list grows, so it equals this tab's position in tabs.
            final int idx = tabs.size();
            item.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // Tapping the current tab skips repainting but still reports it to the
                    // listener, so callers see repeat taps.
                    if (v == getItemView(idx)) {
                        if (idx != selected) select(idx, true);
                        if (listener != null) listener.onTab(idx);
                    }
                }
            });
            // The item shrinks to 94% on touch and scales back over 140ms. Returning false lets
            // the click listener above still fire.
            item.setOnTouchListener(new View.OnTouchListener() {
                float downX, downY;
                @Override public boolean onTouch(View v, MotionEvent e) {
                    switch (e.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            downX = e.getX(); downY = e.getY();
                            v.setScaleX(0.94f); v.setScaleY(0.94f);
                            break;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            v.animate().scaleX(1f).scaleY(1f).setDuration(140).start();
                            break;
                    }
                    return false;
                }
            });
            addView(item);
            // Added to tabs last, after the click handler captured idx from tabs.size().
            tabs.add(new View[]{item, pill, content, lbl});
        }

        View getItemView(int i) { return tabs.get(i)[0]; } // listener identity check

        /**
         * Stores the theme, then paints the bar background and every tab without animation. On the
         * first call it selects tab 0 without animation; later calls keep the current selection.
         */
        public void apply(M3 t) {
            theme = t;
            setBackground(round(t.surfaceContainer, barRadius()));
            for (int i = 0; i < tabs.size(); i++) paintTab(i, i == selected, 0);
            if (selected < 0) select(0, false);
        }

        /**
         * Repaints one tab to its on or off look. A dur of 0 applies everything at once; a
         * positive dur fades in the pill of a tab turning on and animates text colors. Requires
         * theme to be set.
         */
        void paintTab(int i, boolean on, long dur) {
            View[] tab = tabs.get(i);
            FrameLayout pill = (FrameLayout) tab[1];
            View content = tab[2];
            TextView lbl = (TextView) tab[3];
            float pillR = dp(getContext(), 16);
            int iconCol = on ? theme.onSecondaryContainer : theme.onSurfaceVariant;
            Object cancelTag = pill.getTag();
            // Cancels a pill fade still running from an earlier selection so it cannot keep
            // raising the alpha of a background that gets replaced below.
            if (cancelTag instanceof ValueAnimator) ((ValueAnimator) cancelTag).cancel();
            pill.setTag(null);
            if (on && dur > 0) {
                final GradientDrawable bg = round(theme.secondaryContainer, pillR);
                // A fresh drawable for each fade starts at alpha 0, and the animator drives it to
                // 255 over dur.
                bg.setAlpha(0);
                pill.setBackground(bg);
                ValueAnimator a = ValueAnimator.ofInt(0, 255);
                a.setDuration(dur);
                a.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override public void onAnimationUpdate(ValueAnimator an) {
                        bg.setAlpha((Integer) an.getAnimatedValue());
                    }
                });
                pill.setTag(a);
                a.start();
            } else {
                // Off pills use primary with its alpha cleared, so they are fully transparent but
                // keep the rounded shape.
                pill.setBackground(round(on ? theme.secondaryContainer : theme.primary & 0xFFFFFF, pillR));
                // Resets any scale left over from select's pop animation when painting without a
                // fade.
                pill.setScaleX(1f); pill.setScaleY(1f);
            }
            if (content instanceof ImageView) {
                // Icons are tinted at once; only text content and the label fade.
                try { ((ImageView) content).setColorFilter(iconCol); } catch (Throwable ignored) {}
            } else {
                fadeColor((TextView) content, iconCol, dur);
            }
            // INVISIBLE, unlike GONE, keeps the label's space, so in LABEL_SELECTED mode the bar
            // height and icon positions stay put as the selection moves.
            lbl.setVisibility(labelMode == LABEL_LABELED || on ? VISIBLE : INVISIBLE);
            fadeColor(lbl, on ? theme.onSurface : theme.onSurfaceVariant, dur);
            // Fake bold is applied on the text paint, which is not a view property, so invalidate
            // is needed to redraw the label.
            lbl.getPaint().setFakeBoldText(on);
            lbl.invalidate();
        }

        public void select(int index, boolean animate) {
            // Ignored until apply has set a theme, for the index already selected, and for
            // out-of-range indices.
            if (theme == null || index == selected || index < 0 || index >= tabs.size()) return;
            int prev = selected; selected = index;
            for (int i = 0; i < tabs.size(); i++)
                paintTab(i, i == index, animate ? 200 : 0);
            if (animate) {
                View[] cur = tabs.get(index);
                // The new pill pops from 92% scale back to full size with deceleration.
                cur[1].setScaleX(0.92f); cur[1].setScaleY(0.92f);
                cur[1].animate().scaleX(1f).scaleY(1f).setDuration(200)
                        .setInterpolator(new DecelerateInterpolator()).start();
                if (prev >= 0 && prev < tabs.size()) {
                    View[] p = tabs.get(prev);
                    // Stops any pop still running on the old pill and snaps it back to full size.
                    p[1].animate().cancel();
                    p[1].setScaleX(1f); p[1].setScaleY(1f);
                }
            }
        }
    }

    // ---------- Semantic buttons ----------

    /** Danger tonal button on the error container colors. */
    public static Button dangerTonal(Context c, M3 m, String label) {
        // Same shape and press blend as tonal, but using the error container colors.
        Button b = base(c, label, 14, false);
        b.setTextColor(m.onErrorContainer);
        float r = dp(c, 20);
        pressable(b, round(m.errorContainer, r),
                round(M3.mix(m.errorContainer, m.onErrorContainer, 0.12f), r));
        return b;
    }

}
