/*
 * Shows a bitmap scaled to fit and centered in the view, and lets the user drag a rectangular
 * selection over it, then crops that region from the bitmap. setShot stores the bitmap, and
 * layoutImage, which also runs on every size change, computes the on-screen image rectangle that
 * drawing, touch clamping and cropping all rely on. onTouchEvent creates, moves or resizes the
 * selection in view coordinates, and normalize keeps its edges ordered and decides whether it is
 * large enough to count. cropSelected maps the selection back to bitmap pixels and returns a
 * separate copy.
 */
package com.example.application;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

/** 在截图上拖动画框选出区域，裁切后返回新 Bitmap（内存，不落盘）。 */
public class CropSelectOverlayView extends View {

    private static final int MODE_NONE = 0;
    private static final int MODE_NEW = 1;
    private static final int MODE_MOVE = 2;
    private static final int MODE_RESIZE = 3;

    /**
     * Source bitmap plus its scaled, centered rectangle in view pixels, as computed by
     * layoutImage; imgW of zero or less means no usable layout yet.
     */
    private Bitmap shot;
    private float imgLeft;
    private float imgTop;
    private float imgW;
    private float imgH;

    /**
     * Selection edges are in view coordinates, not bitmap pixels; hasSelection is true only after
     * normalize has found both sides wider than 14dp.
     */
    private boolean hasSelection = false;
    private float selL;
    private float selT;
    private float selR;
    private float selB;

    /**
     * Touch-down position and the selection as it was at that moment, so move mode can offset from
     * a fixed origin instead of accumulating per-event deltas.
     */
    private float downX;
    private float downY;
    private float downSelL;
    private float downSelT;
    private float downSelR;
    private float downSelB;

    private int mode = MODE_NONE;
    /**
     * Index into the corner order used in both onDraw and onTouchEvent: 0 top-left, 1 top-right, 2
     * bottom-left, 3 bottom-right.
     */
    private int resizeCorner = -1;

    private final float density;

    private final Paint bmpPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint maskPaint = new Paint();
    private final Paint dimPaint = new Paint();
    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint handlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint handleRing = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint tipPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint tipBgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final DashPathEffect dashFx = new DashPathEffect(new float[]{14, 10}, 0);

    public CropSelectOverlayView(Context context) {
        super(context);
        density = context.getResources().getDisplayMetrics().density;
        maskPaint.setColor(0x9A000000);
        dimPaint.setColor(0xEE0B1220);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(2f * density);
        framePaint.setColor(Md3.DARK_PRIMARY);
        framePaint.setPathEffect(dashFx);
        gridPaint.setStyle(Paint.Style.STROKE);
        gridPaint.setStrokeWidth(1f);
        gridPaint.setColor(Md3.withA(Md3.DARK_PRIMARY, 80));
        handlePaint.setColor(Md3.DARK_PRIMARY);
        handleRing.setStyle(Paint.Style.STROKE);
        handleRing.setStrokeWidth(2f * density);
        handleRing.setColor(0xFFFFFFFF);
        tipPaint.setColor(Md3.DARK_ON_SURFACE);
        tipPaint.setTextSize(13f * density);
        tipBgPaint.setColor(Md3.withA(Md3.DARK_SURFACE_CONTAINER_H, 190));
    }

    public void setShot(Bitmap bmp) {
        shot = bmp;
        hasSelection = false;
        selL = selT = selR = selB = 0;
        // Before the first layout the view size is zero, so layoutImage returns early here and
        // onSizeChanged computes the rectangle later.
        layoutImage();
        invalidate();
    }

    public void clearSelection() {
        hasSelection = false;
        selL = selT = selR = selB = 0;
        invalidate();
    }

    public boolean hasSelection() {
        return hasSelection;
    }

    private float dp(float v) {
        return v * density;
    }

    private void layoutImage() {
        int w = getWidth();
        int h = getHeight();
        if (shot == null || w == 0 || h == 0) {
            return;
        }
        int bw = shot.getWidth();
        int bh = shot.getHeight();
        if (bw <= 0 || bh <= 0) {
            return;
        }
        // Uniform fit scale, so the aspect ratio is kept; e.g. a 1000x2000 view with a 500x500
        // bitmap gives s = min(2, 4) = 2, imgW = imgH = 1000, imgLeft = 0, imgTop = 500.
        float s = Math.min(w / (float) bw, h / (float) bh);
        imgW = bw * s;
        imgH = bh * s;
        imgLeft = (w - imgW) / 2f;
        imgTop = (h - imgH) / 2f;
    }

    @Override
    protected void onSizeChanged(int w, int h, int ow, int oh) {
        super.onSizeChanged(w, h, ow, oh);
        layoutImage();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(dimPaint.getColor());
        if (shot == null || shot.isRecycled() || imgW <= 0) {
            return;
        }
        RectF imgRect = new RectF(imgLeft, imgTop, imgLeft + imgW, imgTop + imgH);
        canvas.drawBitmap(shot, null, imgRect, bmpPaint);

        if (hasSelection) {
            canvas.drawRect(imgLeft, imgTop, imgRect.right, selT, maskPaint);
            canvas.drawRect(imgLeft, selB, imgRect.right, imgRect.bottom, maskPaint);
            canvas.drawRect(imgLeft, selT, selL, selB, maskPaint);
            canvas.drawRect(selR, selT, imgRect.right, selB, maskPaint);
            canvas.drawRect(selL, selT, selR, selB, framePaint);

            float selW = selR - selL;
            float selH = selB - selT;
            // Two lines at one third and two thirds of the width and height split the box into a
            // 3x3 grid.
            for (int i = 1; i <= 2; i++) {
                float gx = selL + selW * i / 3f;
                float gy = selT + selH * i / 3f;
                canvas.drawLine(gx, selT, gx, selB, gridPaint);
                canvas.drawLine(selL, gy, selR, gy, gridPaint);
            }

            float r = dp(7);
            // Handle order must match the hit-test arrays in onTouchEvent, because resizeCorner
            // indexes into that same order.
            float[] hx = {selL, selR, selL, selR};
            float[] hy = {selT, selT, selB, selB};
            for (int i = 0; i < 4; i++) {
                canvas.drawCircle(hx[i], hy[i], r, handlePaint);
                canvas.drawCircle(hx[i], hy[i], r, handleRing);
            }
        } else {
            float pad = dp(10);
            String tip = "按住截图拖动，框选出题目区域";
            float tw = tipPaint.measureText(tip);
            float cx = dp(14);
            float cy = dp(14);
            canvas.drawRoundRect(cx, cy, cx + tw + pad * 2f, cy + dp(34), dp(10), dp(10), tipBgPaint);
            canvas.drawText(tip, cx + pad, cy + dp(24), tipPaint);
        }
    }

    /** 返回裁切后的独立 Bitmap；无选框或过小返回 null */
    public Bitmap cropSelected() {
        if (shot == null || shot.isRecycled() || !hasSelection || imgW <= 0) {
            return null;
        }
        // One factor serves both axes because layoutImage scales uniformly; e.g. a 500px-wide
        // bitmap shown 1000px wide gives 0.5, so a selection from imgLeft+100 to imgLeft+300
        // becomes x0 = 50, wid = 100.
        float scale = shot.getWidth() / imgW;
        int x0 = Math.round((selL - imgLeft) * scale);
        int y0 = Math.round((selT - imgTop) * scale);
        int wid = Math.round((selR - selL) * scale);
        int hei = Math.round((selB - selT) * scale);
        // Rounding can push the region a pixel past the bitmap, so the origin is pulled to zero
        // and the size is trimmed to keep x0+wid and y0+hei inside the bitmap for createBitmap.
        if (x0 < 0) {
            wid += x0;
            x0 = 0;
        }
        if (y0 < 0) {
            hei += y0;
            y0 = 0;
        }
        if (x0 + wid > shot.getWidth()) {
            wid = shot.getWidth() - x0;
        }
        if (y0 + hei > shot.getHeight()) {
            hei = shot.getHeight() - y0;
        }
        // Regions under 8 bitmap pixels on either side are treated as no crop.
        if (wid < 8 || hei < 8) {
            return null;
        }
        Bitmap cropped = null;
        try {
            cropped = Bitmap.createBitmap(shot, x0, y0, wid, hei);
        } catch (Throwable e) {
            // If cropping the source directly throws, the crop is retried from an ARGB_8888 copy,
            // and that temporary copy is recycled unless createBitmap returned it unchanged.
            try {
                Bitmap full = shot.copy(Bitmap.Config.ARGB_8888, false);
                if (full == null) return null;
                cropped = Bitmap.createBitmap(full, x0, y0, wid, hei);
                if (cropped != full) full.recycle();
            } catch (Throwable e2) {
                return null;
            }
        }
        if (cropped == null || cropped.isRecycled()) return null;
        Bitmap copy = null;
        try {
            // A second ARGB_8888 copy gives the caller a bitmap separate from the source; the
            // intermediate is recycled unless it is the source itself, which createBitmap can
            // return when the region covers the whole bitmap. If this copy fails, the method
            // returns null.
            copy = cropped.copy(Bitmap.Config.ARGB_8888, false);
        } catch (Throwable ignored) {}
        if (cropped != shot && cropped != copy) {
            try { cropped.recycle(); } catch (Throwable ignored) {}
        }
        return copy;
    }

    private float clampX(float x) {
        return Math.max(imgLeft, Math.min(imgLeft + imgW, x));
    }

    private float clampY(float y) {
        return Math.max(imgTop, Math.min(imgTop + imgH, y));
    }

    /**
     * Swaps edges so left is at most right and top at most bottom, which is needed after a resize
     * drags a corner past the opposite edge. Each side must exceed 14dp (42px at density 3),
     * otherwise the box is not shown or cropped.
     */
    private void normalize() {
        // 拖过对边时两边对调，所抓的角也随之换到另一侧
        if (resizeCorner >= 0) resizeCorner ^= (selL > selR ? 1 : 0) | (selT > selB ? 2 : 0);
        float l = Math.min(selL, selR);
        float r = Math.max(selL, selR);
        float t = Math.min(selT, selB);
        float b = Math.max(selT, selB);
        selL = l;
        selR = r;
        selT = t;
        selB = b;
        if (r - l <= dp(14) || b - t <= dp(14)) {
            hasSelection = false;
        } else {
            hasSelection = true;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (shot == null || imgW <= 0) {
            return false;
        }
        float x = ev.getX();
        float y = ev.getY();
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = x;
                downY = y;
                downSelL = selL;
                downSelT = selT;
                downSelR = selR;
                downSelB = selB;
                // Handle hit boxes are 20dp squares around each corner; corners are tested in
                // order, so when boxes overlap on a small selection the lower index wins.
                float hit = dp(20);
                if (hasSelection) {
                    float[] hx = {selL, selR, selL, selR};
                    float[] hy = {selT, selT, selB, selB};
                    int corner = -1;
                    for (int i = 0; i < 4; i++) {
                        if (Math.abs(x - hx[i]) <= hit && Math.abs(y - hy[i]) <= hit) {
                            corner = i;
                            break;
                        }
                    }
                    if (corner >= 0) {
                        mode = MODE_RESIZE;
                        resizeCorner = corner;
                        return true;
                    }
                    // A press inside the box that misses every handle drags the whole box; a press
                    // anywhere else starts a new selection from the clamped touch point.
                    if (x >= selL && x <= selR && y >= selT && y <= selB) {
                        mode = MODE_MOVE;
                        return true;
                    }
                }
                mode = MODE_NEW;
                selL = selR = downX = clampX(x);
                selT = selB = downY = clampY(y);
                hasSelection = false;
                invalidate();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (mode == MODE_NEW) {
                    // Each edge is set from either the down point or the clamped current point,
                    // depending on drag direction, so dragging up or left still gives ordered
                    // edges.
                    selL = x < downX ? clampX(x) : downX;
                    selR = x < downX ? downX : clampX(x);
                    selT = y < downY ? clampY(y) : downY;
                    selB = y < downY ? downY : clampY(y);
                } else if (mode == MODE_MOVE) {
                    float dx = x - downX;
                    float dy = y - downY;
                    // Size comes from the down snapshot, and the new origin is clamped to between
                    // the image edge and the far edge minus that size, so the box slides along the
                    // border without shrinking.
                    float w = downSelR - downSelL;
                    float h = downSelB - downSelT;
                    float nl = Math.max(imgLeft, Math.min(imgLeft + imgW - w, downSelL + dx));
                    float nt = Math.max(imgTop, Math.min(imgTop + imgH - h, downSelT + dy));
                    selL = nl;
                    selT = nt;
                    selR = nl + w;
                    selB = nt + h;
                } else if (mode == MODE_RESIZE) {
                    // Only the two edges that meet at the grabbed corner change; normalize below
                    // reorders them if they cross the opposite edges and moves the grabbed corner
                    // with them.
                    float cx = clampX(x);
                    float cy = clampY(y);
                    if (resizeCorner == 0) {
                        selL = cx;
                        selT = cy;
                    } else if (resizeCorner == 1) {
                        selR = cx;
                        selT = cy;
                    } else if (resizeCorner == 2) {
                        selL = cx;
                        selB = cy;
                    } else {
                        selR = cx;
                        selB = cy;
                    }
                } else {
                    // A move with no active gesture is not consumed.
                    return false;
                }
                // Runs on every move so hasSelection, and with it the frame and handles in onDraw,
                // follows the current size live.
                normalize();
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mode = MODE_NONE;
                resizeCorner = -1;
                normalize();
                if (!hasSelection) {
                    // A box that ends too small is zeroed, so a later touch-down cannot hit-test
                    // against stale edges.
                    selL = selT = selR = selB = 0;
                }
                invalidate();
                return true;
            default:
                return super.onTouchEvent(ev);
        }
    }
}
