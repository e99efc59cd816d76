/*
 * Builds the app's look in code: ARGB colour constants, GradientDrawable backgrounds sized through
 * dp(), plain Views used as dividers, and small factories for a navigation item, a recoloured
 * Switch and a tinted SeekBar. Every factory creates a new drawable or view, so a caller can
 * change one result without affecting other widgets. Factories that must expose inner parts return
 * arrays; navItem also stores its indicator bar in the column's tag, and indicator() later fades
 * that bar. hxEnter and hxExit share one 250 ms duration, so the delayed callback in hxExit fires
 * about when the exit animation ends.
 */
package com.example.application;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

/** 视觉基元：面板/圆角背景与常用样式控件。 */
public final class HxStyle {

    // 视觉常量：ARGB 直用
    public static final int INK = 0xFF4A4A4A;           // 正文
    public static final int LABEL = 0xFFBEBEBE;         // 导航标签（未选中）
    public static final int ACCENT = 0xFF9198E5;        // 强调色
    public static final int ACCENT_DEEP = 0xFF7A82DC;   // 深强调色
    public static final int ACCENT_SOFT = 0xFFE6E8F8;   // 柔强调色
    public static final int TITLE = 0xFF7F7F7F;         // 标题
    public static final int DIVIDER = 0xFFD9D9D9;       // 分隔线
    public static final int FIELD_BG = 0xFFF2F2F2;      // 输入框底
    public static final int LILAC = 0xFFD8BFD8;         // 淡紫
    /**
     * CARD, PANEL and SIDE_PANEL carry alpha 0xE6 (230 of 255, about 90%), so whatever lies behind
     * shows through slightly; the other constants are fully opaque except TRACK_OFF.
     */
    public static final int CARD = 0xE6F2F2F2;          // 卡片
    public static final int PANEL = 0xE6FAFAFA;         // 面板
    public static final int SIDE_PANEL = 0xE6F2F2F2;    // 侧面板
    public static final int SKY = 0xFFADD8E6;           // 天蓝
    /**
     * The four TRACK_ and THUMB_ values are the endpoints that hxSwitch's animators interpolate
     * between; TRACK_ON is ACCENT.
     */
    public static final int TRACK_OFF = 0x50BEBEBE;      // 开关轨道(关)
    public static final int TRACK_ON = ACCENT;           // 开关轨道(开)
    public static final int THUMB_OFF = 0xFF888888;      // 开关拇指(关)
    public static final int THUMB_ON = 0xFFFAFAFA;       // 开关拇指(开)

    /**
     * This value is in dp and always passes through dp() before use as a radius.
     */
    public static final int R_PANEL = 20;               // 面板圆角 dp

    private HxStyle() {}

    /** dp → 像素。 */
    public static float dp(Context c, int v) {
        // The result stays a float and callers truncate it with an int cast, e.g. density 2.75
        // gives dp(c, 20) = 55.0, and dp(c, 3) = 8.25 becomes 8 pixels.
        return v * c.getResources().getDisplayMetrics().density;
    }

    /** 单色圆角矩形。 */
    public static GradientDrawable round(int color, float radius) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(color);
        g.setCornerRadius(radius);
        return g;
    }

    /** 单色矩形，四角各自圆角半径（tl,tr,br,bl 每角 x,y）。 */
    public static GradientDrawable radii(int color, float[] r) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(color);
        // setCornerRadii takes eight values, an x and y radius per corner clockwise from top-left,
        // so the caller's array must have that length.
        g.setCornerRadii(r);
        return g;
    }

    /** 面板背景：四角圆角。 */
    public static GradientDrawable panelBg(Context c) {
        float r = dp(c, R_PANEL);
        // All eight radii equal gives the same shape as round(); radii() is used only to keep the
        // panel builders alike.
        return radii(PANEL, new float[]{r, r, r, r, r, r, r, r});
    }

    /** 侧面板背景：仅左侧两角圆角。 */
    public static GradientDrawable sideBg(Context c) {
        float r = dp(c, R_PANEL);
        // Top-left and bottom-left get radius r; top-right and bottom-right are 0, so the right
        // edge is square.
        return radii(SIDE_PANEL, new float[]{r, r, 0, 0, 0, 0, r, r});
    }

    /** 卡片背景。 */
    public static GradientDrawable cardBg(Context c) {
        return round(CARD, dp(c, R_PANEL));
    }

    // 卡片底色 + 可选实色描边（宽度 > 0 时描边）
    public static GradientDrawable cardRing(Context c, int ring, float widthPx, float radiusPx) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(CARD);
        g.setCornerRadius(radiusPx);
        // The stroke width is truncated to whole pixels: 1.5f draws a 1 px ring, and any width
        // between 0 and 1 passes the check but draws a 0 px stroke.
        if (widthPx > 0) g.setStroke((int) widthPx, ring);
        return g;
    }

    // 分隔条（DIVIDER 实色）
    public static View sideBar(Context c, int wPx, int hPx) {
        View v = new View(c);
        // LinearLayout.LayoutParams are set here, so the size applies as given only when the view
        // is added to a LinearLayout.
        v.setLayoutParams(new LinearLayout.LayoutParams(wPx, hPx));
        v.setBackgroundColor(DIVIDER);
        return v;
    }

    /** 导航指示条背景。 */
    public static GradientDrawable indicatorBg(Context c) {
        return round(ACCENT, dp(c, 3));
    }

    // 竖分隔线（LABEL 实色）
    public static View vLine(Context c, int wPx, int hPx) {
        View v = new View(c);
        v.setLayoutParams(new LinearLayout.LayoutParams(wPx, hPx));
        v.setBackgroundColor(LABEL);
        return v;
    }

    // 横分隔线：整行宽，高为给定像素，上下各 10dp 外边距
    public static View hLine(Context c, int hPx) {
        View v = new View(c);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, hPx);
        lp.topMargin = (int) dp(c, 10);
        lp.bottomMargin = (int) dp(c, 10);
        v.setLayoutParams(lp);
        v.setBackgroundColor(DIVIDER);
        return v;
    }

    // 导航项：纵向 [图标][文字][指示条]；指示条存于列的 tag。
    // 返回 {列, 指示条, 图标, 文字}
    public static View[] navItem(Context c, int res, String text, boolean active) {
        LinearLayout col = new LinearLayout(c);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setGravity(Gravity.CENTER_HORIZONTAL);
        col.setPadding(0, (int) dp(c, 10), 0, (int) dp(c, 8));
        ImageView icon = new ImageView(c);
        icon.setImageResource(res);
        int ap = (int) dp(c, 20);
        // Active items tint the icon and the label with ACCENT, inactive ones with LABEL; navColor
        // applies a colour filter to the icon.
        navColor(icon, active ? ACCENT : LABEL);
        col.addView(icon, new LinearLayout.LayoutParams(ap, ap));
        TextView tv = new TextView(c);
        tv.setText(text);
        tv.setTextSize(9f);
        tv.setGravity(Gravity.CENTER);
        tv.setTextColor(active ? ACCENT : LABEL);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = (int) dp(c, 2);
        col.addView(tv, lp);
        View bar = new View(c);
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams((int) dp(c, 20), (int) dp(c, 4));
        bp.topMargin = (int) dp(c, 5);
        bar.setLayoutParams(bp);
        bar.setBackground(indicatorBg(c));
        // An inactive item keeps its bar laid out at alpha 0 rather than removing it, so selecting
        // another item fades bars without changing the item's height.
        bar.setAlpha(active ? 1f : 0f);
        col.addView(bar);
        // Keeping the bar as the column's tag lets a caller that only holds the column fetch it
        // and pass it to indicator().
        col.setTag(bar);
        // Array order is fixed: index 0 column, 1 bar, 2 icon, 3 label.
        return new View[]{col, bar, icon, tv};
    }

    /** 染色目标：ImageView 走 colorFilter，TextView 走 textColor。 */
    public static void navColor(View v, int color) {
        // Views that are neither ImageView nor TextView are left unchanged without error.
        if (v instanceof ImageView) {
            ((ImageView) v).setColorFilter(color);
        } else if (v instanceof TextView) {
            ((TextView) v).setTextColor(color);
        }
    }

    // 自绘开关：圆角轨道 + 圆形拇指，选中状态切换时以 ARGB 插值动画变色。
    // 返回 {内部监听器, Switch}
    public static Object[] hxSwitch(Context c, int thumb, CompoundButton.OnCheckedChangeListener ext) {
        Switch sw = new Switch(c);
        GradientDrawable track = new GradientDrawable();
        track.setShape(GradientDrawable.RECTANGLE);
        float r = dp(c, 12);
        track.setCornerRadii(new float[]{r, r, r, r, r, r, r, r});
        track.setColor(TRACK_OFF);
        // The track and thumb are wrapped in LayerDrawables; only the thumb layer receives an
        // inset.
        LayerDrawable trackLd = new LayerDrawable(new GradientDrawable[]{track});
        GradientDrawable thumbC = new GradientDrawable();
        thumbC.setShape(GradientDrawable.OVAL);
        thumbC.setColor(THUMB_OFF);
        thumbC.setSize(thumb, thumb);
        LayerDrawable thumbHosted = new LayerDrawable(new GradientDrawable[]{thumbC});
        // 拇指四周内缩，使其小于轨道高度
        int inX = (int) dp(c, 6);
        int inY = (int) dp(c, 8);
        // A 6 dp horizontal and 8 dp vertical inset shrinks the drawn oval inside the thumb
        // bounds, so it appears smaller than the track height.
        thumbHosted.setLayerInset(0, inX, inY, inX, inY);
        sw.setThumbDrawable(thumbHosted);
        sw.setTrackDrawable(trackLd);
        // Both animators hold the same GradientDrawable instances the Switch draws, so animating
        // their color property recolours the visible switch directly.
        ObjectAnimator trackA = ObjectAnimator.ofInt(track, "color", TRACK_OFF, TRACK_ON);
        trackA.setEvaluator(new ArgbEvaluator());
        trackA.setDuration(200);
        ObjectAnimator thumbA = ObjectAnimator.ofInt(thumbC, "color", THUMB_OFF, THUMB_ON);
        thumbA.setEvaluator(new ArgbEvaluator());
        thumbA.setDuration(200);
        CompoundButton.OnCheckedChangeListener inner = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton b, boolean isChecked) {
                if (isChecked) {
                    trackA.start();
                    thumbA.start();
                } else {
                    // reverse() plays the same animator from its ON colour back to its OFF colour,
                    // so one pair of animators covers both directions.
                    trackA.reverse();
                    thumbA.reverse();
                }
                // The caller's listener runs after the colour animations start and is skipped when
                // null.
                if (ext != null) ext.onCheckedChanged(b, isChecked);
            }
        };
        sw.setOnCheckedChangeListener(inner);
        // Both entries are typed as Object, so callers must cast: index 0 is the internal
        // listener, index 1 the Switch.
        return new Object[]{inner, sw};
    }

    // 原生 SeekBar：范围 [start, end] 映射为 0..(end-start)，进度与滑块以强调色着色
    public static SeekBar hxSeekBar(Context c, int end, int start, int value) {
        SeekBar sb = new SeekBar(c);
        sb.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        sb.setMax(Math.max(1, end - start));
        // value is the initial position; e.g. start 10, end 50, value 30 gives setMax(40) and
        // progress 20, and end ≤ start still yields a maximum of 1.
        sb.setProgress(Math.max(0, value - start));
        // Any failure while tinting is swallowed, leaving the SeekBar with its default colours.
        try {
            sb.getProgressDrawable().setColorFilter(ACCENT, PorterDuff.Mode.SRC_IN);
            sb.getThumb().setColorFilter(ACCENT, PorterDuff.Mode.SRC_IN);
        } catch (Throwable ignore) {}
        return sb;
    }

    /** 按下/松开切换背景的触摸交互；不消费触摸事件。 */
    public static void pressable(View v, Drawable normal, Drawable pressed) {
        v.setBackgroundDrawable(normal);
        v.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent e) {
                int a = e.getAction();
                if (a == MotionEvent.ACTION_DOWN) view.setBackgroundDrawable(pressed);
                else if (a == MotionEvent.ACTION_UP || a == MotionEvent.ACTION_CANCEL)
                    view.setBackgroundDrawable(normal);
                // Returning false leaves the event unconsumed, so click listeners and the view's
                // own handling still run.
                return false;
            }
        });
    }

    /** 面板入场：由上方偏移＋透明淡入至归位＋全显。 */
    public static void hxEnter(View v, float dy) {
        v.setAlpha(0f);
        v.setTranslationY(-dy);
        // The view jumps to alpha 0 and offset -dy before animating, so it always enters from the
        // same start however it looked before.
        v.animate().alpha(1f).translationY(0f).setDuration(250).start();
    }

    /** 面板离场：上移＋淡出（对称 hxEnter），动画时长后执行收尾动作。 */
    public static void hxExit(View v, float dy, Runnable end) {
        v.animate().alpha(0f).translationY(-dy).setDuration(250).start();
        // The end action runs on a fixed 250 ms timer posted to the view, not from an animation
        // listener.
        if (end != null) v.postDelayed(end, 250);
    }

    /** 指示条平滑显现/隐去。 */
    public static void indicator(View v, boolean on) {
        // A null view is ignored, so a missing indicator bar never throws here.
        if (v == null) return;
        v.animate().alpha(on ? 1f : 0f).setDuration(250).start();
    }

}
