package com.example.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** 框选层（CropSelectOverlayView）与缩放宿主（ResizeHostLayout）的分支。 */
@RunWith(RobolectricTestRunner.class)
public class CropAndResizeTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    private static void size(View v, int w, int h) {
        v.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, w, h);
    }

    @Test
    public void cropSelectsMovesResizesPastOppositeEdgeAndRejectsTinyBox() {
        // 左半红、右半蓝的 200×100 截图，显示为 400×200（缩放 0.5）
        Bitmap shot = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        shot.eraseColor(0xFF0000FF);
        for (int x = 0; x < 100; x++) for (int y = 0; y < 100; y++) shot.setPixel(x, y, 0xFFFF0000);
        CropSelectOverlayView v = new CropSelectOverlayView(ctx);
        v.setShot(shot);
        size(v, 400, 200);

        Ui.drag(v, 10, 10, 20, 20);
        assertFalse(v.hasSelection());
        assertNull(v.cropSelected());

        Ui.drag(v, 120, 120, 20, 20);
        Bitmap red = v.cropSelected();
        assertEquals(50, red.getWidth());
        assertEquals(50, red.getHeight());
        assertEquals(0xFFFF0000, red.getPixel(25, 25));
        // 遮罩盖住框外的整张图：框正下方变暗，框内保持原色
        Bitmap drawn = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(drawn));
        assertEquals(0xFFFF0000, drawn.getPixel(70, 70));
        assertTrue(Color.red(drawn.getPixel(70, 160)) < 0x80);

        // 框内按住拖动：整体平移，贴住图片边缘不缩小
        Ui.drag(v, 70, 70, 1070, 1070);
        Bitmap blue = v.cropSelected();
        assertEquals(50, blue.getWidth());
        assertEquals(0xFF0000FF, blue.getPixel(49, 49));

        // 抓右下角越过左上边再接着拖：边界重新排好，所抓的角跟着换到左上，对边不动
        Ui.drag(v, 400, 200, 250, 50, 200, 0);
        assertTrue(v.hasSelection());
        Bitmap flipped = v.cropSelected();
        assertEquals(50, flipped.getWidth());
        assertEquals(50, flipped.getHeight());
    }

    @Test
    public void resizeEdgesKeepFarEdgeRespectMinimumAndSkipTitleStrip() {
        ResizeHostLayout host = new ResizeHostLayout(ctx);
        LinearLayout content = new LinearLayout(ctx);
        content.setOrientation(LinearLayout.VERTICAL);
        content.addView(new View(ctx), new LinearLayout.LayoutParams(-1, 40));
        host.addView(content);
        size(host, 300, 400);
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(300, 400,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, 0, 0);
        lp.x = 100;
        lp.y = 200;
        final int[] changes = {0};
        host.attach(Ui.wm(), lp, 1000, 2000, 200, 250, new Runnable() {
            @Override
            public void run() {
                changes[0]++;
            }
        });

        // 标题栏（40 + 2dp）上的左边缘不缩放
        Ui.drag(host, 3, 30, -50, 30);
        assertEquals(100, lp.x);
        assertEquals(300, lp.width);
        assertEquals(0, changes[0]);

        Ui.drag(host, 3, 200, -47, 200);
        assertEquals(50, lp.x);
        assertEquals(350, lp.width);
        Ui.drag(host, 3, 200, 503, 200);
        assertEquals(200, lp.width);
        assertEquals(400, lp.x + lp.width);
        assertTrue(changes[0] > 0);

        host.setTopReserved(0);
        Ui.drag(host, 150, 3, 150, 3 - 30);
        assertEquals(400, lp.height);
        host.setResizeFromTop(true);
        Ui.drag(host, 150, 3, 150, 3 - 30);
        assertEquals(430, lp.height);
        assertEquals(600, lp.y + lp.height);
        Ui.drag(host, 150, 3, 150, 1003);
        assertEquals(250, lp.height);
    }
}
