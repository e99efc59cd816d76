/*
 * Drives the floating window opened from MainActivity through bank search, service questions,
 * screen capture with crop, resizing and closing, the floating soft keyboard, the hide-layers and
 * floating-keyboard settings, and words learned from an imported bank. Before each test, StandIn
 * is started, the shared BANK is emptied, Shizuku is revoked and overlay drawing is allowed. A
 * fresh activity is then built on a 400dp by 800dp screen. open taps the main-screen button and
 * caches the ResizeHostLayout window and its EditText. answer reads the TextView inside that
 * window's ScrollView, and keyboard finds the keyboard window by its 空格 key.
 */
package com.example.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;

/** 悬浮窗里的工作：J4 搜题库、J6 文字提问、J7+J8 截屏框选提问、J9 缩放与关闭、J10 悬浮键盘、J11 学词。 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h800dp")
public class FloatWindowTest {

    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * host and field are set only by open, so a test calls open before it uses them.
     */
    private MainActivity a;
    private ResizeHostLayout host;
    private EditText field;

    @Before
    public void setUp() throws Exception {
        StandIn.start();
        MainActivity.BANK.clear();
        // Shizuku starts revoked, so the capture test meets the unauthorised path first.
        StandIn.revokeShizuku();
        // Overlay permission is granted so that the open button shows the window instead of
        // sending the user to system settings.
        ShadowSettings.setCanDrawOverlays(true);
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private View decor() {
        return a.getWindow().getDecorView();
    }

    private void open() {
        Ui.tap(decor(), "打开悬浮窗");
        host = Ui.find(ResizeHostLayout.class);
        field = Ui.find(host, EditText.class);
    }

    private String answer() {
        return Ui.find(Ui.find(host, ScrollView.class), TextView.class).getText().toString();
    }

    private WindowManager.LayoutParams lp() {
        // The cast holds because the host is a window added through WindowManager.
        return (WindowManager.LayoutParams) host.getLayoutParams();
    }

    /** 点输入框调出键盘，返回键盘窗口。 */
    private View keyboard(EditText et) {
        // A drag of zero length at (5,5) acts as a tap on the field and brings up the floating
        // keyboard.
        Ui.drag(et, 5, 5, 5, 5);
        // The keyboard is the window whose root view holds the 空格 key; the method returns null
        // when no such window is shown.
        for (View w : Ui.windows()) if (Ui.text(w, "空格") != null && Ui.text(w, "空格").getRootView() == w) return w;
        return null;
    }

    /**
     * Two questions, both answered A; only the first contains both 定律 and 惯性.
     */
    private static final String BANK_CSV = "题目,A,B,C,D,答案\n牛顿第一定律又叫,惯性定律,万有引力,能量守恒,相对论,A\n"
            + "光合作用需要,光,声,电,磁,A\n";

    @Test
    public void searchImportedBankByKeywords() throws Exception {
        Ui.importFile(a, "bank.csv", BANK_CSV.getBytes(StandardCharsets.UTF_8));
        open();
        // Both space-separated keywords must match, so only the Newton question is listed.
        field.setText("定律 惯性");
        a.kbOnEnter(field);
        // One match is shown as the count line, a blank line, the numbered stem, one line per
        // option and the answer line.
        assertEquals("共 1 题匹配\n\n1. 牛顿第一定律又叫\nA. 惯性定律\nB. 万有引力\nC. 能量守恒\nD. 相对论\n答案：A", answer());
        // Empty input lists the whole bank.
        field.setText("");
        a.kbOnEnter(field);
        assertTrue(answer().startsWith("共 2 题匹配"));
        field.setText("量子");
        a.kbOnEnter(field);
        assertEquals("没有匹配的题目", answer());
    }

    @Test
    public void askFillsAnswerFromService() throws Exception {
        DxstClient.saveToken(ctx, StandIn.TOKEN, "", 0);
        open();
        // Tapping 搜题酱 makes enter send the text to the service instead of searching the bank.
        Ui.tap(host, "搜题酱");
        field.setText("3*4=?");
        a.kbOnEnter(field);
        // The answer arrives asynchronously, so the test polls until the product 12 appears.
        Ui.waitFor(() -> answer().contains("= 12"));
        assertTrue(answer().startsWith("解答\n题目：3*4=?"));
    }

    @Test
    public void captureCropAndAskWithImage() throws Exception {
        DxstClient.saveToken(ctx, StandIn.TOKEN, "", 0);
        // A 360 by 640 screen image is prepared before any capture.
        ShizukuShotTest.writeScreen(360, 640);
        open();
        Ui.tap(host, "截屏");
        // Capture runs in the background; the test waits until the in-progress text is replaced.
        Ui.waitFor(() -> !answer().startsWith("正在"));
        // With Shizuku revoked, the capture ends in a 未授权 Shizuku message and shows no crop
        // overlay.
        assertTrue(answer().startsWith("未授权 Shizuku"));

        // Granting Shizuku on the main screen lets the next capture open the crop overlay.
        Ui.tap(decor(), "授权 Shizuku");
        Ui.tap(host, "截屏");
        Ui.waitFor(() -> Ui.find(CropSelectOverlayView.class) != null);
        CropSelectOverlayView crop = Ui.find(CropSelectOverlayView.class);
        // The confirm button is the second child of the overlay's parent.
        View fab = ((ViewGroup) crop.getParent()).getChildAt(1);
        // With nothing selected, confirming shows a toast and leaves the overlay open.
        fab.performClick();
        assertEquals("请先框选题目区域", ShadowToast.getTextOfLatestToast());
        assertNotNull(Ui.find(CropSelectOverlayView.class));

        // This selection spans 200 by 200 view units, and the answer below reports a 180×180
        // image.
        Ui.drag(crop, 50, 100, 250, 300);
        fab.performClick();
        // A valid selection removes the overlay at once, before the answer arrives.
        assertNull(Ui.find(CropSelectOverlayView.class));
        Ui.waitFor(() -> answer().startsWith("【题目】"));
        assertTrue(answer(), answer().startsWith("【题目】图中题目（180×180 像素）\n【答案】识图结果"));
    }

    @Test
    public void resizeByEdgeAndGripThenCloseAndOpenOnce() {
        open();
        // Opening a second time still leaves exactly one host window, as the count below shows.
        open();
        int hosts = 0;
        for (View w : Ui.windows()) if (w instanceof ResizeHostLayout) hosts++;
        assertEquals(1, hosts);
        // The window opens 300 wide.
        assertEquals(300, host.getWidth());
        int h = host.getHeight();
        // Dragging the right edge 40 to the right widens the window to 340.
        Ui.drag(host, 298, h / 2, 338, h / 2);
        assertEquals(340, lp().width);
        // A drag far past the screen is clamped so the window ends at the 400-wide screen edge,
        // making the width 400 − x.
        Ui.drag(host, host.getWidth() - 2, h / 2, 900, h / 2);
        assertEquals(400 - lp().x, lp().width);
        // The bottom-right grip moves both sides: 100 left and 30 down gives a width of 300 − x
        // and a height of h + 30.
        Ui.drag(host, host.getWidth() - 2, h - 2, host.getWidth() - 102, h + 28);
        assertEquals(300 - lp().x, lp().width);
        assertEquals(h + 30, lp().height);

        // The window's ImageView acts as its close button; once the main looper is idle, no host
        // remains.
        Ui.find(host, ImageView.class).performClick();
        Ui.idle();
        assertNull(Ui.find(ResizeHostLayout.class));
    }

    @Test
    public void floatingKeyboardTypesPinyinCapsDigitsAndEnter() throws Exception {
        // Loads the dictionary before the keyboard needs candidates.
        PinyinDict.obtain(ctx);
        open();
        View kb = keyboard(field);
        // z then g is an abbreviation whose candidates include 中国, and tapping the candidate
        // commits it.
        Ui.tap(kb, "z");
        Ui.tap(kb, "g");
        Ui.tap(kb, "中国");
        assertEquals("中国", field.getText().toString());
        // Two shift taps lock capitals, shown by the ⇪ key, so a and b both come out upper case.
        Ui.tap(kb, "⇧");
        Ui.tap(kb, "⇧");
        assertNotNull(Ui.text(kb, "⇪"));
        Ui.tap(kb, "a");
        Ui.tap(kb, "b");
        // 123 switches to the digit layout.
        Ui.tap(kb, "123");
        Ui.tap(kb, "1");
        Ui.tap(kb, "2");
        // 英文：不按 shift 是小写，单次 shift 只大写一个字母
        Ui.tap(kb, "字母");
        // Tapping ⇪ releases the capitals lock, and 中 leaves pinyin input so letters are typed
        // directly.
        Ui.tap(kb, "⇪");
        Ui.tap(kb, "中");
        Ui.tap(kb, "h");
        Ui.tap(kb, "i");
        Ui.tap(kb, "⇧");
        Ui.tap(kb, "o");
        Ui.tap(kb, "k");
        // Running total of all input so far: 中国, the locked capitals AB, the digits 12, and the
        // English letters hiOk.
        assertEquals("中国AB12hiOk", field.getText().toString());
        // ⌫ removes the last character.
        Ui.tap(kb, "⌫");
        assertEquals("中国AB12hiO", field.getText().toString());
        // Enter runs the bank search, and the bank is empty in this test.
        Ui.tap(kb, "↵");
        assertEquals("题库为空，请先在主界面导入题库", answer());

        // 九键的选择留给下一个键盘
        Ui.tap(kb, "26键");
        assertNotNull(Ui.text(kb, "九键"));
        // A second activity opens a second floating window, so the host that is not the cached one
        // is the new one.
        MainActivity b = Robolectric.buildActivity(MainActivity.class).setup().get();
        Ui.tap(b.getWindow().getDecorView(), "打开悬浮窗");
        ResizeHostLayout second = null;
        for (View w : Ui.windows()) if (w instanceof ResizeHostLayout && w != host) second = (ResizeHostLayout) w;
        View kb2 = keyboard(Ui.find(second, EditText.class));
        assertNotNull(Ui.text(kb2, "九键"));
        // The new keyboard has no q key, so it opened in the nine-key layout.
        assertNull(Ui.text(kb2, "q"));
    }

    @Test
    public void pendingPinyinStaysWithItsField() {
        PinyinDict.obtain(ctx);
        // A standalone SoftKeyboard is attached to two fields placed in the activity's content.
        SoftKeyboard sk = new SoftKeyboard(a);
        LinearLayout box = new LinearLayout(a);
        EditText one = new EditText(a);
        EditText two = new EditText(a);
        box.addView(one, new LinearLayout.LayoutParams(200, 100));
        box.addView(two, new LinearLayout.LayoutParams(200, 100));
        a.setContentView(box);
        sk.attach(one);
        sk.attach(two);
        View kb = keyboard(one);
        Ui.tap(kb, "z");
        Ui.tap(kb, "g");
        // After z and g typed for field one, 中国 is offered as a candidate.
        assertNotNull(Ui.text(kb, "中国"));
        // Moving to field two drops field one's pending pinyin, so the candidate disappears.
        keyboard(two);
        assertNull(Ui.text(kb, "中国"));
        // Space then types a plain space into field two instead of committing a candidate.
        Ui.tap(kb, "空格");
        assertEquals(" ", two.getText().toString());
    }

    /** 在设置页拨动一个开关，再回到主页。 */
    private void toggle(String name) {
        Ui.tap(Ui.find(decor(), M3Kit.NavBar.class), "设置");
        // The switch is the second child of the row that holds the label.
        ViewGroup row = (ViewGroup) Ui.text(decor(), name).getParent();
        ((Switch) row.getChildAt(1)).performClick();
        Ui.tap(Ui.find(decor(), M3Kit.NavBar.class), "主页");
    }

    private static int secure(View w) {
        // Non-zero only when the window carries FLAG_SECURE.
        return ((WindowManager.LayoutParams) w.getLayoutParams()).flags & WindowManager.LayoutParams.FLAG_SECURE;
    }

    @Test
    public void hideLayersMarksWindowAndKeyboardUntilSwitchedOff() {
        // With hide layers on, both the host and its keyboard window are marked secure.
        toggle("隐藏图层");
        open();
        assertTrue(secure(host) != 0);
        assertTrue(secure(keyboard(field)) != 0);
        // The window is closed before toggling, so the next open builds new windows under the new
        // setting.
        Ui.find(host, ImageView.class).performClick();
        Ui.idle();

        // Turned off again, neither window is secure and the keyboard is not marked as sensitive
        // content.
        toggle("隐藏图层");
        open();
        assertEquals(0, secure(host));
        View kb = keyboard(field);
        assertEquals(0, secure(kb));
        assertTrue(kb.getContentSensitivity() != View.CONTENT_SENSITIVITY_SENSITIVE);
    }

    @Test
    public void systemKeyboardServesFieldWhenFloatingKeyboardOff() throws Exception {
        Ui.importFile(a, "bank.csv", BANK_CSV.getBytes(StandardCharsets.UTF_8));
        // With the floating keyboard off, the host is focusable and may use the input method.
        // FLAG_NOT_TOUCH_MODAL is still set, so touches outside it go to the windows behind.
        toggle("悬浮键盘");
        open();
        assertEquals(0, lp().flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        assertTrue((lp().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL) != 0);
        assertTrue(WindowManager.LayoutParams.mayUseInputMethod(lp().flags));
        field.setText("光合");
        // The system keyboard's search action runs the same bank search as enter.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertTrue(answer(), answer().startsWith("共 1 题匹配\n\n1. 光合作用需要"));
    }

    @Test
    public void importedBankTeachesNewWordToKeyboard() throws Exception {
        final PinyinDict d = PinyinDict.obtain(ctx);
        // 猫箱 is not in the dictionary before the import.
        assertFalse(d.lookup("maoxiang", 18).contains("猫箱"));
        Ui.importFile(a, "cat.csv", ("题目,A,B,C,D,答案\n猫箱实验由谁提出,薛定谔,牛顿,爱因斯坦,玻尔,A\n"
                + "猫箱里的猫,活,死,既死又活,不确定,C\n").getBytes(StandardCharsets.UTF_8));
        // The import teaches words asynchronously, so the test polls the dictionary.
        Ui.waitFor(() -> d.lookup("maoxiang", 18).contains("猫箱"));
        open();
        View kb = keyboard(field);
        // m then x is the abbreviation of the newly learned 猫箱.
        Ui.tap(kb, "m");
        Ui.tap(kb, "x");
        Ui.tap(kb, "猫箱");
        assertEquals("猫箱", field.getText().toString());
    }
}
