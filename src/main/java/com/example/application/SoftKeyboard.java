/*
 * A floating on-screen keyboard that replaces the system input method for the EditText fields
 * passed to attach(). Touch or focus on a bound field calls show(), which adds one lazily built
 * panel as an overlay window. Key taps go through onKey(), which either edits the target field
 * directly or grows the pinyin buffer `code` or the nine-key digit buffer `t9code`. refreshCode()
 * turns the active buffer into candidates through PinyinDict, and rebuildCands() draws them. All
 * of this state is shared and touched from view callbacks, while learnAsync() alone runs on its
 * own thread.
 */
package com.example.application;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

/** 全局悬浮软键盘（悬浮窗 + 26 键字母 / 九宫 + 中文拼音候选）。 */
public final class SoftKeyboard {

    /** 键盘所需的宿主环境。 */
    public interface Host {
        /**
         * Source of the context used for views, preferences and the input method service, read
         * once in the constructor.
         */
        Context kbContext();

        /**
         * Window manager that receives the panel in show() and loses it in dismiss().
         */
        WindowManager kbWindowManager();

        /**
         * Converts every size the keyboard uses; its result goes straight into layout params,
         * paddings and spans.
         */
        int kbDp(int v);

        /**
         * Gate checked by attach(), show() and learnAsync(); when false, none of them does
         * anything.
         */
        boolean kbSoftEnabled();

        /**
         * When true, show() passes the freshly added panel to SkipHide.attach.
         */
        boolean kbHideLayers();

        /** 对悬浮窗参数应用隐藏效果。 */
        void kbApplyHideEffect(WindowManager.LayoutParams lp);

        /** 回车键的处理。 */
        void kbOnEnter(EditText current);
    }

    /**
     * Preferences file and key that hold the QWERTY versus nine-key choice, read in the
     * constructor and written on ACT_LAYOUT.
     */
    private static final String PREF = "app_settings";
    private static final String KEY_T9 = "soft_kb_t9";

    // 九宫数字键上的字母组（0/1 不带字母）
    private static final String[] T9_LETTERS =
            {"", "", "abc", "def", "ghi", "jkl", "mno", "pqrs", "tuv", "wxyz"};

    // —— 键帽 ——
    private static final String[] ROW1 = {"q", "w", "e", "r", "t", "y", "u", "i", "o", "p"};
    /**
     * Key rows for the 26-key letter page; ROW3 gets shift and backspace keys added around it by
     * addRow().
     */
    private static final String[] ROW2 = {"a", "s", "d", "f", "g", "h", "j", "k", "l"};
    private static final String[] ROW3 = {"z", "x", "c", "v", "b", "n", "m"};
    /**
     * Number and symbol page rows, shown when numPage is true; only ROW_SYM2 gets a trailing
     * backspace.
     */
    private static final String[] ROW_NUM = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "0"};
    private static final String[] ROW_SYM1 = {"-", "/", ";", "(", ")", "!", "?", ":", "'", "."};
    private static final String[] ROW_SYM2 = {"@", "#", "$", "%", "&", "*", "+", "=", ",", "_"};

    /**
     * Maximum number of candidates requested from either dictionary lookup.
     */
    private static final int CAND_LIMIT = 18;

    // —— 操作码（交给 onKey 分发）——
    private static final int ACT_CHAR = 0;
    /**
     * Action codes carried by every key's click listener into onKey(); nine-key digit keys pass
     * ACT_CHAR.
     */
    private static final int ACT_PUNCT = 1;
    private static final int ACT_COMMIT = 2;
    private static final int ACT_SHIFT = 3;
    private static final int ACT_BACK = 4;
    private static final int ACT_SPACE = 5;
    private static final int ACT_ENTER = 6;
    private static final int ACT_MODE = 7;
    private static final int ACT_PAGE = 8;
    private static final int ACT_LEFT = 9;
    private static final int ACT_RIGHT = 10;
    private static final int ACT_CLEAR = 11;
    private static final int ACT_DISMISS = 12;
    private static final int ACT_LAYOUT = 13; // QWERTY ↔ 九宫

    /**
     * A second shift tap sooner than this after the first turns one-shot shift into caps lock.
     */
    private static final long SHIFT_LOCK_WINDOW_MS = 450L;

    private final Host host;
    private final Context ctx;
    private final WindowManager wm;

    /**
     * Created once by buildPanel() and reused; panelAdded tracks whether it is currently in the
     * window manager, so show() and dismiss() never add or remove it twice.
     */
    private View panel;
    private boolean panelAdded;
    /**
     * The field that receives every insert, delete and cursor move; null means keys that edit text
     * do nothing.
     */
    private EditText target;

    /**
     * Letters typed in Chinese mode while in QWERTY layout, still waiting to be turned into a
     * candidate or written out raw.
     */
    private final StringBuilder code = new StringBuilder();   // 全拼模式
    /**
     * Only used when t9 and cnMode are both true; the dictionary resolves these digits into
     * candidates.
     */
    private final StringBuilder t9code = new StringBuilder(); // 九宫模式（仅数字 2-9）
    /**
     * Current candidates, refilled by refreshCode(); index 0 is what space commits.
     */
    private final ArrayList<String> cands = new ArrayList<>();

    private TextView codeView;      // 编码行
    private LinearLayout candRow;   // 候选行
    private LinearLayout rowsBox;   // 键帽区
    private TextView shiftKey, modeKey, pageKey, layoutKey;

    /**
     * Only ACT_SHIFT moves this to 1 or 2; onChar() drops a value of 1 back to 0 after one letter.
     */
    private int shift = 0;          // 0=小写(默认), 1=下一个字母大写, 2=大写锁定
    private boolean cnMode = true;  // 默认中文（拼音）
    private boolean numPage = false;// 26 键字母页/数字符号页
    private boolean t9;             // QWERTY vs 九宫
    /**
     * Time of the previous shift tap, compared with SHIFT_LOCK_WINDOW_MS.
     */
    private long lastShiftTap = 0L;

    public SoftKeyboard(Host host) {
        this.host = host;
        this.ctx = host.kbContext();
        this.wm = host.kbWindowManager();
        // The saved layout choice is read before any panel exists, so the first buildRows()
        // already uses it.
        this.t9 = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)
                .getBoolean(KEY_T9, false);
    }

    /** 绑定一个可输入的输入框。 */
    public void attach(final EditText et) {
        // Nothing is bound when the host has the soft keyboard turned off, so the field keeps the
        // system keyboard.
        if (et == null || !host.kbSoftEnabled()) return;
        // Dictionary loading starts here, ahead of the first key press; refreshCode() copes with
        // it not being ready yet.
        PinyinDict.warmUp(ctx);
        blockSystemIme(et);
        // Focus gained by any means, including moving between fields, brings the panel up for this
        // field.
        et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) show(et);
            }
        });
        et.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent ev) {
                // Only the press starts this. show() is posted so it runs after the touch has been
                // handled, and returning false leaves the field's own touch handling, such as
                // placing the caret, untouched. Pending code of another field is dropped here, since
                // show() sees this field as the target already.
                if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                    if (target != et) {
                        code.setLength(0);
                        t9code.setLength(0);
                        cands.clear();
                    }
                    target = et;
                    et.post(new Runnable() {
                        @Override
                        public void run() {
                            show(et);
                        }
                    });
                }
                return false;
            }
        });
        // When the bound field leaves its window while it is still the target, the panel is
        // removed so keys cannot write into a detached view.
        et.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                if (target == et) {
                    target = null;
                    dismiss();
                }
            }
        });
    }

    /** 取消绑定/恢复系统键盘。 */
    public void release(EditText et) {
        // Takes down the panel and, when a field is given, lets focus bring up the system keyboard
        // for it again.
        dismiss();
        if (et == null) return;
        try {
            et.setShowSoftInputOnFocus(true);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Stops the system keyboard from opening on focus and hides it if it is already showing. Each
     * step catches any Throwable, so a failure here never prevents the floating panel from
     * showing.
     */
    private void blockSystemIme(EditText et) {
        try {
            et.setShowSoftInputOnFocus(false);
        } catch (Throwable ignored) {
        }
        try {
            InputMethodManager imm = (InputMethodManager) ctx.getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            // Hiding needs a window token, which only exists once the field is attached to a
            // window.
            if (imm != null && et.getWindowToken() != null)
                imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Switching to a different field throws away any half-typed code and candidates, so they are
     * never committed into the wrong field.
     */
    public void show(EditText et) {
        if (!host.kbSoftEnabled() || et == null) return;
        if (target != et) {
            code.setLength(0);
            t9code.setLength(0);
            cands.clear();
        }
        target = et;
        blockSystemIme(et);
        // The panel is built on first use. If it is already on screen, only the code line and
        // candidates are refreshed.
        if (panel == null) buildPanel();
        if (panelAdded) {
            refreshCode();
            return;
        }
        // API 26 and later require the application overlay type for such a window; earlier
        // versions use TYPE_PHONE.
        int type = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_PHONE;
        // FLAG_NOT_FOCUSABLE keeps input focus in the app's field, so its caret and selection
        // remain valid. FLAG_NOT_TOUCH_MODAL lets touches outside the panel reach the windows
        // behind it.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT, type,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                PixelFormat.TRANSLUCENT);
        lp.gravity = Gravity.BOTTOM;
        lp.windowAnimations = 0;
        // The host may change these params before the window is added.
        host.kbApplyHideEffect(lp);
        try {
            wm.addView(panel, lp);
            panelAdded = true;
        } catch (Throwable e) {
            // If addView fails, the panel is dropped so the next show() builds a new one rather
            // than reusing a view in an unknown state.
            panel = null;
            return;
        }
        if (host.kbHideLayers()) SkipHide.attach(panel);
        refreshCode();
    }

    public void dismiss() {
        if (panelAdded) {
            try {
                wm.removeView(panel);
            } catch (Throwable ignored) {
            }
            panelAdded = false;
        }
        // Buffers are cleared even when the panel was not showing, so the next show() starts with
        // no pending code.
        code.setLength(0);
        t9code.setLength(0);
        cands.clear();
        // Cancels any pending dictionary retry so it does not redraw a panel that is no longer on
        // screen.
        if (codeView != null) codeView.removeCallbacks(retryRefresh);
    }

    public boolean isShowing() {
        return panelAdded;
    }

    // ============ 学习（长消息入库，后台低优先级）============

    public void learnAsync(final String text) {
        // Texts shorter than 8 characters are ignored. The dictionary work runs on a
        // minimum-priority thread so it does not compete with the UI.
        if (!host.kbSoftEnabled() || text == null || text.length() < 8) return;
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                PinyinDict d = PinyinDict.obtain(ctx);
                if (d != null) d.learn(text);
            }
        }, "pinyin-learn");
        t.setPriority(Thread.MIN_PRIORITY);
        t.start();
    }

    // ============ 操作分发 ============

    private void onKey(int act, String s) {
        // Central dispatch for every key and candidate tap. Most branches change the pending code
        // and then redraw through refreshCode() or refreshKeys().
        switch (act) {
            case ACT_CHAR:
                onChar(s);
                break;
            // Pending code is handled first so punctuation lands after it. In Chinese mode ASCII
            // punctuation is swapped for its full-width form by wide().
            case ACT_PUNCT:
                dropCode();
                insert(cnMode ? wide(s) : s);
                break;
            // Committing a candidate clears both buffers first. For example, with code "zg" and
            // candidate "中国", only "中国" is inserted and the raw letters are discarded.
            case ACT_COMMIT:
                code.setLength(0);
                t9code.setLength(0);
                cands.clear();
                insert(s);
                refreshCode();
                break;
            case ACT_SHIFT: {
                long now = System.currentTimeMillis();
                int next;
                // From 0, one tap gives 1. A second tap within 450 ms gives 2 (lock), while a late
                // second tap leaves it at 1. Any tap from 2 returns to 0.
                if (shift == 1 && now - lastShiftTap < SHIFT_LOCK_WINDOW_MS)
                    next = 2;
                else if (shift == 2)
                    next = 0;
                else
                    next = 1;
                shift = next;
                lastShiftTap = now;
                refreshKeys();
                break;
            }
            case ACT_BACK:
                backspace();
                break;
            case ACT_SPACE:
                // Space works in three steps: commit the first candidate; if there is none but
                // code is pending, drop the code; otherwise type a space. The buffer tested
                // follows the current layout.
                if (!cands.isEmpty())
                    onKey(ACT_COMMIT, cands.get(0));
                else if (t9 ? t9code.length() > 0 : code.length() > 0)
                    dropCode();
                else
                    insert(" ");
                break;
            // Pending code is flushed before the host handles enter, so the field holds the text
            // the user saw.
            case ACT_ENTER:
                dropCode();
                if (target != null) host.kbOnEnter(target);
                break;
            // Toggling Chinese/English discards pending code, because it only has meaning in
            // Chinese mode.
            case ACT_MODE:
                cnMode = !cnMode;
                code.setLength(0);
                t9code.setLength(0);
                cands.clear();
                refreshKeys();
                refreshCode();
                break;
            // Rebuilds the key rows for the other page. In nine-key layout the page key is not
            // shown, so this is only reachable from the QWERTY bottom row.
            case ACT_PAGE:
                numPage = !numPage;
                buildRows();
                refreshKeys();
                break;
            case ACT_LEFT:
                moveCursor(false);
                break;
            case ACT_RIGHT:
                moveCursor(true);
                break;
            // Empties the whole field, not just the pending code; refreshCode() then also empties
            // the candidate list.
            case ACT_CLEAR:
                code.setLength(0);
                t9code.setLength(0);
                if (target != null) target.getText().clear();
                refreshCode();
                break;
            case ACT_DISMISS:
                dismiss();
                break;
            // Layout is persisted at once so the next SoftKeyboard starts in the same layout. Both
            // buffers are cleared because each layout uses only its own.
            case ACT_LAYOUT:
                t9 = !t9;
                ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)
                        .edit().putBoolean(KEY_T9, t9).apply();
                code.setLength(0);
                t9code.setLength(0);
                cands.clear();
                buildRows();
                refreshKeys();
                refreshCode();
                break;
        }
    }

    /**
     * Receives letters, digits and nine-key digits; only the first character of the payload is
     * looked at.
     */
    private void onChar(String s) {
        char c = s.charAt(0);
        boolean letter = (c >= 'a' && c <= 'z');
        if (t9) {
            // In nine-key layout only digits 2 to 9 in Chinese mode become code. 0, 1 and every
            // digit in English mode are inserted as they are.
            if (c >= '2' && c <= '9' && cnMode) {
                t9code.append(c);
                refreshCode();
            } else {
                insert(s);
            }
            return;
        }
        // Letters go into the pinyin buffer only in Chinese mode with shift off. Any shift state,
        // or English mode, inserts the letter directly, in upper case only while shift is on.
        if (!numPage && letter) {
            if (cnMode && shift == 0) {
                code.append(c);
                refreshCode();
            } else {
                // A shifted letter first writes out any pending raw code, so the two keep their
                // typed order.
                if (code.length() > 0) dropCode();
                insert(Character.toString(shift == 0 ? c : Character.toUpperCase(c)));
                // One-shot shift ends after one letter; caps lock (2) stays on.
                if (shift == 1) {
                    shift = 0;
                    refreshKeys();
                }
            }
        } else {
            insert(s);
        }
    }

    /**
     * Ends pending code without choosing a candidate. Nine-key digits are thrown away because they
     * are not text; QWERTY pinyin letters are inserted as typed, so "nihao" becomes the literal
     * text "nihao".
     */
    private void dropCode() {
        if (t9) {
            if (t9code.length() == 0) return;
            t9code.setLength(0);
            cands.clear();
            refreshCode();
            return;
        }
        if (code.length() == 0) return;
        String raw = code.toString();
        code.setLength(0);
        cands.clear();
        insert(raw);
        refreshCode();
    }

    /**
     * Maps ASCII punctuation to full-width forms for Chinese mode; anything unlisted, such as '-',
     * is returned unchanged.
     */
    private static String wide(String p) {
        switch (p.charAt(0)) {
            case ',': return "，";
            case '.': return "。";
            case '!': return "！";
            case '?': return "？";
            case ':': return "：";
            case ';': return "；";
            case '(': return "（";
            case ')': return "）";
            case '\'': return "‘";
            case '"': return "“";
            default: return p;
        }
    }

    /**
     * Replaces the current selection with s and puts the caret after it. For example, with text
     * "abcdef" and selection 2..4, inserting "X" gives "abXef" with the caret at 3.
     */
    private void insert(String s) {
        EditText et = target;
        if (et == null || s == null || s.isEmpty()) return;
        Editable ed = et.getText();
        // Selection positions can be -1 or past the end; clamping keeps both inside 0..length, and
        // b is never below a.
        int a = clamp(ed.length(), et.getSelectionStart());
        int b = clamp(ed.length(), Math.max(a, et.getSelectionEnd()));
        ed.replace(a, b, s);
        et.setSelection(a + s.length());
    }

    /**
     * Limits pos to the range 0..len, e.g. -1 becomes 0 and 9 with len 5 becomes 5.
     */
    private static int clamp(int len, int pos) {
        return (pos < 0) ? 0 : (pos > len ? len : pos);
    }

    /**
     * Backspace first removes the last digit or letter of pending code, in that order, and only
     * touches the field when no code is pending.
     */
    private void backspace() {
        if (t9 && t9code.length() > 0) {
            t9code.deleteCharAt(t9code.length() - 1);
            refreshCode();
            return;
        }
        if (code.length() > 0) {
            code.deleteCharAt(code.length() - 1);
            refreshCode();
            return;
        }
        EditText et = target;
        if (et == null) return;
        long t = System.currentTimeMillis();
        boolean handled;
        try {
            // A real DEL key press is sent first so the field applies its own deletion rules; the
            // matching key-up is sent whatever the key-down returned.
            handled = et.dispatchKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL, 0));
            et.dispatchKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL, 0));
        } catch (Throwable e) {
            handled = false;
        }
        // If the field did not handle the key event, or sending it threw, one character is deleted
        // by hand instead.
        if (!handled) deleteOne(et);
    }

    private void deleteOne(EditText et) {
        Editable ed = et.getText();
        int a = clamp(ed.length(), et.getSelectionStart());
        int b = clamp(ed.length(), Math.max(a, et.getSelectionEnd()));
        // With no selection the character before the caret is removed; at position 0 a becomes -1
        // and nothing is deleted. A non-empty selection is deleted as a whole.
        if (a == b) a = a - 1;
        if (a < 0) return;
        ed.delete(a, b);
        et.setSelection(a);
    }

    /**
     * Moves a collapsed caret one position from the selection end, so any selection is dropped.
     * Clamping keeps the caret still at either end of the text.
     */
    private void moveCursor(boolean right) {
        EditText et = target;
        if (et == null) return;
        int pos = clamp(et.getText().length(), et.getSelectionEnd());
        int nxt = clamp(et.getText().length(), right ? pos + 1 : pos - 1);
        et.setSelection(nxt);
    }

    // 异步重试：词库后台加载时先显示原始编码，就绪后自动刷出候选
    private final Runnable retryRefresh = new Runnable() {
        @Override
        public void run() {
            refreshCode();
        }
    };

    /**
     * Redraws the code line and candidates from the active buffer. It cancels any queued retry
     * first, so at most one is ever pending.
     */
    private void refreshCode() {
        if (codeView == null) return;
        codeView.removeCallbacks(retryRefresh);
        // Digits are looked up only in nine-key Chinese mode; nine-key English never fills t9code.
        boolean t9mode = t9 && cnMode;
        StringBuilder buf = t9mode ? t9code : code;
        String raw = buf.toString();
        PinyinDict dict = PinyinDict.peek();
        // An empty buffer shows a hint instead of code and clears the candidates.
        if (raw.length() == 0) {
            codeView.setText(cnMode ? hint() : (t9 ? "九键英文：数字直接上屏" : "英文直接输入"));
            codeView.setTextColor(HxStyle.LABEL);
            cands.clear();
            rebuildCands();
            return;
        }
        // A null dictionary means it is not loaded yet: the raw code is shown and the method runs
        // again every 400 ms until the dictionary returns non-null or the code is gone.
        if (dict == null) {
            codeView.setText(raw);
            codeView.setTextColor(HxStyle.ACCENT);
            codeView.postDelayed(retryRefresh, 400);
            cands.clear();
            rebuildCands();
            return;
        }
        cands.clear();
        if (t9mode) {
            StringBuilder fixed = new StringBuilder();
            // lookupT9 returns candidates and may write a display form of the digits into `fixed`;
            // when it writes nothing, the raw digits are shown.
            cands.addAll(dict.lookupT9(raw, CAND_LIMIT, fixed));
            codeView.setText(fixed.length() > 0 ? fixed.toString() : raw);
        } else {
            codeView.setText(dict.pretty(raw));
            // In English mode the code line is still formatted but no candidates are looked up.
            if (cnMode) cands.addAll(dict.lookup(raw, CAND_LIMIT));
        }
        codeView.setTextColor(HxStyle.ACCENT);
        rebuildCands();
    }

    /**
     * Shift state takes priority over the layout hint, so the code line always shows whether the
     * next letter is uppercase.
     */
    private String hint() {
        if (shift == 2) return "大写锁定";
        if (shift == 1) return "下一个字母大写";
        if (t9) return "九键拼音：2-9 输入，点候选或空格上屏";
        return numPage ? "数字 / 符号" : "拼音：全拼或简拼（zg=中国）";
    }

    /**
     * Rebuilds the candidate strip from cands; each entry commits itself through ACT_COMMIT.
     */
    private void rebuildCands() {
        candRow.removeAllViews();
        // An empty spacer of the same height keeps the strip from collapsing, so the keys below do
        // not jump when candidates appear.
        if (cands.isEmpty()) {
            View empty = new View(ctx);
            candRow.addView(empty, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, host.kbDp(34)));
            return;
        }
        final int h = host.kbDp(34);
        final int pad = host.kbDp(10);
        final int gap = host.kbDp(3);
        GradientDrawable bgN = HxStyle.round(Color.TRANSPARENT, host.kbDp(9));
        GradientDrawable bgP = HxStyle.round(HxStyle.ACCENT_SOFT, host.kbDp(9));
        for (int i = 0; i < cands.size(); i++) {
            final String w = cands.get(i);
            TextView tv = new TextView(ctx);
            tv.setText(w);
            tv.setTextSize(15);
            tv.setGravity(Gravity.CENTER);
            tv.setPadding(pad, 0, pad, 0);
            tv.setSingleLine(true);
            // The first candidate is set apart with its own color and bold type because space
            // commits it.
            tv.setTextColor(i == 0 ? HxStyle.ACCENT_DEEP : HxStyle.INK);
            if (i == 0) tv.setTypeface(null, Typeface.BOLD);
            HxStyle.pressable(tv, bgN, bgP);
            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onKey(ACT_COMMIT, w);
                }
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, h);
            lp.rightMargin = gap;
            candRow.addView(tv, lp);
        }
    }

    // ============ 面板构建 ============

    private void buildPanel() {
        // Must run before buildRows(), which writes into rowsBox. Assigns codeView, candRow,
        // rowsBox and layoutKey, which the refresh methods then update in place.
        LinearLayout panel = new LinearLayout(ctx);
        panel.setOrientation(LinearLayout.VERTICAL);
        int pad = host.kbDp(6);
        panel.setPadding(pad, pad, pad, pad);
        float r = host.kbDp(18);
        // Only the first four radii are non-zero; the last four are zero.
        panel.setBackground(HxStyle.radii(HxStyle.PANEL, new float[]{r, r, r, r, 0, 0, 0, 0}));

        // 编码 + 切换按钮同行
        LinearLayout topRow = new LinearLayout(ctx);
        topRow.setOrientation(LinearLayout.HORIZONTAL);
        topRow.setGravity(Gravity.CENTER_VERTICAL);

        codeView = new TextView(ctx);
        codeView.setTextSize(12);
        codeView.setSingleLine(true);
        codeView.setPadding(host.kbDp(8), 0, host.kbDp(4), 0);
        // Width 0 with weight 1 lets the code line take all width left over by the tool buttons
        // beside it.
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        topRow.addView(codeView, cp);

        layoutKey = mkToolChip(t9 ? "九键" : "26键", ACT_LAYOUT);
        topRow.addView(layoutKey, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                host.kbDp(30)));
        topRow.addView(mkTool("‹", ACT_LEFT));
        topRow.addView(mkTool("›", ACT_RIGHT));
        topRow.addView(mkTool("✕", ACT_CLEAR));
        topRow.addView(mkTool("▾", ACT_DISMISS));
        panel.addView(topRow, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        // 候选行（横向滚动）
        HorizontalScrollView hs = new HorizontalScrollView(ctx);
        hs.setHorizontalScrollBarEnabled(false);
        candRow = new LinearLayout(ctx);
        candRow.setOrientation(LinearLayout.HORIZONTAL);
        candRow.setGravity(Gravity.CENTER_VERTICAL);
        hs.addView(candRow, new FrameLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        LinearLayout.LayoutParams hp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                host.kbDp(36));
        hp.topMargin = host.kbDp(2);
        panel.addView(hs, hp);

        // 键盘区
        rowsBox = new LinearLayout(ctx);
        rowsBox.setOrientation(LinearLayout.VERTICAL);
        panel.addView(rowsBox, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        // The field is set before buildRows() so the panel is complete as soon as this method
        // returns.
        this.panel = panel;
        buildRows();
    }

    /**
     * Clears and refills the key area for the current layout and page. It always ends with a new
     * bottom row, which reassigns modeKey and pageKey.
     */
    private void buildRows() {
        rowsBox.removeAllViews();
        if (t9) {
            addT9Row(new int[]{1, 2, 3});
            addT9Row(new int[]{4, 5, 6});
            addT9Row(new int[]{7, 8, 9});
            addT9LastRow();
        } else if (numPage) {
            addRow(ROW_NUM, false, false);
            addRow(ROW_SYM1, false, false);
            addRow(ROW_SYM2, false, true);
        } else {
            addRow(ROW1, false, false);
            addRow(ROW2, false, false);
            addRow(ROW3, true, false);
        }
        rowsBox.addView(bottomRow());
    }

    /**
     * Digit 1 gets no letter line because only 2 to 9 carry a letter group; every key sends its
     * digit as ACT_CHAR.
     */
    private void addT9Row(int[] digits) {
        LinearLayout row = new LinearLayout(ctx);
        row.setOrientation(LinearLayout.HORIZONTAL);
        int gap = host.kbDp(3);
        for (int d : digits) {
            String letters = d >= 2 && d <= 9 ? T9_LETTERS[d].toUpperCase() : null;
            weight(row, mkT9Key(d, letters, ACT_CHAR, String.valueOf(d)), 1f, gap);
        }
        rowsBox.addView(row, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    /**
     * The last nine-key row has backspace and 0 side by side at equal weight 1.5, so each takes
     * half the width.
     */
    private void addT9LastRow() {
        LinearLayout row = new LinearLayout(ctx);
        row.setOrientation(LinearLayout.HORIZONTAL);
        int gap = host.kbDp(3);
        weight(row, mkKey("⌫", true, ACT_BACK, null), 1.5f, gap);
        weight(row, mkT9Key(0, null, ACT_CHAR, "0"), 1.5f, gap);
        rowsBox.addView(row, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Letters and digits send ACT_CHAR; everything else sends ACT_PUNCT and so goes through wide()
     * in Chinese mode. shiftRow adds shift before the keys and backspace after them; deleteOnly
     * adds only the backspace.
     */
    private void addRow(String[] keys, boolean shiftRow, boolean deleteOnly) {
        LinearLayout row = new LinearLayout(ctx);
        row.setOrientation(LinearLayout.HORIZONTAL);
        int gap = host.kbDp(3);
        if (shiftRow) {
            shiftKey = mkKey("⇧", true, ACT_SHIFT, null);
            weight(row, shiftKey, 1.4f, gap);
        }
        for (String k : keys) {
            boolean plain = isLetter(k) || (k.charAt(0) >= '0' && k.charAt(0) <= '9');
            weight(row, mkKey(k, false, plain ? ACT_CHAR : ACT_PUNCT, k), 1f, gap);
        }
        if (shiftRow || deleteOnly) weight(row, mkKey("⌫", true, ACT_BACK, null), 1.4f, gap);
        rowsBox.addView(row, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Builds the last row. In nine-key layout pageKey is set to null so refreshKeys() skips it.
     */
    private View bottomRow() {
        LinearLayout row = new LinearLayout(ctx);
        row.setOrientation(LinearLayout.HORIZONTAL);
        int gap = host.kbDp(3);
        if (t9) {
            // 九键底行：中/英 , 空格 。 ↵
            pageKey = null;
            modeKey = mkKey(cnMode ? "中" : "英", true, ACT_MODE, null);
            weight(row, modeKey, 1.4f, gap);
            weight(row, mkKey("，", false, ACT_PUNCT, ","), 0.9f, gap);
            weight(row, mkKey("空格", false, ACT_SPACE, null), 4.0f, gap);
            weight(row, mkKey("。", false, ACT_PUNCT, "."), 0.9f, gap);
            weight(row, mkKey("↵", true, ACT_ENTER, null), 1.5f, gap);
            return row;
        }
        // QWERTY weights add to 1.5+1.2+0.9+4.0+0.9+1.5 = 10.0, so the space bar gets 40% of the
        // row width, less margins.
        pageKey = mkKey(numPage ? "字母" : "123", true, ACT_PAGE, null);
        weight(row, pageKey, 1.5f, gap);
        modeKey = mkKey(cnMode ? "中" : "英", true, ACT_MODE, null);
        weight(row, modeKey, 1.2f, gap);
        weight(row, mkKey("，", false, ACT_PUNCT, ","), 0.9f, gap);
        weight(row, mkKey("空格", false, ACT_SPACE, null), 4.0f, gap);
        weight(row, mkKey("。", false, ACT_PUNCT, "."), 0.9f, gap);
        weight(row, mkKey("↵", true, ACT_ENTER, null), 1.5f, gap);
        return row;
    }

    /**
     * Every key is 42 units tall with width 0, so the LinearLayout shares the row width by weight:
     * in ROW3 with shift and backspace the weights are 1.4+7+1.4 = 9.8.
     */
    private void weight(LinearLayout parent, View v, float w, int gap) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, host.kbDp(42), w);
        lp.rightMargin = gap;
        parent.addView(v, lp);
    }

    private static boolean isLetter(String k) {
        char c = k.charAt(0);
        return c >= 'a' && c <= 'z';
    }

    // —— 键帽 ——

    private TextView mkKey(String label, boolean special, final int act, final String payload) {
        // Special keys get smaller text, their own color and a different background from character
        // keys; every key sends its action and payload to onKey().
        TextView v = new TextView(ctx);
        v.setText(label);
        v.setTextSize(special ? 13 : 16);
        v.setGravity(Gravity.CENTER);
        v.setTextColor(special ? HxStyle.ACCENT_DEEP : HxStyle.INK);
        GradientDrawable nbg = HxStyle.round(special ? HxStyle.FIELD_BG : Color.WHITE, host.kbDp(9));
        GradientDrawable pbg = HxStyle.round(HxStyle.ACCENT_SOFT, host.kbDp(9));
        HxStyle.pressable(v, nbg, pbg);
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View vv) {
                onKey(act, payload);
            }
        });
        return v;
    }

    // 九宫键：数字大字 + 下方对应字母小字
    private TextView mkT9Key(int digit, String letters, final int act, final String payload) {
        // The digit and its letter group share one label, with separate absolute sizes set through
        // spans. The letters also get their own color.
        TextView v = new TextView(ctx);
        SpannableStringBuilder sb = new SpannableStringBuilder(String.valueOf(digit));
        sb.setSpan(new AbsoluteSizeSpan(host.kbDp(17)), 0, 1, SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE);
        if (letters != null && letters.length() > 0) {
            sb.append('\n');
            int start = sb.length();
            sb.append(letters);
            sb.setSpan(new AbsoluteSizeSpan(host.kbDp(9)), start, sb.length(),
                    SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE);
            sb.setSpan(new ForegroundColorSpan(HxStyle.LABEL), start, sb.length(),
                    SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        v.setText(sb);
        v.setTextSize(17);
        v.setGravity(Gravity.CENTER);
        v.setTextColor(HxStyle.INK);
        // Negative extra spacing pulls the digit and letter lines closer together.
        v.setLineSpacing(host.kbDp(-1), 1f);
        GradientDrawable nbg = HxStyle.round(Color.WHITE, host.kbDp(9));
        GradientDrawable pbg = HxStyle.round(HxStyle.ACCENT_SOFT, host.kbDp(9));
        HxStyle.pressable(v, nbg, pbg);
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View vv) {
                onKey(act, payload);
            }
        });
        return v;
    }

    /**
     * A pill-shaped top-row chip with padding around its text; it sends its action with no
     * payload.
     */
    private TextView mkToolChip(String label, final int act) {
        TextView v = new TextView(ctx);
        v.setText(label);
        v.setTextSize(10);
        v.setGravity(Gravity.CENTER);
        v.setTextColor(HxStyle.ACCENT_DEEP);
        v.setPadding(host.kbDp(7), 0, host.kbDp(7), 0);
        GradientDrawable nbg = HxStyle.round(HxStyle.ACCENT_SOFT, host.kbDp(9));
        GradientDrawable pbg = HxStyle.round(HxStyle.ACCENT, host.kbDp(9));
        HxStyle.pressable(v, nbg, pbg);
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View vv) {
                onKey(act, null);
            }
        });
        return v;
    }

    /**
     * A fixed square top-row button that sends its action with no payload; its layout params are
     * set here, so addView() needs none.
     */
    private TextView mkTool(String label, final int act) {
        TextView v = new TextView(ctx);
        v.setText(label);
        v.setTextSize(15);
        v.setGravity(Gravity.CENTER);
        v.setTextColor(HxStyle.TITLE);
        GradientDrawable nbg = HxStyle.round(Color.TRANSPARENT, host.kbDp(9));
        GradientDrawable pbg = HxStyle.round(HxStyle.ACCENT_SOFT, host.kbDp(9));
        HxStyle.pressable(v, nbg, pbg);
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View vv) {
                onKey(act, null);
            }
        });
        int s = host.kbDp(30);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(s, s);
        lp.leftMargin = host.kbDp(2);
        v.setLayoutParams(lp);
        return v;
    }

    /**
     * Brings the shift, mode, page and layout keys in line with the current state.
     */
    private void refreshKeys() {
        if (shiftKey != null) {
            shiftKey.setText(shift == 2 ? "⇪" : "⇧");
            shiftKey.setTextColor(shift == 0 ? HxStyle.ACCENT_DEEP : Color.WHITE);
            // The shift key is highlighted whenever shift is 1 or 2; only caps lock changes its
            // glyph.
            shiftKey.setBackgroundDrawable(HxStyle.round(shift == 0 ? HxStyle.FIELD_BG : HxStyle.ACCENT,
                    host.kbDp(9)));
        }
        if (modeKey != null) modeKey.setText(cnMode ? "中" : "英");
        if (pageKey != null) pageKey.setText(numPage ? "字母" : "123");
        if (layoutKey != null) layoutKey.setText(t9 ? "九键" : "26键");
        // The hint is only redrawn when the QWERTY pinyin buffer is empty.
        if (codeView != null && code.length() == 0) {
            codeView.setText(hint());
            codeView.setTextColor(HxStyle.LABEL);
        }
    }
}
