/*
 * Sends text or image questions to a remote answering web service and returns its streamed reply,
 * authenticated by a session cookie kept in private SharedPreferences. ask and askImage check the
 * stored token on the caller's thread, then start a worker thread that creates a session and sends
 * one streaming request. stream parses the server-sent-event lines, accumulates answer text,
 * throttles progress reports and cleans the final text with cleanText. Callback methods after the
 * initial checks run on that worker thread. An HTTP 401/403 or errNo 12 during asking, or an
 * invalid result from fetchUser, clears the stored login through logout.
 */
package com.example.application;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 搜题酱客户端：POST /dxkits/aisearch/web/session/create 建会话 + /askstream 流式提问（SSE），
 * 登录态为 daxuesoutijiang.com 的 DXUSS Cookie。
 * 文本搜题先走「普通问答」分类，图片搜题走 /dxai/submit/web/aisearch。
 */
public final class DxstClient {
    /**
     * Base for every endpoint, and also sent as the Referer and Origin prefix; the system property
     * dxst.host replaces it.
     */
    private static final String HOST = System.getProperty("dxst.host", "https://www.daxuesoutijiang.com");
    public static final String PREF = "dxst_auth";
    /**
     * Sent as User-Agent on every request this class makes.
     */
    public static final String UA = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/126.0.0.0 Safari/537.36";

    /**
     * Passed as messageCategory; text questions try CAT_NORMAL_ASK first and CAT_WEB_SEARCH only
     * as a single retry.
     */
    private static final int CAT_NORMAL_ASK = 200;
    private static final int CAT_WEB_SEARCH = 260;
    private static final int CAT_IMAGE_SEARCH = 257;
    /**
     * The trimmed question is cut to this length, so a 2500-character question sends only its
     * first 2000 characters.
     */
    private static final int MAX_QUESTION_CHARS = 2000;

    /**
     * These JSON strings go URL-encoded into the ext parameter; EXT_NORMAL is also reused for
     * image requests.
     */
    private static final String EXT_NORMAL =
            "{\"editFlag\":\"0\",\"questionId\":\"\"}";
    private static final String EXT_WEB =
            "{\"editFlag\":\"0\",\"questionId\":\"\",\"originReplyCategory\":100,\"repeatCount\":1}";

    /**
     * onProgress may fire zero or more times, each time with the whole cleaned answer so far
     * rather than a delta, before onSuccess or onError ends the request.
     */
    public interface Callback {
        void onProgress(String partialAnswer);
        void onSuccess(String answer);
        void onError(String message);
    }

    /**
     * Carries the service's errNo so callers can tell errNo 12, which triggers logout, from other
     * failures; locally detected problems such as bad HTTP codes or empty output use -1.
     */
    private static final class AskException extends Exception {
        final int errNo;
        AskException(int errNo, String message) { super(message); this.errNo = errNo; }
    }

    /**
     * All login state lives in this one private file, so logout's clear() also removes uid and
     * uname.
     */
    public static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }

    /**
     * Returns an empty string when nothing is stored; isLoggedIn only checks that it is non-empty,
     * and fetchUser is what asks the server whether it is still valid.
     */
    public static String token(Context ctx) {
        return prefs(ctx).getString("token", "").trim();
    }

    public static boolean isLoggedIn(Context ctx) {
        return !token(ctx).isEmpty();
    }

    public static String userName(Context ctx) {
        return prefs(ctx).getString("uname", "");
    }

    /**
     * A null token is stored as an empty string, which leaves the client logged out; apply()
     * writes to disk asynchronously but the new values are readable at once.
     */
    public static void saveToken(Context ctx, String token, String uname, long uid) {
        prefs(ctx).edit()
                .putString("token", token == null ? "" : token)
                .putString("uname", uname == null ? "" : uname)
                .putLong("uid", uid)
                .apply();
    }

    public static void logout(Context ctx) {
        prefs(ctx).edit().clear().apply();
    }

    /** 从 Cookie 串中取出指定 Cookie 的值。 */
    public static String extractCookie(String setCookieHeader, String name) {
        if (setCookieHeader == null) return null;
        // Splits on ';' and returns the first part that starts with name plus '=', so "a=1;
        // DXUSS=abc; Path=/" with name "DXUSS" yields "abc"; an empty value or no match yields
        // null.
        for (String part : setCookieHeader.split(";")) {
            String p = part.trim();
            if (p.startsWith(name + "=")) {
                String v = p.substring(name.length() + 1).trim();
                return v.isEmpty() ? null : v;
            }
        }
        return null;
    }

    /** 校验 token 是否仍有效，成功返回 data。 */
    public static JSONObject fetchUser(Context ctx) throws Exception {
        // Blocking network I/O on the calling thread, so Android callers must run it off the main
        // thread.
        String token = token(ctx);
        if (token.isEmpty()) throw new Exception("尚未登录搜题酱");
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(HOST + "/dxapp/pc/userinfo").openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(20000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            conn.setRequestProperty("Cookie", "DXUSS=" + token);
            conn.setRequestProperty("Referer", HOST + "/ai-chat");
            conn.setRequestProperty("User-Agent", UA);
            OutputStream os = conn.getOutputStream();
            os.write("{}".getBytes("UTF-8"));
            os.close();
            int code = conn.getResponseCode();
            // Non-2xx responses are still read from the error stream so their JSON errNo can be
            // inspected; a body that is not JSON makes the JSONObject constructor throw instead.
            InputStream is = code >= 200 && code < 300 ? conn.getInputStream() : conn.getErrorStream();
            String body = read(is);
            JSONObject json = new JSONObject(body);
            // A missing errNo defaults to -1 and therefore counts as a failure.
            int errNo = json.optInt("errNo", -1);
            // Clearing the stored login before throwing makes isLoggedIn false for the rest of the
            // app.
            if (errNo == 12 || code == 401 || code == 403) {
                logout(ctx);
                throw new Exception("登录已失效，请重新登录");
            }
            if (errNo != 0) {
                throw new Exception("登录校验失败：" + errText(errNo, json.optString("errstr", "")));
            }
            // getJSONObject throws if the success response has no data object.
            return json.getJSONObject("data");
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /** 文本搜题：先普通问答，登录失效(errNo 12)以外的接口错误会改走一次网页搜索兜底。 */
    public static void ask(final Context ctx, String question, final Callback callback) {
        // Missing login and empty input are reported through onError synchronously on the caller's
        // thread, before any worker thread starts.
        final String token = token(ctx);
        if (token.isEmpty()) {
            callback.onError("请先在主界面登录搜题酱");
            return;
        }
        String input = question == null ? "" : question.trim();
        if (input.isEmpty()) {
            callback.onError("请输入题目");
            return;
        }
        // Truncation happens after trimming, so leading and trailing whitespace never uses up the
        // limit.
        if (input.length() > MAX_QUESTION_CHARS) {
            input = input.substring(0, MAX_QUESTION_CHARS);
        }
        final String finalInput = input;

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // One session is created and shared by the first attempt and the fallback
                    // attempt.
                    String sessionId = createSession(token);
                    String answer;
                    try {
                        JSONObject q = new JSONObject().put("text", finalInput);
                        answer = askOnce(token, sessionId, CAT_NORMAL_ASK, q.toString(), EXT_NORMAL, callback);
                    } catch (AskException e) {
                        // Rethrowing errNo 12 skips the fallback and reaches the outer catch,
                        // which clears the login.
                        if (e.errNo == 12) throw e; // 登录失效直接失败
                        //  普通问答失败 -> 网页搜索兜底一次
                        JSONObject q = new JSONObject().put("text", "搜网页：" + finalInput);
                        // Any failure here, including another errNo 12, propagates to the outer
                        // catch; progress from this attempt starts over from an empty answer,
                        // replacing text shown by the failed first attempt.
                        answer = askOnce(token, sessionId, CAT_WEB_SEARCH, q.toString(), EXT_WEB, callback);
                    }
                    callback.onSuccess(answer);
                } catch (Exception e) {
                    if (e instanceof AskException && ((AskException) e).errNo == 12) {
                        logout(ctx);
                    }
                    // Exceptions without a message still produce a readable error.
                    callback.onError(e.getMessage() == null ? "搜题酱请求失败" : e.getMessage());
                }
            }
        }, "dxst-ask").start();
    }

    private static String askOnce(String token, String sessionId, int category, String questionJson,
                                  String ext, Callback callback) throws Exception {
        // localMsgId is the current time in milliseconds; user-derived values are URL-encoded
        // because they travel in the query string.
        String params = "vc=1"
                + "&appId=collegepcpi"
                + "&scene=1"
                + "&localMsgId=" + System.currentTimeMillis()
                + "&sessionId=" + URLEncoder.encode(sessionId, "UTF-8")
                + "&chatPageFrom=collegepcpi"
                + "&messageCategory=" + category
                + "&questionData=" + URLEncoder.encode(questionJson, "UTF-8")
                + "&ext=" + URLEncoder.encode(ext, "UTF-8");
        String url = HOST + "/dxkits/aisearch/web/askstream?" + params;
        // A null body makes stream send a GET request.
        return stream(url, null, token, callback);
    }

    /** 图片搜题：走 messageCategory=257 + image=base64。 */
    public static void askImage(final Context ctx, final Bitmap bitmap, final Callback callback) {
        // askImage takes ownership of the bitmap: it is recycled when login is missing and in the
        // worker's finally block, so callers must not use it after this call.
        final String token = token(ctx);
        if (token.isEmpty()) {
            if (bitmap != null && !bitmap.isRecycled()) bitmap.recycle();
            callback.onError("请先在主界面登录搜题酱");
            return;
        }
        if (bitmap == null || bitmap.isRecycled()) {
            callback.onError("没有可用的图片");
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Encoding runs on the worker thread before the session is created, so a large
                    // bitmap does not block the caller.
                    String b64 = encodeJpeg(bitmap);
                    String sessionId = createSession(token);
                    // One-element array used as an out parameter that stream fills from the first
                    // "question" event.
                    String[] recognized = new String[1];
                    String answer = askImageWeb(sessionId, b64, token, callback, recognized);
                    // 回显识别出的题目
                    if (recognized[0] != null && !recognized[0].isEmpty()
                            && !answer.contains("【题目】")) {
                        // With a recognized question "1+1=?" and answer "2" the result becomes
                        // "【题目】1+1=?\n【答案】2"; it is left unchanged when the answer already
                        // contains the 【题目】 marker.
                        answer = "【题目】" + recognized[0] + "\n【答案】" + answer;
                    }
                    callback.onSuccess(answer);
                } catch (Exception e) {
                    if (e instanceof AskException && ((AskException) e).errNo == 12) {
                        logout(ctx);
                    }
                    callback.onError(e.getMessage() == null ? "搜题酱图片搜题失败" : e.getMessage());
                } finally {
                    // Runs after success or failure; the JPEG bytes have already been produced by
                    // then.
                    if (!bitmap.isRecycled()) bitmap.recycle();
                }
            }
        }, "dxst-img").start();
    }

    private static String askImageWeb(String sessionId, String imageBase64, String token,
                                      Callback callback, String[] recognizedOut) throws Exception {
        // Sent as a form-encoded POST body; the Base64 image is URL-encoded because Base64 output
        // can contain '+', '/' and '='.
        String params = "vc=1"
                + "&appId=collegepcpi"
                + "&scene=1"
                + "&localMsgId=" + System.currentTimeMillis() + "-1"
                + "&sessionId=" + URLEncoder.encode(sessionId, "UTF-8")
                + "&chatPageFrom=collegepcpi"
                + "&ext=" + URLEncoder.encode(EXT_NORMAL, "UTF-8")
                + "&source=aitab"
                + "&userType=1"
                + "&questionType=1"
                + "&messageCategory=" + CAT_IMAGE_SEARCH
                + "&questionData=" + URLEncoder.encode("{\"text\":\"pc截屏搜题\"}", "UTF-8")
                + "&picType=1"
                + "&image=" + URLEncoder.encode(imageBase64, "UTF-8");
        // Passing a body makes stream POST, and recognizedOut lets it capture the recognized
        // question text.
        return stream(HOST + "/dxai/submit/web/aisearch", params, token, callback, recognizedOut);
    }

    /** 长边超过 1600 先缩放再 JPEG q80。 */
    private static String encodeJpeg(Bitmap source) {
        // Only downscales: a 4000x3000 image gives scale 0.4 and becomes 1600x1200, while 800x600
        // gives min(1, 2.0) = 1 and is sent as is.
        int width = source.getWidth();
        int height = source.getHeight();
        float scale = Math.min(1.0f, 1600.0f / Math.max(width, height));
        // Math.max(1, …) keeps thin images valid, for example 4000x1 would otherwise round its
        // height 0.4 down to 0.
        Bitmap bitmap = scale < 1.0f
                ? Bitmap.createScaledBitmap(source, Math.max(1, Math.round(width * scale)),
                Math.max(1, Math.round(height * scale)), true)
                : source;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
        // Only the scaled copy is recycled here; the source stays owned by askImage.
        if (bitmap != source) bitmap.recycle();
        // NO_WRAP keeps the Base64 text on one line with no embedded line breaks.
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    private static String stream(String urlString, String body, String token, Callback callback) throws Exception {
        // Overload for callers that do not need the recognized question text.
        return stream(urlString, body, token, callback, null);
    }

    /** 通用 SSE 读取：累积 notification 事件中的 data.content.text。 */
    private static String stream(String urlString, String body, String token, Callback callback,
                                 String[] recognizedOut) throws Exception {
        HttpURLConnection conn = null;
        try {
            // Without a body the connection keeps HttpURLConnection's default GET; the 180-second
            // read timeout bounds the wait between reads of the stream, not the total time.
            conn = (HttpURLConnection) new URL(urlString).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(180000);
            conn.setRequestProperty("Accept", "text/event-stream");
            conn.setRequestProperty("Referer", HOST + "/ai-chat");
            conn.setRequestProperty("Origin", HOST);
            conn.setRequestProperty("User-Agent", UA);
            conn.setRequestProperty("Cookie", "DXUSS=" + token);
            if (body != null) {
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                OutputStream os = conn.getOutputStream();
                os.write(body.getBytes("UTF-8"));
                os.close();
            }
            int code = conn.getResponseCode();
            // 401/403 are mapped to errNo 12 so the callers' logout handling applies to them too.
            if (code == 401 || code == 403) {
                throw new AskException(12, "登录已失效，请在主界面重新登录搜题酱");
            }
            if (code != 200) {
                // Any status other than 200, including other 2xx codes, is an error; a null error
                // stream reads as "", so the message then omits the body.
                String err = read(conn.getErrorStream());
                throw new AskException(-1, "搜题酱服务返回 HTTP " + code + (err.isEmpty() ? "" : "\n" + err));
            }

            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
            StringBuilder answer = new StringBuilder();
            StringBuilder reasoning = new StringBuilder();
            String line;
            // The event name stays in effect for every following data line until the next event:
            // line, and data lines before any event: line match no branch and are ignored.
            String eventName = "";
            long lastEmit = 0;
            while ((line = reader.readLine()) != null) {
                if (line.startsWith("event:")) {
                    eventName = line.substring("event:".length()).trim();
                    continue;
                }
                if (!line.startsWith("data:")) continue;
                String data = line.substring("data:".length()).trim();
                // Empty and literal null payloads are skipped, and lines that are not valid JSON
                // are dropped rather than failing the whole stream.
                if (data.isEmpty() || "null".equals(data)) continue;
                JSONObject event;
                try {
                    event = new JSONObject(data);
                } catch (Exception ignored) {
                    continue;
                }
                // Defaults to 0 here, unlike the -1 used for plain JSON responses, so events
                // without errNo count as successful.
                int errNo = event.optInt("errNo", 0);
                // finish stops reading even if more lines follow, and the text accumulated so far
                // is returned.
                if ("finish".equals(eventName)) {
                    break;
                } else if ("error".equals(eventName) || "verification".equals(eventName)) {
                    if (errNo != 0) {
                        // error and verification events only abort when they carry a non-zero
                        // errNo.
                        throw new AskException(errNo, errText(errNo, event.optString("errstr", "")));
                    }
                } else if ("question".equals(eventName)) {
                    // 识别出的题目：data.content.moreQues[0].text
                    if (recognizedOut != null && recognizedOut[0] == null) {
                        // Only the first non-blank recognized question is kept, because later
                        // events are skipped once recognizedOut[0] is set.
                        JSONObject dataJson = event.optJSONObject("data");
                        JSONObject content = dataJson == null ? null : dataJson.optJSONObject("content");
                        JSONArray moreQues = content == null ? null : content.optJSONArray("moreQues");
                        JSONObject ques = moreQues == null || moreQues.length() == 0
                                ? null : moreQues.optJSONObject(0);
                        String question = ques == null ? "" : ques.optString("text", "");
                        if (!question.trim().isEmpty()) {
                            recognizedOut[0] = cleanText(question).trim();
                        }
                    }
                } else if ("notification".equals(eventName)) {
                    if (errNo != 0) {
                        // A failing notification aborts mid-stream; the partial answer is
                        // discarded even if progress already showed part of it.
                        throw new AskException(errNo, errText(errNo, event.optString("errstr", "")));
                    }
                    JSONObject dataJson = event.optJSONObject("data");
                    JSONObject content = dataJson == null ? null : dataJson.optJSONObject("content");
                    if (content != null) {
                        String text = content.optString("text", "");
                        // Text arrives as deltas and is appended; reasoningContent goes into a
                        // separate buffer used only as a fallback.
                        if (!text.isEmpty()) answer.append(text);
                        String think = content.optString("reasoningContent", "");
                        if (!think.isEmpty()) reasoning.append(think);
                        // 节流回报进度（至少间隔 250ms）
                        if (answer.length() > 0) {
                            long now = System.currentTimeMillis();
                            // lastEmit starts at 0, so the first non-empty answer is reported at
                            // once and later ones at most every 250 ms; the last chunks may never
                            // reach onProgress, but onSuccess delivers the full text.
                            if (now - lastEmit >= 250) {
                                callback.onProgress(cleanText(answer.toString()));
                                lastEmit = now;
                            }
                        }
                    }
                }
            }
            // Fails when neither buffer received anything; otherwise the cleaned answer is
            // preferred.
            if (answer.length() == 0 && reasoning.length() == 0) {
                throw new AskException(-1, "搜题酱未返回内容，请重试");
            }
            String result = cleanText(answer.toString());
            // An answer that cleans to nothing, such as only "**", falls back to the cleaned
            // reasoning text.
            if (result.isEmpty()) result = cleanText(reasoning.toString());
            if (result.isEmpty()) throw new AskException(-1, "搜题酱未返回内容，请重试");
            return result;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /** POST /dxkits/aisearch/web/session/create 创建会话，返回 sessionId。 */
    private static String createSession(String token) throws Exception {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(HOST + "/dxkits/aisearch/web/session/create").openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(20000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            conn.setRequestProperty("Cookie", "DXUSS=" + token);
            conn.setRequestProperty("Referer", HOST + "/ai-chat");
            conn.setRequestProperty("User-Agent", UA);
            OutputStream os = conn.getOutputStream();
            // Fixed form body; the session depends only on the cookie and these constant fields.
            os.write("reqFrom=browser&appId=collegepcpi&vc=1&vcname=1.0".getBytes("UTF-8"));
            os.close();
            int code = conn.getResponseCode();
            if (code == 401 || code == 403) throw new AskException(12, "登录已失效，请在主界面重新登录搜题酱");
            String body = read(code >= 200 && code < 300 ? conn.getInputStream() : conn.getErrorStream());
            JSONObject json = new JSONObject(body);
            // A missing errNo defaults to -1 and is treated as a failure.
            int errNo = json.optInt("errNo", -1);
            if (errNo == 12) throw new AskException(12, "登录已失效，请在主界面重新登录搜题酱");
            if (errNo != 0) throw new Exception("创建会话失败：" + errText(errNo, json.optString("errstr", "")));
            // Returns an empty sessionId when data has none; it is then passed on as it is.
            return json.getJSONObject("data").optString("sessionId", "");
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /** 清洗模型返回的 markdown/LaTeX。 */
    static String cleanText(String text) {
        // Order matters: line endings are normalized first so the (?m)^ patterns and the \n{3,}
        // collapse see only \n.
        if (text == null) return "";
        String cleaned = text.replace("\r\n", "\n").replace('\r', '\n');
        // Removes citation markers such as "^[1][2]^", including the optional trailing caret.
        cleaned = cleaned.replaceAll("\\^(\\[\\d+\\])+\\^?", "");
        cleaned = cleaned.replaceAll("\\[citation:[^\\]]*\\]", "");
        // Strips one to six leading '#' heading markers along with surrounding spaces or tabs at
        // the start of each line.
        cleaned = cleaned.replaceAll("(?m)^[ \\t]*#{1,6}[ \\t]*", "");
        cleaned = cleaned.replace("**", "");
        cleaned = cleaned.replace("__", "");
        cleaned = cleaned.replace("`", "");
        // Display math $$…$$ is unwrapped before single $…$, otherwise each $$ pair would be split
        // into two single-dollar matches.
        cleaned = cleaned.replaceAll("\\$\\$([^$]*)\\$\\$", "$1");
        cleaned = cleaned.replaceAll("\\$([^$\\n]+)\\$", "$1");
        cleaned = cleaned.replaceAll("\\\\text\\{([^{}]*)\\}", "$1");
        cleaned = cleaned.replaceAll("\\\\mathrm\\{([^{}]*)\\}", "$1");
        // Only flat fractions are rewritten: "\frac{a}{b}" becomes "(a)/(b)", while nested braces
        // are left as they are.
        cleaned = cleaned.replaceAll("\\\\frac\\{([^{}]*)\\}\\{([^{}]*)\\}", "($1)/($2)");
        // A command is replaced only when no letter follows it, so \left and \cdots keep their names.
        cleaned = cleaned.replaceAll("\\\\times(?![a-zA-Z])", "×")
                .replaceAll("\\\\cdot(?![a-zA-Z])", "·")
                .replaceAll("\\\\div(?![a-zA-Z])", "÷")
                .replaceAll("\\\\pm(?![a-zA-Z])", "±")
                .replaceAll("\\\\leq(?![a-zA-Z])", "≤")
                .replaceAll("\\\\le(?![a-zA-Z])", "≤")
                .replaceAll("\\\\geq(?![a-zA-Z])", "≥")
                .replaceAll("\\\\ge(?![a-zA-Z])", "≥")
                .replaceAll("\\\\neq(?![a-zA-Z])", "≠")
                .replaceAll("\\\\approx(?![a-zA-Z])", "≈")
                .replaceAll("\\\\rightarrow(?![a-zA-Z])", "→")
                .replaceAll("\\\\Rightarrow(?![a-zA-Z])", "⇒")
                .replace("\\%", "%");
        // List bullets '-', '*' or '+' at the start of a line become "· ", and the next line
        // removes '>' quote markers.
        cleaned = cleaned.replaceAll("(?m)^[ \\t]*[-*+][ \\t]+", "· ");
        cleaned = cleaned.replaceAll("(?m)^[ \\t]*>[ \\t]?", "");
        // Runs of three or more newlines shrink to one blank line.
        cleaned = cleaned.replaceAll("\\n{3,}", "\n\n");
        return cleaned.trim();
    }

    private static String errText(int errNo, String errStr) {
        // Known codes get fixed messages; any other code gives for example "搜题酱返回错误(7)：" followed
        // by errstr, or no suffix when errstr is empty.
        switch (errNo) {
            case 11: return "问题格式有误，请换一种问法";
            case 12: return "登录已失效，请在主界面重新登录搜题酱";
            case 15: return "提问过于频繁，请稍后再试";
            case 5: return "搜题酱服务暂时不可用，请稍后重试";
            default: return "搜题酱返回错误(" + errNo + ")" + (errStr == null || errStr.isEmpty() ? "" : "：" + errStr);
        }
    }

    private static String read(InputStream in) throws Exception {
        if (in == null) return "";
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        StringBuilder out = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) out.append(line);
        reader.close();
        return out.toString();
    }

    /**
     * Private constructor: the class only offers static methods.
     */
    private DxstClient() {}
}
