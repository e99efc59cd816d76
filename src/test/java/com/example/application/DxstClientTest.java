/*
 * Exercises DxstClient's login, text questions, image questions and its two pure text helpers.
 * Before every test, StandIn.start() runs and StandIn.TOKEN is saved as the token, so each test
 * begins logged in. Asynchronous calls report through DxstClient.Callback, which Result records. A
 * test blocks in Result.await until onSuccess or onError fires. cleanText and extractCookie are
 * called directly, with no callback.
 */
package com.example.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.graphics.Bitmap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** J5、J6、J8 的客户端：对着答题服务替身登录、文字搜题、图片搜题。 */
@RunWith(RobolectricTestRunner.class)
public class DxstClientTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    /** 记下一次提问的全部回调。 */
    static final class Result implements DxstClient.Callback {
        /**
         * Partial texts are kept in arrival order, so the first one can be compared with the start
         * of the final answer.
         */
        final List<String> progress = new ArrayList<>();
        /**
         * The latch has a count of one, so the first onSuccess or onError releases await; any
         * later call only overwrites answer or error.
         */
        final CountDownLatch done = new CountDownLatch(1);
        String answer, error;

        @Override public void onProgress(String partial) { progress.add(partial); }
        @Override public void onSuccess(String a) { answer = a; done.countDown(); }
        @Override public void onError(String m) { error = m; done.countDown(); }

        /**
         * Fails the test if no final callback arrives within 20 seconds, and returns this so a
         * call can chain on it.
         */
        Result await() throws InterruptedException {
            assertTrue(done.await(20, TimeUnit.SECONDS));
            return this;
        }
    }

    @Before
    public void setUp() throws Exception {
        StandIn.start();
        // Saving the token here means every test starts logged in; tests that need a logged-out or
        // wrong-token state set it up themselves.
        DxstClient.saveToken(ctx, StandIn.TOKEN, "", 0);
    }

    @Test
    public void askStreamsProgressThenCleanedAnswer() throws Exception {
        Result r = new Result();
        // The question carries leading and trailing spaces, and the answer's 题目 line shows it
        // trimmed to "12 + 30 = ?".
        DxstClient.ask(ctx, "  12 + 30 = ?  ", r);
        r.await();
        assertNull(r.error);
        assertFalse(r.progress.isEmpty());
        assertTrue(r.answer.startsWith("解答"));
        assertTrue(r.answer.contains("题目：12 + 30 = ?"));
        assertTrue(r.answer.contains("· 计算：12 + 30 = 42"));
        // Bold markers, dollar signs and heading hashes must all be gone from the finished answer.
        assertFalse(r.answer.contains("**") || r.answer.contains("$") || r.answer.contains("#"));
        // The first progress chunk and the final answer share their first two characters, which
        // shows that progress is the answer as it builds.
        assertTrue(r.answer.startsWith(r.progress.get(0).substring(0, 2)));
    }

    @Test
    public void unanswerableQuestionFallsBackToWebSearch() throws Exception {
        Result r = new Result();
        // A question of two full-width question marks gets the web-search answer, whose second
        // line repeats the text after 搜网页：.
        DxstClient.ask(ctx, "？？", r);
        r.await();
        assertNull(r.error);
        assertTrue(r.answer, r.answer.startsWith("网页搜索\n题目：搜网页：？？"));
    }

    @Test
    public void askRefusesWithoutLoginOrText() {
        Result r = new Result();
        // No await is used here, so ask must call onError on blank text before it returns.
        DxstClient.ask(ctx, "   ", r);
        assertEquals("请输入题目", r.error);
        // After logout the not-logged-in check also fails synchronously and overwrites the earlier
        // error on the same Result.
        DxstClient.logout(ctx);
        DxstClient.ask(ctx, "1+1", r);
        assertEquals("请先在主界面登录搜题酱", r.error);
    }

    @Test
    public void fetchUserGivesNameAndWrongTokenLogsOut() throws Exception {
        // With the valid token, fetchUser returns a JSON object with a non-empty uname.
        assertFalse(DxstClient.fetchUser(ctx).optString("uname").isEmpty());

        // A wrong token makes fetchUser throw the expired-login message, and it also clears the
        // login, as isLoggedIn shows.
        DxstClient.saveToken(ctx, "wrong", "", 0);
        try {
            DxstClient.fetchUser(ctx);
            fail();
        } catch (Exception e) {
            assertEquals("登录已失效，请重新登录", e.getMessage());
        }
        assertFalse(DxstClient.isLoggedIn(ctx));

        // Through ask the same rejection arrives asynchronously, with a message pointing to the
        // main screen, and again logs out.
        DxstClient.saveToken(ctx, "wrong", "", 0);
        Result r = new Result();
        DxstClient.ask(ctx, "1+1", r);
        r.await();
        assertEquals("登录已失效，请在主界面重新登录搜题酱", r.error);
        assertFalse(DxstClient.isLoggedIn(ctx));
    }

    @Test
    public void askImagePrefixesRecognisedQuestion() throws Exception {
        // A solid 320 by 200 bitmap: the answer names both sides and their product, 320 × 200 =
        // 64000 pixels.
        Bitmap shot = Bitmap.createBitmap(320, 200, Bitmap.Config.ARGB_8888);
        shot.eraseColor(0xFF3366CC);
        Result r = new Result();
        DxstClient.askImage(ctx, shot, r);
        r.await();
        assertNull(r.error);
        assertTrue(r.answer, r.answer.startsWith("【题目】图中题目（320×200 像素）\n【答案】识图结果"));
        assertTrue(r.answer.contains("共 64000 像素"));
    }

    @Test
    public void cleanTextStripsMarkdownAndLatex() {
        // The input mixes CRLF, a heading, bold, $$ and $ math, \frac, \times, a ^[1][2]^
        // footnote, four newlines, - and * bullets, backticks, a quote marker, \text, \leq, \left,
        // \right, \cdots and \ge.
        String raw = "## 解析\r\n**结论**：$$x$$ 与 $\\frac{1}{2} \\times 4$^[1][2]^\n\n\n\n"
                + "- 第一点[citation:3]\n* `代码`\n> 引用 \\text{米} \\leq 5 \\left[ 1 \\cdots 9 \\right] \\ge 0";
        // CRLF becomes LF and the four newlines shrink to one blank line. Bullets become ·,
        // \frac{1}{2} becomes (1)/(2), and \times, \leq and \ge become symbols. \left, \right and
        // \cdots are kept as written.
        assertEquals("解析\n结论：x 与 (1)/(2) × 4\n\n· 第一点\n· 代码\n引用 米 ≤ 5 \\left[ 1 \\cdots 9 \\right] ≥ 0",
                DxstClient.cleanText(raw));
        // Null input gives an empty string.
        assertEquals("", DxstClient.cleanText(null));
    }

    @Test
    public void extractCookieCases() {
        // The named pair is found among the parts separated by ;, and only its value is returned.
        assertEquals("abc", DxstClient.extractCookie("a=1; DXUSS=abc; Path=/", "DXUSS"));
        // The value is trimmed and can itself hold '=', because only the first '=' splits the name
        // from the value.
        assertEquals("x=y", DxstClient.extractCookie("DXUSS= x=y ;b=2", "DXUSS"));
        // An empty value counts as absent and gives null.
        assertNull(DxstClient.extractCookie("a=1; DXUSS=; b=2", "DXUSS"));
        // Names must match whole, so XDXUSS is not taken for DXUSS.
        assertNull(DxstClient.extractCookie("a=1; XDXUSS=abc", "DXUSS"));
        assertNull(DxstClient.extractCookie(null, "DXUSS"));
    }
}
