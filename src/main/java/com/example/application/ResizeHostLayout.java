/*
 * Wraps a floating window's content and lets touches in the edge and corner bands resize that
 * window through WindowManager. attach supplies the window params, the screen bounds, the minimum
 * size and a callback, and nothing resizes until it has been called. A down event inside a band,
 * or an explicit beginCornerDrag, snapshots the params and starts a drag. After that, each move
 * becomes a raw-screen delta that applyResize clamps and applies, and up or cancel ends the drag.
 * Both drag paths share the same drag state, and dispatchDraw reads activeEdges to overlay
 * highlighted edges and a width × height label on top of the content.
 */
package com.example.application;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

/**
 * 统一缩放宿主：
 *
 * • 四边 + 四角热区做拖拽缩放，按住显示边框 + 右下角宽×高实时标注；
 * • 右下角斜纹手柄常驻，可用 {@link #beginCornerDrag} 直接拖动（长/宽一起改）；
 * • {@link #setResizeFromTop(boolean)} 控制从上边/左上/右上是否缩放；
 * • {@link #setTopReserved(float)} / {@link #setLeftReserved(float)} 把标题栏、内嵌按钮区保护起来不参与缩放。
 *
 * 使用：用本布局包裹真实内容，再用
 * {@link #beginCornerDrag(MotionEvent)} 接管角落拖动、{@link #setWindowSize(int,int)} 改尺寸。
 */
public class ResizeHostLayout extends FrameLayout {

  /**
   * Bit flags combined with OR, so a corner is two flags; bottom-right, for example, is EDGE_R |
   * EDGE_B = 10.
   */
  public static final int EDGE_L = 1, EDGE_R = 2, EDGE_T = 4, EDGE_B = 8;

  /**
   * Scales every size in this class; at density 3 the edge band is 36 px and the corner band is
   * 108 px.
   */
  private final float density;
  private final Paint edgePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Paint gripPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Paint hudBgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Paint hudTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  /**
   * Reused by dispatchDraw for the label background, so no RectF is allocated on each frame.
   */
  private final RectF labelRect = new RectF();

  // 缩放目标
  private WindowManager wm;
  /**
   * Held by reference and changed in place; the same object is passed back to updateViewLayout
   * after each change.
   */
  private WindowManager.LayoutParams lp;
  /**
   * Bounds set by attach: minW and minH are lower limits, and screenW and screenH cap how far the
   * right and bottom edges may go.
   */
  private int screenW, screenH, minW, minH;

  // 拖拽态
  private int activeEdges;
  private boolean dragging;
  private float downX, downY;
  /**
   * Window x, y, width and height captured at down; every move is computed from these plus the
   * total delta since down, never incrementally.
   */
  private int sx, sy, sw, sh;
  private Runnable onRectChanged;

  private boolean resizeFromTop = false;
  private boolean resizeEnabled = true;
  /** 顶部保护像素；-1 = 自动按标题栏高度算。 */
  private float topReserved = -1f;
  /** 左侧保护区宽度，该区域不参与缩放。 */
  private float leftReserved = 0f;
  /**
   * Hit widths in px; bandCorner is used instead of bandEdge near a corner so that corners are
   * easier to grab.
   */
  private float bandEdge;
  private float bandCorner;

  public ResizeHostLayout(Context ctx) {
    super(ctx);
    density = ctx.getResources().getDisplayMetrics().density;
    setWillNotDraw(false);
    bandEdge = 12f * density;
    bandCorner = 36f * density;
    edgePaint.setStyle(Paint.Style.STROKE);
    edgePaint.setStrokeWidth(3.5f * density);
    edgePaint.setColor(HxStyle.ACCENT);
    gripPaint.setStyle(Paint.Style.STROKE);
    gripPaint.setStrokeWidth(2f * density);
    gripPaint.setColor(0x80BEBEBE);
    hudBgPaint.setColor(HxStyle.CARD);
    hudTextPaint.setColor(HxStyle.ACCENT_DEEP);
    hudTextPaint.setTextSize(11f * density);
    hudTextPaint.setFakeBoldText(true);
  }

  /** 绑定要缩放的窗口（用于用边/角热区拖动时同步改 WindowManager 参数）。 */
  public void attach(WindowManager wm, WindowManager.LayoutParams lp, int screenW, int screenH,
                     int minW, int minH, Runnable onRectChanged) {
    this.wm = wm;
    this.lp = lp;
    this.screenW = screenW;
    this.screenH = screenH;
    this.minW = minW;
    this.minH = minH;
    this.onRectChanged = onRectChanged;
  }

  /** 边缘热区宽度（像素）。 */
  public float edgeBand() {
    return bandEdge;
  }

  /** 当前是否正在边/角或角落缩放中。 */
  public boolean isResizing() {
    return dragging;
  }

  /** 顶部边框/高是否参与向上/左上/右上缩放（底部仍可缩放）。 */
  public void setResizeFromTop(boolean fromTop) {
    this.resizeFromTop = fromTop;
  }

  /** 顶部留给可拖拽标题栏（px）；-1 自动。 */
  public void setTopReserved(float px) {
    this.topReserved = px;
  }

  /** 左侧保护区宽度（px），负值按 0 处理。 */
  public void setLeftReserved(float px) {
    this.leftReserved = Math.max(0f, px);
  }

  /**
   * Turning resize off mid-drag ends the drag without running the callback.
   */
  public void setResizeEnabled(boolean en) {
    this.resizeEnabled = en;
    if (!en && dragging) {
      dragging = false;
      activeEdges = 0;
      invalidate();
    }
  }

  /**
   * When topReserved is -1, the protected strip is the content root's top padding plus the height
   * of that root's first child plus 2 density units; with padding 0, a 48 px first child and
   * density 3, that gives 54 px.
   */
  private float reservedTop() {
    if (topReserved >= 0f) return topReserved;
    View child = contentRoot();
    if (child == null) return 0f;
    float top = child.getPaddingTop();
    if (child instanceof ViewGroup && ((ViewGroup) child).getChildCount() > 0) {
      top += ((ViewGroup) child).getChildAt(0).getHeight();
    }
    return top + 2f * density;
  }

  /** 判定 (x,y) 落在哪条/哪几条边（角落返回对应两条）。
   *  标题栏、左侧保护区上不参与缩放。 */
  private int edgesAt(float x, float y) {
    if (!resizeEnabled) return 0;
    float w = getWidth(), h = getHeight();
    if (w <= 0 || h <= 0) return 0;
    // Touches in the reserved top strip or the left strip never start a resize, so those areas
    // keep their own touch handling.
    if (y <= reservedTop()) return 0;
    if (leftReserved > 0f && x <= leftReserved) return 0;
    // Example with w=300, h=600 and density 3: at (290, 590) both corner flags are set, both bands
    // become 108, and the result is EDGE_R|EDGE_B; at (290, 300) only cornerX holds, so bandX
    // stays 36 and the result is EDGE_R alone.
    boolean cornerY = (y >= h - bandCorner);
    boolean cornerX = (x <= bandCorner) || (x >= w - bandCorner);
    float bandX = cornerY ? bandCorner : bandEdge, bandY = cornerX ? bandCorner : bandEdge;
    int e = 0;
    if (x <= bandX) e |= EDGE_L;
    if (x >= w - bandX) e |= EDGE_R;
    if (y <= bandY && resizeFromTop) e |= EDGE_T;
    if (y >= h - bandY) e |= EDGE_B;
    return e;
  }

  // ============ 拦截事件实现拖拽（检测到热区直接接管 down）============
  @Override
  public boolean onInterceptTouchEvent(MotionEvent ev) {
    // Without an attached window, every touch passes through to the content.
    if (lp == null || wm == null) return false;
    if (ev.getAction() == MotionEvent.ACTION_DOWN) {
      int e = edgesAt(ev.getX(), ev.getY());
      if (e != 0) {
        activeEdges = e;
        dragging = true;
        // Raw screen coordinates are used because the view itself moves and resizes during the
        // drag, which would shift local coordinates.
        downX = ev.getRawX();
        downY = ev.getRawY();
        sx = lp.x;
        sy = lp.y;
        sw = lp.width;
        sh = lp.height;
        invalidate();
        return true; // 自己消费，不给内容
      }
    }
    return false;
  }

  @Override
  public boolean onTouchEvent(MotionEvent ev) {
    // Only a drag started by onInterceptTouchEvent or beginCornerDrag is handled here; all other
    // events keep the default handling.
    if (!dragging) return super.onTouchEvent(ev);
    switch (ev.getAction()) {
      case MotionEvent.ACTION_MOVE:
        applyResize((int) (ev.getRawX() - downX), (int) (ev.getRawY() - downY));
        return true;
      case MotionEvent.ACTION_UP:
      case MotionEvent.ACTION_CANCEL:
        dragging = false;
        activeEdges = 0;
        invalidate();
        if (onRectChanged != null) onRectChanged.run();
        return true;
    }
    return super.onTouchEvent(ev);
  }

  /** 按当前 activeEdges 与 down 以来位移改窗口尺寸/位置。 */
  private void applyResize(int dx, int dy) {
    // Left-edge example with sx=100, sw=400, minW=200: dx=-50 gives nw=clamp(450,200,500)=450 and
    // nx=50, so the right edge stays at 500; dx=+250 pins nw at 200 and nx at 300.
    int nx = sx, ny = sy, nw = sw, nh = sh;
    if ((activeEdges & EDGE_R) != 0) {
      nw = clamp(sw + dx, minW, screenW - sx);
    }
    if ((activeEdges & EDGE_L) != 0) {
      nw = clamp(sw - dx, minW, sx + sw);
      nx = sx + (sw - nw);
    }
    if ((activeEdges & EDGE_B) != 0) {
      nh = clamp(sh + dy, minH, screenH - sy);
    }
    if ((activeEdges & EDGE_T) != 0) {
      nh = clamp(sh - dy, minH, sy + sh);
      ny = sy + (sh - nh);
    }
    // Final guard that keeps the window origin non-negative.
    if (nx < 0) nx = 0;
    if (ny < 0) ny = 0;
    // Skips the WindowManager call and the callback when the clamped rect is unchanged, as happens
    // when moves are already pinned at a limit.
    if (nw != lp.width || nh != lp.height || nx != lp.x || ny != lp.y) {
      lp.width = nw;
      lp.height = nh;
      lp.x = nx;
      lp.y = ny;
      try {
        // Exceptions from updateViewLayout are dropped; the callback and the redraw still run.
        wm.updateViewLayout(this, lp);
      } catch (Exception ignored) {}
      if (onRectChanged != null) onRectChanged.run();
      invalidate();
    }
  }

  private static int clamp(int v, int min, int max) {
    // When the space available is below the minimum, the minimum wins, so clamp(50, 200, 150)
    // returns 200.
    if (max < min) max = min;
    if (v < min) return min;
    if (v > max) return max;
    return v;
  }

  // ==================== 绘制：角落手柄、缩放边框与尺寸标注
  @Override
  protected void dispatchDraw(Canvas canvas) {
    // Drawn after the children, so the grip, edges and label sit on top of the content.
    super.dispatchDraw(canvas);
    boolean resizing = activeEdges != 0;
    drawCornerGrip(canvas, resizing);
    if (!resizing) return;

    float w = getWidth(), h = getHeight();
    float inset = 2.5f * density;
    float stroke = edgePaint.getStrokeWidth();
    // The inset plus half the stroke keeps the whole stroke inside the view; at density 2 that is
    // 5 + 3.5 = 8.5 px.
    float off = inset + stroke / 2f;

    if ((activeEdges & EDGE_T) != 0) {
      canvas.drawLine(off, off, w - off, off, edgePaint);
    }
    if ((activeEdges & EDGE_B) != 0) {
      canvas.drawLine(off, h - off, w - off, h - off, edgePaint);
    }
    if ((activeEdges & EDGE_L) != 0) {
      canvas.drawLine(off, off, off, h - off, edgePaint);
    }
    if ((activeEdges & EDGE_R) != 0) {
      canvas.drawLine(w - off, off, w - off, h - off, edgePaint);
    }

    // Shows the window's pixel size from lp, which refreshes because applyResize invalidates after
    // each change.
    String label = lp.width + " × " + lp.height;
    float tw = hudTextPaint.measureText(label);
    float padX = 8f * density, padY = 4f * density, lh = 18f * density;
    // The label sits 6 density units in from the bottom-right corner and is sized from the
    // measured text plus padding on both sides.
    float rx = w - (tw + padX * 2f) - 6f * density;
    float ry = h - (lh + padY) - 6f * density;
    labelRect.set(rx, ry, w - 6f * density, h - 6f * density);
    canvas.drawRoundRect(labelRect, 6f * density, 6f * density, hudBgPaint);
    canvas.drawText(label, labelRect.left + padX, labelRect.centerY() + 5f * density, hudTextPaint);
  }

  /** 右下角斜纹缩放手柄（常驻，缩放中高亮）。 */
  private void drawCornerGrip(Canvas canvas, boolean resizing) {
    float w = getWidth(), h = getHeight();
    if (w <= 0 || h <= 0) return;
    float pad = 2f * density;
    float size = 20f * density;
    float step = 6f * density;
    float x1 = w - pad, y1 = h - pad;
    int normal = 0x80BEBEBE;
    int active = HxStyle.ACCENT;
    gripPaint.setColor(resizing ? active : normal);
    gripPaint.setStrokeWidth(2f * density);
    for (int i = 0; i < 3; i++) {
      // Draws three parallel diagonals from the left side of a size-by-size square to its top,
      // offset by 5, 11 and 17 density units.
      float off = (5f * density) + i * step;
      canvas.drawLine(x1 - size, y1 - off, x1 - off, y1 - size, gripPaint);
    }
  }

  /** 角落拖动缩放：按下时开始右下角缩放。 */
  public boolean beginCornerDrag(MotionEvent ev) {
    // Takes the same snapshot as the intercept path but forces bottom-right, ignoring the bands,
    // the reserved strips and resizeEnabled; the caller then feeds the rest of the gesture to
    // cornerDrag.
    if (lp == null || wm == null) return false;
    if (ev.getAction() == MotionEvent.ACTION_DOWN) {
      activeEdges = EDGE_R | EDGE_B;
      dragging = true;
      downX = ev.getRawX();
      downY = ev.getRawY();
      sx = lp.x;
      sy = lp.y;
      sw = lp.width;
      sh = lp.height;
      invalidate();
      return true;
    }
    return false;
  }

  /** 在 {@link #beginCornerDrag} 之后持续调用，相对按下点应用缩放。 */
  public boolean cornerDrag(MotionEvent ev) {
    // Returns true for any other action while dragging, so the caller keeps consuming the gesture.
    if (!dragging) return false;
    switch (ev.getAction()) {
      case MotionEvent.ACTION_MOVE:
        applyResize((int) (ev.getRawX() - downX), (int) (ev.getRawY() - downY));
        return true;
      case MotionEvent.ACTION_UP:
      case MotionEvent.ACTION_CANCEL:
        dragging = false;
        activeEdges = 0;
        invalidate();
        if (onRectChanged != null) onRectChanged.run();
        return true;
    }
    return true;
  }

  /** 程序化设置当前窗口宽/高（尺寸按 minW/minH 与屏幕剩余收紧）。 */
  public void setWindowSize(int w, int h) {
    // Clamps against the space left from the current position; with screenW 1080 and lp.x 600, a
    // requested width of 800 becomes 480. The callback runs even when nothing changed.
    if (lp == null || wm == null) return;
    lp.width = clamp(w, minW, screenW - lp.x);
    lp.height = clamp(h, minH, screenH - lp.y);
    try {
      wm.updateViewLayout(this, lp);
    } catch (Exception ignored) {}
    if (onRectChanged != null) onRectChanged.run();
  }

  /** 取承载内容的根 view（第一个子 view）。 */
  public View contentRoot() {
    // The first child is treated as the content root, and reservedTop measures that root's own
    // first child as the title bar.
    return getChildCount() > 0 ? getChildAt(0) : null;
  }

  private float dp(int v) {
    return v * density;
  }
}
