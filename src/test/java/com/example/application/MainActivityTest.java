/*
 * Tests MainActivity's main screens: the start state and tab switching, theme colours, importing
 * banks in several formats, cookie login, and granting Shizuku. Before each test, StandIn is
 * started, the shared BANK is emptied, Shizuku is revoked and a set-up activity is built. card
 * reads a status card's value by walking up from the label to the first ancestor whose tag is a
 * TextView. tab taps one item on the NavBar.
 */
package com.example.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;

import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

/** 主界面的各项工作：J1 启动与切页、J2 主题、J3 导入、J5 登录、J7 授权 Shizuku。 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Context ctx = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() throws Exception {
        StandIn.start();
        MainActivity.BANK.clear();
        StandIn.revokeShizuku();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
    }

    private View decor() {
        return controller.get().getWindow().getDecorView();
    }

    /** 状态卡标签对应的数值行。 */
    static String card(View root, String label) {
        View v = Ui.text(root, label);
        while (!(v.getTag() instanceof TextView)) v = (View) v.getParent();
        return ((TextView) v.getTag()).getText().toString();
    }

    private void tab(String name) {
        Ui.tap(Ui.find(decor(), M3Kit.NavBar.class), name);
    }

    @Test
    public void startShowsSchemeCardsAndTabsSwitchPages() {
        View d = decor();
        // The content root's background matches the background colour that Monet resolves.
        assertEquals(Monet.resolve(ctx).background,
                ((ColorDrawable) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0).getBackground()).getColor());
        // On a fresh start, Shizuku is running but not granted, nobody is logged in, the bank is
        // empty and overlay drawing is not allowed.
        assertEquals("Shizuku 已运行但未授权本应用", card(d, "Shizuku"));
        assertEquals("未登录", card(d, "搜题酱"));
        assertEquals("0 题", card(d, "题库"));
        assertEquals("未授权", card(d, "悬浮窗"));
        assertTrue(Ui.text(d, "打开悬浮窗").isShown());
        // Views of other pages already exist but are not shown, so pages switch by visibility.
        assertFalse(Ui.text(d, "导入题库").isShown());

        tab("题库");
        assertTrue(Ui.text(d, "导入题库").isShown());
        assertFalse(Ui.text(d, "打开悬浮窗").isShown());
        tab("设置");
        assertTrue(Ui.text(d, "登录").isShown());
        assertFalse(Ui.text(d, "导入题库").isShown());
        tab("主页");

        // 没有悬浮窗权限：去系统设置授权，不开窗
        Ui.tap(d, "打开悬浮窗");
        // Without overlay permission, the open button starts the system overlay-permission screen
        // and adds no window.
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(controller.get()).getNextStartedActivity().getAction());
        assertEquals(null, Ui.find(ResizeHostLayout.class));
    }

    /** 设置页第一个色块（primary）。 */
    private int primarySwatch() {
        // The label depends on the dynamic-colour preference, on by default: 官方算法 · 浅色 when on,
        // 品牌蓝 · 浅色 when off.
        View label = Ui.text(decor(), controller.get().getSharedPreferences(Monet.PREFS, 0).getBoolean(Monet.KEY_ON, true)
                ? "官方算法 · 浅色" : "品牌蓝 · 浅色");
        // The swatch is the label's sibling at index 1, and its fill colour is read.
        View swatch = ((ViewGroup) label.getParent()).getChildAt(1);
        return ((GradientDrawable) swatch.getBackground()).getColor().getDefaultColor();
    }

    @Test
    public void themeChipNewColoursAndBackToWallpaper() {
        int wallpaper = primarySwatch();
        tab("设置");
        // 换一组颜色 stores a new seed, so primary changes and matches what Monet now resolves.
        Ui.tap(decor(), "换一组颜色");
        int reseeded = primarySwatch();
        assertNotEquals(wallpaper, reseeded);
        assertEquals(Monet.resolve(ctx).primary, reseeded);

        // Turning dynamic colour off shows the static brand scheme and unselects the chip.
        Ui.tap(decor(), "动态取色");
        assertTrue(Ui.text(decor(), "品牌蓝 · 浅色") != null);
        assertEquals(M3.staticScheme(false).primary, primarySwatch());
        assertFalse(Md3.isChipSelected(Ui.text(decor(), "动态取色")));

        // Turning it back on restores the reseeded colour, so the stored seed survives the switch.
        Ui.tap(decor(), "动态取色");
        assertEquals(reseeded, primarySwatch());
        // 恢复壁纸取色 drops the seed, and the wallpaper colour comes back.
        Ui.tap(decor(), "恢复壁纸取色");
        assertEquals(wallpaper, primarySwatch());
    }

    @Test
    public void importCsvXlsxAndXlsGrowTheBank() throws Exception {
        MainActivity a = controller.get();
        tab("题库");
        Ui.importFile(a, "bank.csv", ("题目,A,B,C,D,答案\n1+1=?,1,2,3,4,B\n首都是？,北京,上海,广州,深圳,A\n")
                .getBytes(StandardCharsets.UTF_8));
        // The status reads the file name, the count just imported and the bank total, so imports
        // add up.
        assertEquals("《bank.csv》导入 2 题，题库共 2 题", Ui.bankInfo(a));

        // A minimal XLSX: the shared strings hold 题干, 答案 and the stem, which sheet1 cells refer to
        // by index. B2 is a plain number cell, and it becomes the answer text 300000.
        Ui.importFile(a, "bank.xlsx", Ui.zip(
                "xl/sharedStrings.xml", "<sst><si><t>题干</t></si><si><t>答案</t></si><si><t>光速约为多少</t></si></sst>",
                "xl/worksheets/sheet1.xml", "<worksheet><sheetData>"
                        + "<row r=\"1\"><c r=\"A1\" t=\"s\"><v>0</v></c><c r=\"B1\" t=\"s\"><v>1</v></c></row>"
                        + "<row r=\"2\"><c r=\"A2\" t=\"s\"><v>2</v></c><c r=\"B2\"><v>300000</v></c></row>"
                        + "</sheetData></worksheet>"));
        assertEquals("《bank.xlsx》导入 1 题，题库共 3 题", Ui.bankInfo(a));

        File xls = new File(a.getCacheDir(), "made.xls");
        // A real XLS is written with jxl into the cache directory and its bytes are imported; its
        // header uses the 选项A to 选项D names.
        WritableWorkbook wb = Workbook.createWorkbook(xls);
        WritableSheet sheet = wb.createSheet("题库", 0);
        String[][] rows = {{"题目", "选项A", "选项B", "选项C", "选项D", "答案"}, {"水的化学式", "H2O", "CO2", "O2", "NaCl", "A"}};
        for (int r = 0; r < rows.length; r++) for (int c = 0; c < 6; c++) sheet.addCell(new Label(c, r, rows[r][c]));
        wb.write();
        wb.close();
        Ui.importFile(a, "old.xls", java.nio.file.Files.readAllBytes(xls.toPath()));
        assertEquals("《old.xls》导入 1 题，题库共 4 题", Ui.bankInfo(a));
        // The bank keeps import order, so index 3 holds the XLS question and index 2 the XLSX one.
        Question water = MainActivity.BANK.get(3);
        assertEquals("水的化学式|H2O|NaCl|A", water.stem + "|" + water.optionA + "|" + water.optionD + "|" + water.answer);
        assertEquals("300000", MainActivity.BANK.get(2).answer);
        assertEquals("4 题", card(decor(), "题库"));

        // An unsupported extension shows a failure naming the file and leaves the bank at 4.
        Ui.importFile(a, "notes.pdf", new byte[]{1, 2, 3});
        assertEquals("导入失败：暂不支持：notes.pdf（可尝试另存为 TXT、CSV 或 DOCX）", Ui.bankInfo(a));
        assertEquals(4, MainActivity.BANK.size());
    }

    @Test
    public void loginChecksCookieShowsNameAndLogsOut() throws Exception {
        tab("设置");
        EditText field = Ui.find(decor(), EditText.class);
        // A blank cookie is rejected at once, with no polling.
        field.setText("   ");
        Ui.tap(decor(), "登录");
        assertEquals("请粘贴 Cookie", loginInfo());

        // The token is taken from the DXUSS part of a pasted cookie header.
        field.setText("a=1; DXUSS=" + StandIn.TOKEN + "; Path=/");
        Ui.tap(decor(), "登录");
        // Login is checked asynchronously, so the test polls the status line.
        Ui.waitFor(() -> loginInfo().startsWith("已登录"));
        String name = DxstClient.userName(ctx);
        assertFalse(name.isEmpty());
        assertEquals("已登录：" + name, loginInfo());
        // The name appears on the home card and the token is stored.
        assertEquals(name, card(decor(), "搜题酱"));
        assertEquals(StandIn.TOKEN, DxstClient.token(ctx));

        // Logout resets the card synchronously.
        Ui.tap(decor(), "退出登录");
        assertEquals("未登录", card(decor(), "搜题酱"));

        // A wrong token gets through parsing but fails verification, leaving the user logged out.
        field.setText("DXUSS=nope");
        Ui.tap(decor(), "登录");
        Ui.waitFor(() -> !loginInfo().startsWith("正在"));
        assertEquals("登录已失效，请重新登录", loginInfo());
        assertEquals("未登录", card(decor(), "搜题酱"));
        assertFalse(DxstClient.isLoggedIn(ctx));
    }

    private String loginInfo() {
        // Finds the login status line by any of its known prefixes.
        return Ui.startingWith(decor(), "已登录", "登录已失效", "请粘贴", "正在校验", "已退出").getText().toString();
    }

    @Test
    public void grantShizukuMakesItAvailable() {
        Ui.tap(decor(), "授权 Shizuku");
        // Granting updates both the Shizuku card and ShizukuShot.hasPermission.
        assertEquals("Shizuku 可用（录屏中也能截屏）", card(decor(), "Shizuku"));
        assertTrue(ShizukuShot.hasPermission());
    }
}
