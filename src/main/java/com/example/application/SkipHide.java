/*
 * Keeps a floating view that is already in its window out of screen captures: FLAG_SECURE goes on
 * its window params, which are pushed through the context's WindowManager. The params are the
 * caller's fresh ones for each show, so the flag goes away with the next show that leaves this out.
 * Any failure is swallowed, so the view simply stays visible to captures.
 */
package com.example.application;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

/** 隐藏图层：让已加入窗口的悬浮视图不出现在截屏/录屏里。 */
final class SkipHide {

    private SkipHide() {}

    static void attach(View v) {
        if (v == null) return;
        try {
            ViewGroup.LayoutParams p = v.getLayoutParams();
            if (!(p instanceof WindowManager.LayoutParams)) return;
            WindowManager.LayoutParams lp = (WindowManager.LayoutParams) p;
            lp.flags |= WindowManager.LayoutParams.FLAG_SECURE;
            WindowManager wm = (WindowManager) v.getContext().getSystemService(Context.WINDOW_SERVICE);
            if (wm != null) wm.updateViewLayout(v, lp);
        } catch (Throwable ignored) {
        }
    }
}
