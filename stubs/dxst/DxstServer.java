/*
 * Stand-in for the online answering service (搜题酱) that DxstClient talks to: a small HTTP server on
 * loopback with the four endpoints the client calls, in the request and response shapes it uses.
 * It accepts only the DXUSS cookie it was started with (HTTP 401, errNo 12 otherwise). It cannot
 * think: every answer is computed from the request (the question's text, the image's size).
 * Start it in-process with DxstServer.start(port, token), or from the shell:
 *   java stubs/dxst/DxstServer.java <port|0> <token>
 */
package dxst;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public final class DxstServer {

    private static final AtomicInteger SESSIONS = new AtomicInteger();

    private DxstServer() {}

    /** Starts the server on loopback (port 0 picks a free one) and returns its port. */
    public static int start(int port, final String token) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "dxst-stand-in");
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/", ex -> {
            try {
                handle(ex, token);
            } catch (Exception e) {
                send(ex, 500, "application/json", "{\"errNo\":5,\"errstr\":\"" + esc(String.valueOf(e)) + "\"}");
            } finally {
                ex.close();
            }
        });
        server.start();
        return server.getAddress().getPort();
    }

    public static void main(String[] args) throws IOException {
        int port = start(Integer.parseInt(args[0]), args[1]);
        System.out.println("搜题酱替身：http://127.0.0.1:" + port + "（-Ddxst.host=http://127.0.0.1:" + port + "）");
    }

    private static void handle(HttpExchange ex, String token) throws IOException {
        String cookie = String.valueOf(ex.getRequestHeaders().getFirst("Cookie"));
        if (!(";" + cookie.replace(" ", "") + ";").contains(";DXUSS=" + token + ";")) {
            send(ex, 401, "application/json", "{\"errNo\":12,\"errstr\":\"未登录\"}");
            return;
        }
        String path = ex.getRequestURI().getPath();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        switch (path) {
            case "/dxapp/pc/userinfo":
                String name = "用户" + token.substring(0, Math.min(4, token.length()));
                send(ex, 200, "application/json", "{\"errNo\":0,\"data\":{\"uname\":\"" + esc(name)
                        + "\",\"uid\":" + (token.hashCode() & 0x7fffffff) + "}}");
                return;
            case "/dxkits/aisearch/web/session/create":
                send(ex, 200, "application/json", "{\"errNo\":0,\"data\":{\"sessionId\":\"s"
                        + SESSIONS.incrementAndGet() + "-" + System.nanoTime() + "\"}}");
                return;
            case "/dxkits/aisearch/web/askstream": {
                Map<String, String> q = form(ex.getRequestURI().getRawQuery());
                String text = jsonString(q.get("questionData"), "text");
                boolean web = "260".equals(q.get("messageCategory"));
                StringBuilder sse = new StringBuilder();
                if (!web && !text.matches("(?s).*[\\p{L}\\d].*")) {
                    event(sse, "error", "{\"errNo\":11,\"errstr\":\"问题格式有误\"}");
                } else {
                    notifications(sse, answer(text, web));
                }
                event(sse, "finish", "{\"errNo\":0}");
                send(ex, 200, "text/event-stream", sse.toString());
                return;
            }
            case "/dxai/submit/web/aisearch": {
                byte[] jpeg = Base64.getDecoder().decode(form(body).get("image"));
                BufferedImage img = ImageIO.read(new ByteArrayInputStream(jpeg));
                StringBuilder sse = new StringBuilder();
                if (img == null) {
                    event(sse, "error", "{\"errNo\":11,\"errstr\":\"图片无法识别\"}");
                } else {
                    String seen = "图中题目（" + img.getWidth() + "×" + img.getHeight() + " 像素）";
                    event(sse, "question", "{\"errNo\":0,\"data\":{\"content\":{\"moreQues\":[{\"text\":\""
                            + esc(seen) + "\"}]}}}");
                    notifications(sse, "## 识图结果\n图片宽 **" + img.getWidth() + "**、高 **" + img.getHeight()
                            + "**，共 $" + ((long) img.getWidth() * img.getHeight()) + "$ 像素。");
                }
                event(sse, "finish", "{\"errNo\":0}");
                send(ex, 200, "text/event-stream", sse.toString());
                return;
            }
            default:
                send(ex, 404, "application/json", "{\"errNo\":404,\"errstr\":\"" + esc(path) + "\"}");
        }
    }

    /** 由题目算出的回答：能算的四则运算给出结果，其余复述题目与字数。 */
    private static String answer(String text, boolean web) {
        StringBuilder a = new StringBuilder(web ? "### 网页搜索\n" : "### 解答\n");
        a.append("题目：**").append(text).append("**（").append(text.length()).append(" 字）\n");
        Matcher m = Pattern.compile("(-?\\d+)\\s*([+\\-*/×÷])\\s*(-?\\d+)").matcher(text);
        if (m.find()) {
            long x = Long.parseLong(m.group(1)), y = Long.parseLong(m.group(3));
            String op = m.group(2);
            String r = op.equals("+") ? String.valueOf(x + y) : op.equals("-") ? String.valueOf(x - y)
                    : op.equals("*") || op.equals("×") ? String.valueOf(x * y)
                    : y == 0 ? "无意义" : "\\frac{" + x + "}{" + y + "}";
            a.append("- 计算：$").append(x).append(' ').append(op).append(' ').append(y).append(" = ")
                    .append(r).append("$\n");
        } else {
            a.append("- 关键词：").append(text.trim().split("[\\s，。？?]+")[0]).append("\n");
        }
        return a.toString();
    }

    /** 回答按几个字一段拆成多条 notification 事件。 */
    private static void notifications(StringBuilder sse, String answer) {
        for (int i = 0; i < answer.length(); i += 7) {
            String part = answer.substring(i, Math.min(answer.length(), i + 7));
            event(sse, "notification", "{\"errNo\":0,\"data\":{\"content\":{\"text\":\"" + esc(part) + "\"}}}");
        }
    }

    private static void event(StringBuilder sse, String name, String data) {
        sse.append("event: ").append(name).append('\n').append("data: ").append(data).append("\n\n");
    }

    private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
        ex.sendResponseHeaders(code, b.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(b);
        }
    }

    private static Map<String, String> form(String s) {
        Map<String, String> m = new HashMap<>();
        if (s == null) return m;
        for (String kv : s.split("&")) {
            int eq = kv.indexOf('=');
            if (eq > 0) m.put(kv.substring(0, eq), URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    /** 从一段 JSON 里取出某个字符串字段的值（处理 org.json 会写出的转义）。 */
    private static String jsonString(String json, String key) {
        if (json == null) return "";
        int at = json.indexOf("\"" + key + "\"");
        if (at < 0) return "";
        int i = json.indexOf('"', json.indexOf(':', at) + 1) + 1;
        StringBuilder out = new StringBuilder();
        for (; i < json.length() && json.charAt(i) != '"'; i++) {
            char c = json.charAt(i);
            if (c != '\\') {
                out.append(c);
                continue;
            }
            char e = json.charAt(++i);
            switch (e) {
                case 'n': out.append('\n'); break;
                case 't': out.append('\t'); break;
                case 'r': out.append('\r'); break;
                case 'b': out.append('\b'); break;
                case 'f': out.append('\f'); break;
                case 'u': out.append((char) Integer.parseInt(json.substring(i + 1, i + 5), 16)); i += 4; break;
                default: out.append(e);
            }
        }
        return out.toString();
    }

    private static String esc(String s) {
        StringBuilder b = new StringBuilder();
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') b.append('\\').append(c);
            else if (c == '\n') b.append("\\n");
            else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
            else b.append(c);
        }
        return b.toString();
    }
}
