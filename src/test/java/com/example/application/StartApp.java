/*
 * Launches the app under Robolectric for a person to look at. It starts the local answering
 * server, builds MainActivity on a 360×760 dp xhdpi screen, renders the main screen to a PNG and
 * prints each status card. It then opens the floating window, taps its text field to raise the
 * keyboard, and renders all three windows at their screen positions into a second PNG.
 */
package com.example.application;

import static org.robolectric.Shadows.shadowOf;

import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSettings;

/**
 * 启动应用（README：mvn -B test -Dtest=StartApp）：起答题服务替身并让应用指向它，建出 MainActivity，
 * 打开悬浮窗并点输入框调出键盘，把两屏写成 target/start-main.png、target/start-float.png，打印状态卡。
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        StandIn.start();
        System.out.println("答题服务替身：" + System.getProperty("dxst.host") + "（登录用 Cookie：DXUSS=" + StandIn.TOKEN + "）");
        // Makes Settings.canDrawOverlays report true, so the app sees overlay permission as
        // granted when the button is pressed.
        ShadowSettings.setCanDrawOverlays(true);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        Ui.idle();
        View decor = a.getWindow().getDecorView();
        DisplayMetrics dm = a.getResources().getDisplayMetrics();
        Ui.snapshot(dm.widthPixels, dm.heightPixels, "target/start-main.png", new View[]{decor}, new int[][]{{0, 0}});
        printCards(decor);

        Ui.tap(decor, "打开悬浮窗");
        ResizeHostLayout host = Ui.find(ResizeHostLayout.class);
        EditText field = Ui.find(host, EditText.class);
        // With four values Ui.drag sends down, move and up all at (10,10) in the field's own
        // coordinates, which amounts to a tap.
        Ui.drag(field, 10, 10, 10, 10);
        View keyboard = null;
        // Any added window that is neither the floating host nor the activity's decor is taken as
        // the keyboard; if there are several, the last one listed wins.
        for (View w : Ui.windows()) if (w != host && w != decor) keyboard = w;
        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) host.getLayoutParams();
        // The main screen is drawn at the origin, the floating window at its layout x and y, and
        // the keyboard flush with the bottom: 760 dp at xhdpi is 1520 px, so a 500 px keyboard
        // starts at y = 1020.
        Ui.snapshot(dm.widthPixels, dm.heightPixels, "target/start-float.png", new View[]{decor, host, keyboard},
                new int[][]{{0, 0}, {lp.x, lp.y}, {0, dm.heightPixels - keyboard.getHeight()}});
        System.out.println("已写出 target/start-main.png 与 target/start-float.png");
    }

    /** 状态卡：标题行的文字与 tag 中的数值行。 */
    private static void printCards(View v) {
        // A card is a LinearLayout tagged with the TextView that holds its value; child 0 is the
        // header row and its child 1 the title. Recursion stops at a card, so views inside one are
        // not searched.
        if (v instanceof LinearLayout && v.getTag() instanceof TextView) {
            ViewGroup head = (ViewGroup) ((LinearLayout) v).getChildAt(0);
            System.out.println(((TextView) head.getChildAt(1)).getText() + "：" + ((TextView) v.getTag()).getText());
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) printCards(((ViewGroup) v).getChildAt(i));
        }
    }
}
