/*
 * Loads a binary pinyin dictionary from assets once per process and answers candidate queries for
 * full pinyin, initial-letter abbreviations and T9 digit strings. The blob holds two sorted key
 * tables whose records are binary-searched in place rather than decoded up front. Lookups gather
 * candidates from learned user maps, exact keys, longer keys sharing the prefix and abbreviations.
 * Each source adds a fixed boost, and the results are then sorted by score. learn counts repeated
 * Chinese fragments in text, spells them through a lazily loaded character table and swaps in
 * rebuilt user maps. Instances come from obtain or warmUp; peek only returns one that is already
 * built.
 */
package com.example.application;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * 离线拼音候选词典
 *
 * 从 assets 读取二进制词库（全拼/简拼两张有序键表），支持全拼、简拼与 T9 查询，
 * 并可从题库文本中学习自造词。
 */
public final class PinyinDict {

    private static final String TAG = "PinyinDict";

    private static final Charset ASCII = Charset.forName("US-ASCII");
    private static final Charset UTF8 = Charset.forName("UTF-8");
    /**
     * Caps how many consecutive keys after the lower bound prefixCands inspects, so a short prefix
     * such as a single letter stops after this many keys even when more would match.
     */
    private static final int PREFIX_KEYS = 150; // 前缀召回时最多扫描的键数
    private static final int T9_PREFIX_KEYS = 40; // T9 前缀召回时最多扫描的键数
    /**
     * Once this many complete digit-to-letter expansions have been evaluated, t9dfs stops
     * descending, which bounds the work for long digit strings.
     */
    private static final int T9_MAX_LEAVES = 400; // T9 展开叶节点上限
    private static final int USER_GRAM_MAX = 2500; // 每次学习最多收录的自造词数

    /**
     * Checked in learn after each non-CJK character; when the fragment count exceeds it, fragments
     * seen only once are dropped.
     */
    private static final int USER_MAP_PRUNE_AT = 120000; // 学习计数表超过此规模时清理低频项

    // 各来源候选的加分
    private static final int P_USER = 100; // 用户自造的全拼候选
    /**
     * Stored priorities run from 0 to 9, and user picks from 2 to 9, so each boost gives its
     * source a band that never overlaps another: user full 102-109, exact full 80-89, prefix
     * 40-49, user abbreviation 32-39, abbreviation 20-29.
     */
    private static final int P_FULL = 80; // 整键命中的全拼候选
    private static final int P_PREFIX = 40; // 前缀命中的候选
    private static final int P_UABBR = 30; // 用户自造的简拼候选
    private static final int P_ABBR = 20; // 简拼候选

    /**
     * Indexed by digit value; entries 0 and 1 are empty, and lookupT9 rejects those digits before
     * any indexing happens.
     */
    private static final String[] T9_LETTERS = {
            "", "", "abc", "def", "ghi", "jkl", "mno", "pqrs", "tuv", "wxyz"};

    /** 一条候选文本及其优先级。 */
    private static final class Cand {
        final String text;
        final int prio;

        Cand(String text, int prio) {
            this.text = text;
            this.prio = prio;
        }
    }

    /**
     * The whole dictionary file, with key records read from it directly. A record is one length
     * byte, that many ASCII key bytes, then the value area parsed by valueCands.
     */
    private final byte[] blob;
    /**
     * Offsets of each full-pinyin record relative to fullDataAt, in ascending key order; it has
     * fullCount + 1 entries, and the last one equals the byte size of the full data section.
     */
    private final int[] fullOff;
    private final int fullCount;
    private final int fullDataAt;
    /**
     * Same layout as fullOff, but for the abbreviation table and relative to abbrDataAt.
     */
    private final int[] abbrOff;
    private final int abbrCount;
    private final int abbrDataAt;

    /**
     * Valid syllables, which pretty uses to split pinyin strings.
     */
    private final HashSet<String> syllables = new HashSet<>();

    private volatile Map<Character, String[]> charTable; // 汉字 -> 读音，懒加载

    private final Context app;

    /**
     * Learned words keyed by full pinyin, at most eight per key with the most recently added
     * first; merge assigns a rebuilt map, and the field is volatile so query threads pick up the
     * new reference.
     */
    private volatile TreeMap<String, ArrayList<String>> userFull = new TreeMap<>();

    /**
     * Same as userFull, but keyed by the initials of each spelling.
     */
    private volatile TreeMap<String, ArrayList<String>> userAbbr = new TreeMap<>();

    private static volatile PinyinDict sInstance;

    /**
     * Set while a warmUp thread runs, so repeated warmUp calls don't start a second thread.
     */
    private static volatile boolean sLoading;

    private PinyinDict(Context app) throws Exception {
        this.app = app;
        blob = readAsset("kb_pinyin.bin");
        String magic = new String(blob, 0, 4, ASCII);
        if (!"TKKB".equals(magic)) throw new IllegalStateException("词库格式不认识");
        ByteBuffer bb = ByteBuffer.wrap(blob);
        // 文件头：偏移 8/12 为全拼/简拼键数，偏移表自 20 起，其后为两段键值数据
        this.fullCount = bb.getInt(8);
        this.abbrCount = bb.getInt(12);
        this.fullOff = new int[fullCount + 1];
        for (int i = 0; i <= fullCount; i++) fullOff[i] = bb.getInt(20 + i * 4);
        // Example: with fullCount 3 the full table occupies four ints at bytes 20 to 35, so the
        // abbreviation table starts at byte 36.
        int abbrPos = 20 + (fullCount + 1) * 4;
        this.abbrOff = new int[abbrCount + 1];
        for (int i = 0; i <= abbrCount; i++) abbrOff[i] = bb.getInt(abbrPos + i * 4);
        this.fullDataAt = abbrPos + (abbrCount + 1) * 4;
        // The abbreviation data follows the full data, whose length is the sentinel last entry of
        // fullOff.
        this.abbrDataAt = fullDataAt + fullOff[fullCount];
        // One syllable per line; blank lines are skipped.
        String[] ss = new String(readAsset("kb_syllables.txt"), UTF8).split("\n");
        for (String s : ss) {
            s = s.trim();
            if (!s.isEmpty()) syllables.add(s);
        }
        Log.i(TAG, "词库就绪：全拼 " + fullCount + " 键 / 简拼 " + abbrCount + " 键 / "
                + blob.length / 1024 + "KB / 音节 " + syllables.size());
    }

    /**
     * Returns the instance only if it is already built, otherwise null; it never triggers loading.
     */
    public static PinyinDict peek() {
        return sInstance;
    }

    /** 在后台线程预先加载词库。 */
    public static void warmUp(final Context app) {
        // Does nothing if the dictionary is already loaded or a preload is under way.
        if (sInstance != null || sLoading) return;
        sLoading = true;
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    obtain(app);
                } catch (Throwable e) {
                    Log.w(TAG, "词库预热失败：" + e);
                }
                // Cleared whether loading succeeded or failed, so a later warmUp can retry after a
                // failed preload.
                sLoading = false;
            }
        }, "pinyin-dict");
        t.setPriority(Thread.MIN_PRIORITY);
        t.start();
    }

    /**
     * Synchronized so that concurrent callers build at most one instance. On a construction
     * failure it logs and returns null, leaving sInstance null so the next call tries again.
     */
    public static synchronized PinyinDict obtain(Context app) {
        if (sInstance == null) {
            try {
                sInstance = new PinyinDict(app.getApplicationContext());
            } catch (Throwable e) {
                Log.w(TAG, "词库不可用：" + e);
                return null;
            }
        }
        return sInstance;
    }

    /**
     * Reads a whole asset into memory in 64 KB chunks; close errors are swallowed so they can't
     * replace the result or the read exception.
     */
    private byte[] readAsset(String name) throws Exception {
        InputStream in = app.getAssets().open(name);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream(in.available() + 8192);
            byte[] tmp = new byte[65536];
            int n;
            while ((n = in.read(tmp)) > 0) out.write(tmp, 0, n);
            return out.toByteArray();
        } finally {
            try {
                in.close();
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * 查拼音候选。
     *
     * @param input 全拼或简拼，大小写不限
     * @param limit 最多返回的候选数
     */
    public ArrayList<String> lookup(String input, int limit) {
        ArrayList<String> out = new ArrayList<>();
        if (input == null || input.length() == 0) return out;
        // Input case is ignored from here on; all later comparisons against this key are exact and
        // case-sensitive.
        String key = input.toLowerCase();
        ArrayList<Cand> cc = new ArrayList<>();
        HashSet<String> seen = new HashSet<>();
        // The order of the take calls matters. The seen set keeps a text at the score of the first
        // source that yields it, so a word found both as a user word and as an exact key stays in
        // the user band.
        take(cc, seen, userPicks(userFull, key), P_USER);
        List<Cand> exact = exactCands(fullOff, fullDataAt, fullCount, key);
        take(cc, seen, exact, P_FULL);
        prefixCands(cc, seen, key);
        take(cc, seen, userPicks(userAbbr, key), P_UABBR);
        take(cc, seen, exactCands(abbrOff, abbrDataAt, abbrCount, key), P_ABBR);

        // Collections.sort is stable, so candidates with equal scores keep the order in which
        // their sources were consulted.
        Collections.sort(cc, new Comparator<Cand>() {
            @Override
            public int compare(Cand a, Cand b) {
                return b.prio - a.prio;
            }
        });
        for (int i = 0; i < cc.size() && out.size() < limit; i++) out.add(cc.get(i).text);
        return out;
    }

    /**
     * Appends each candidate whose text hasn't been seen yet, adding boost to its stored priority;
     * later duplicates are dropped, not merged.
     */
    private void take(List<Cand> out, HashSet<String> seen, List<Cand> src, int boost) {
        for (int i = 0; i < src.size(); i++) {
            Cand c = src.get(i);
            if (seen.add(c.text)) out.add(new Cand(c.text, c.prio + boost));
        }
    }

    /**
     * T9 数字键查候选。
     *
     * @param digits 仅含 2~9 的数字串
     * @param limit 最多返回的候选数
     * @param bestKey 非空时追加得分最高的拼音（按音节分隔）
     */
    public ArrayList<String> lookupT9(String digits, int limit, StringBuilder bestKey) {
        ArrayList<String> out = new ArrayList<>();
        if (digits == null || digits.length() == 0) return out;
        for (int k = 0; k < digits.length(); k++) {
            char ch = digits.charAt(k);
            // Any character outside 2 to 9 yields an empty result rather than skipping that digit.
            if (ch < '2' || ch > '9') return out;
        }
        ArrayList<Cand> cc = new ArrayList<>();
        HashSet<String> seen = new HashSet<>();
        int[] count = { 0, -1 }; // [0]=已展开叶数 [1]=当前最高分
        String[] bestKeyOut = { null };
        // letters is a shared buffer reused at each depth; t9dfs overwrites position level before
        // it recurses.
        t9dfs(digits, 0, new char[digits.length()], cc, seen, count, bestKeyOut);
        Collections.sort(cc, new Comparator<Cand>() {
            @Override
            public int compare(Cand a, Cand b) {
                return b.prio - a.prio;
            }
        });
        for (int i = 0; i < cc.size() && out.size() < limit; i++) out.add(cc.get(i).text);
        // bestKey receives the leaf whose newly added candidates reached the highest score, split
        // into syllables by pretty.
        if (bestKey != null && bestKeyOut[0] != null) bestKey.append(pretty(bestKeyOut[0]));
        return out;
    }

    /** 逐位展开数字对应的字母，只沿词库中存在的键前缀深入，在叶节点收集候选。 */
    private void t9dfs(String digits, int level, char[] letters, List<Cand> cc, HashSet<String> seen, int[] count, String[] bestKey) {
        // The leaf cap is checked on entry, so branches already in progress stop once the budget
        // is spent.
        if (count[0] >= T9_MAX_LEAVES) return;
        if (level == digits.length()) {
            count[0]++;
            String word = new String(letters, 0, level);
            int before = cc.size();
            take(cc, seen, userPicks(userFull, word), P_USER);
            take(cc, seen, exactCands(fullOff, fullDataAt, fullCount, word) , P_FULL);
            t9Prefix(cc, seen, word);
            // bestP counts only candidates this leaf added, so texts already taken by an earlier
            // leaf don't count for it. A later leaf must score strictly higher to replace the best
            // key, so ties keep the first leaf in letter order.
            int bestP = -1;
            for (int i = before; i < cc.size(); i++) {
                if (cc.get(i).prio > bestP) bestP = cc.get(i).prio;
            }
            if (bestP > count[1]) {
                count[1] = bestP;
                bestKey[0] = word;
            }
            return;
        }
        String lets = T9_LETTERS[digits.charAt(level) - '0'];
        for (int i = 0; i < lets.length(); i++) {
            letters[level] = lets.charAt(i);
            if (!hasKeyPrefix(letters, level + 1)) continue; // 剪枝：无键以此为前缀
            t9dfs(digits, level + 1, letters, cc, seen, count, bestKey);
        }
    }

    /** 词库或用户全拼表中是否有以此为前缀的键。 */
    private boolean hasKeyPrefix(char[] ch, int len) {
        // Because keys are sorted, if any key starts with p then the first key not less than p
        // does, so checking that single key is enough; the same holds for ceilingKey in the user
        // map. A key shorter than len can't start with p, so its length is checked before its
        // bytes are compared.
        String p = new String(ch, 0, len);
        int i = lowerBound(fullOff, fullDataAt, fullCount, p);
        if (i < fullCount) {
            int off = fullDataAt + fullOff[i];
            if ((blob[off] & 0xFF) >= len && new String(blob, off + 1, len, ASCII).equals(p)) return true;
        }
        String uk = userFull.ceilingKey(p);
        return uk != null && uk.startsWith(p);
    }

    /** T9 前缀召回：每个更长的键只取首个候选。 */
    private void t9Prefix(List<Cand> cc, HashSet<String> seen, String pre) {
        // Takes one candidate per key where prefixCands takes two, and scans fewer keys, since it
        // runs once per T9 leaf.
        int i = lowerBound(fullOff, fullDataAt, fullCount, pre);
        for (int n = 0, j = i; j < fullCount && n < T9_PREFIX_KEYS; j++, n++) {
            int off = fullDataAt + fullOff[j];
            int kl = blob[off] & 0xFF;
            String k = new String(blob, off + 1, kl, ASCII);
            // In sorted order, the first non-matching key ends the run of keys that share this
            // prefix.
            if (!k.startsWith(pre)) break;
            if (k.length() == pre.length()) continue; // 整键已由 exactCands 处理
            List<Cand> vc = valueCands(off + 1 + kl, 1);
            if (!vc.isEmpty() && seen.add(vc.get(0).text)) cc.add(new Cand(vc.get(0).text, vc.get(0).prio + P_PREFIX));
        }
    }

    /** 前缀召回：每个更长的键取前两个候选。 */
    private void prefixCands(List<Cand> out, HashSet<String> seen, String pre) {
        int i = lowerBound(fullOff, fullDataAt, fullCount, pre);
        for (int n = 0, j = i; j < fullCount && n < PREFIX_KEYS; j++, n++) {
            int off = fullDataAt + fullOff[j];
            int kl = blob[off] & 0xFF;
            String k = new String(blob, off + 1, kl, ASCII);
            if (!k.startsWith(pre)) break;
            if (k.length() == pre.length()) continue; // 整键已由 exactCands 处理
            List<Cand> vc = valueCands(off + 1 + kl, 2);
            for (int ii = 0; ii < vc.size(); ii++) {
                Cand c = vc.get(ii);
                if (seen.add(c.text)) out.add(new Cand(c.text, c.prio + P_PREFIX));
            }
        }
    }

    /**
     * Returns all values of the key equal to key, or an empty list when the lower bound is past
     * the end or is a different key. The length check avoids decoding a key that can't match.
     */
    private ArrayList<Cand> exactCands(int[] offs, int dataAt, int count, String key) {
        ArrayList<Cand> r = new ArrayList<>();
        int i = lowerBound(offs, dataAt, count, key);
        if (i >= count) return r;
        int off = dataAt + offs[i];
        int kl = blob[off] & 0xFF;
        if (kl != key.length() || !new String(blob, off + 1, kl, ASCII).equals(key)) return r;
        return valueCands(off + 1 + kl, 0);
    }

    /** 解析值区：两字节长度，其后按行存放候选，每行首字节为 0~9 的优先级；max<=0 表示不限条数。 */
    private ArrayList<Cand> valueCands(int vAt, int max) {
        ArrayList<Cand> r = new ArrayList<>();
        // The value length is two big-endian bytes, so one key's value area is at most 65535
        // bytes.
        int vlen = ((blob[vAt] & 0xFF) << 8) | (blob[vAt + 1] & 0xFF);
        int p = vAt + 2, e = p + vlen;
        while (p < e && (max <= 0 || r.size() < max)) {
            int ln = p;
            while (ln < e && blob[ln] != '\n') ln++;
            // Lines shorter than two bytes have no text after the priority digit and are skipped,
            // and a non-digit first byte gets priority 0. Example: the byte '7' followed by UTF-8
            // text gives a Cand with prio 7 and that text.
            if (ln - p >= 2) {
                int prio = blob[p] - '0';
                if (prio < 0 || prio > 9) prio = 0;
                r.add(new Cand(new String(blob, p + 1, ln - p - 1, UTF8), prio));
            }
            // Skips past the newline; the last line may end at e without one.
            p = ln + 1;
        }
        return r;
    }

    /** 用户词按加入先后给 9、8、7… 的优先级。 */
    private static List<Cand> userPicks(TreeMap<String, ArrayList<String>> map, String key) {
        ArrayList<String> picks = map.get(key);
        ArrayList<Cand> out = new ArrayList<>();
        if (picks == null) return out;
        // Example: three learned words give priorities 9, 8 and 7; putUser keeps at most eight, so
        // the lowest is 2.
        for (int i = 0; i < picks.size(); i++) out.add(new Cand(picks.get(i), 9 - i));
        return out;
    }

    /** 返回第一个不小于 key 的键下标。 */
    private int lowerBound(int[] offs, int dataAt, int count, String key) {
        // Precondition: the table's keys are in ascending String.compareTo order. Returns count
        // when every key is smaller. Example: with keys a, ai, an, the key "ai" gives 1 and "b"
        // gives 3.
        int lo = 0, hi = count - 1;
        while (lo <= hi) {
            int mid = (lo + hi) >>> 1;
            int off = dataAt + offs[mid];
            int kl = blob[off] & 0xFF;
            int cmp = new String(blob, off + 1, kl, ASCII).compareTo(key);
            if (cmp < 0) lo = mid + 1;
            else hi = mid - 1;
        }
        return lo;
    }

    /** 按最长音节匹配把拼音串切分并以空格分隔。 */
    public String pretty(String s) {
        if (s == null || s.isEmpty()) return "";
        StringBuilder b = new StringBuilder();
        int i = 0;
        while (i < s.length()) {
            // Greedy: tries candidates from six letters down to two and takes the first that is a
            // known syllable. Example: if zhong and guo are in the syllable set, "zhongguo"
            // becomes "zhong guo".
            int max = Math.min(6, s.length() - i), len = 0;
            for (int l = max; l >= 2 && len == 0; l--)
                if (syllables.contains(s.substring(i, i + l))) len = l;
            if (len == 0) len = 1; // 无匹配音节时单字母成段
            if (b.length() > 0) b.append(' ');
            b.append(s, i, i + len);
            i += len;
        }
        return b.toString();
    }

    /**
     * Takes the initial letter of each segment from pretty, so "zhong guo" gives "zg"; this is the
     * abbreviation key for learned words.
     */
    private String initials(String s) {
        StringBuilder b = new StringBuilder();
        for (String seg : pretty(s).split(" ")) if (seg.length() > 0) b.append(seg.charAt(0));
        return b.toString();
    }

    /**
     * 从文本中统计连续汉字的 2~5 字片段，把出现两次以上的收录为用户词。
     */
    public void learn(String text) {
        // Texts shorter than four characters are ignored.
        if (text == null || text.length() < 4) return;
        HashMap<String, Integer> freq = new HashMap<>();
        int runStart = -1;
        // Runs one past the end so that a CJK run reaching the end of the text is flushed inside
        // the loop.
        for (int i = 0; i <= text.length(); i++) {
            boolean cjk = i < text.length() && isCjk(text.charAt(i));
            if (cjk) {
                if (runStart < 0) runStart = i;
            } else {
                if (runStart >= 0) {
                    harvest(text, runStart, i, freq);
                    runStart = -1;
                }
                if (freq.size() > USER_MAP_PRUNE_AT) prune(freq);
            }
        }
        harvest(text, runStart < 0 ? text.length() : runStart, text.length(), freq);
        merge(freq);
    }

    private static boolean isCjk(char c) {
        // Accepts only the basic CJK Unified Ideographs block; punctuation, Latin letters and
        // extension-block characters end a run.
        return c >= '一' && c <= '鿿';
    }

    /**
     * Counts every overlapping substring of length 2 to 5 inside [a, b). Example: a
     * three-character run ABC adds AB, BC and ABC once each.
     */
    private static void harvest(String text, int a, int b, HashMap<String, Integer> freq) {
        if (a < 0 || b < 0) return;
        int len = b - a;
        if (len < 2) return;
        int lmax = Math.min(5, len);
        for (int l = 2; l <= lmax; l++) {
            for (int i = a; i + l <= b; i++) {
                String g = text.substring(i, i + l);
                Integer c = freq.get(g);
                freq.put(g, c == null ? 1 : c + 1);
            }
        }
    }

    private static void prune(HashMap<String, Integer> freq) {
        Iterator<Map.Entry<String, Integer>> it = freq.entrySet().iterator();
        while (it.hasNext()) if (it.next().getValue() < 2) it.remove(); // 丢弃只出现一次的片段
    }

    private void merge(HashMap<String, Integer> freq) {
        // Without a character table no spelling can be built, so nothing is learned.
        Map<Character, String[]> ct = charTable();
        if (ct == null || ct.isEmpty() || freq.isEmpty()) return;
        List<Map.Entry<String, Integer>> es = new ArrayList<>(freq.entrySet());
        Collections.sort(es, new Comparator<Map.Entry<String, Integer>>() {
            @Override
            public int compare(Map.Entry<String, Integer> a, Map.Entry<String, Integer> b) {
                return b.getValue() - a.getValue();
            }
        });
        // Updates go into new TreeMap copies, which replace the fields only after the loop.
        TreeMap<String, ArrayList<String>> uf = new TreeMap<>(userFull);
        TreeMap<String, ArrayList<String>> ua = new TreeMap<>(userAbbr);
        int n = 0;
        for (int i = 0; i < es.size() && n < USER_GRAM_MAX; i++) {
            Map.Entry<String, Integer> e = es.get(i);
            if (e.getValue() < 2) break; // 已按频次降序，其后都只出现一次
            ArrayList<String> sps = spellings(e.getKey(), ct);
            // Fragments containing a character with no known reading are skipped and don't count
            // toward USER_GRAM_MAX.
            if (sps.isEmpty()) continue;
            for (int j = 0; j < sps.size(); j++) {
                // Each spelling registers the word under both its full pinyin and its initials.
                putUser(uf, sps.get(j), e.getKey());
                putUser(ua, initials(sps.get(j)), e.getKey());
            }
            n++;
        }
        userFull = uf;
        userAbbr = ua;
        Log.i(TAG, "题库自造词 " + n + " 条（累计 " + uf.size() + " 键）");
    }

    private static void putUser(TreeMap<String, ArrayList<String>> map, String key, String word) {
        // Keys shorter than 2 or longer than 18 letters are not stored. A new word goes to the
        // front, an already present word keeps its place, and beyond eight words the oldest is
        // removed.
        if (key == null || key.length() < 2 || key.length() > 18) return;
        // The list is copied before it changes, so readers of the old map never see it edited.
        ArrayList<String> l = map.get(key);
        l = l == null ? new ArrayList<String>() : new ArrayList<>(l);
        map.put(key, l);
        if (!l.contains(word)) {
            l.add(0, word);
            if (l.size() > 8) l.remove(l.size() - 1); // 每键最多保留 8 个词
        }
    }

    private static ArrayList<String> spellings(String word, Map<Character, String[]> ct) {
        ArrayList<String> out = new ArrayList<>();
        ArrayList<String[]> chars = new ArrayList<>();
        for (int i = 0; i < word.length(); i++) {
            String[] ys = ct.get(word.charAt(i));
            if (ys == null || ys.length == 0) return out; // 有字查不到读音则放弃
            chars.add(ys.length > 2 ? new String[] { ys[0], ys[1] } : ys); // 每字最多取两个读音
        }
        combine(chars, 0, "", out);
        return out;
    }

    private static void combine(List<String[]> chars, int idx, String cur, ArrayList<String> out) {
        if (out.size() >= 6) return; // 最多 6 种拼法
        if (idx == chars.size()) {
            out.add(cur);
            return;
        }
        // Walks readings depth-first in table order, so the first six combinations are the ones
        // kept. Example: three characters with two readings each would give eight spellings, but
        // only six are added.
        for (String y : chars.get(idx)) combine(chars, idx + 1, cur + y, out);
    }

    /** 懒加载字表（每行：汉字、制表符、空格分隔的读音）；加载失败时不缓存。 */
    private Map<Character, String[]> charTable() {
        Map<Character, String[]> ct = charTable;
        if (ct != null) return ct;
        HashMap<Character, String[]> m = new HashMap<>();
        try {
            String[] lines = new String(readAsset("kb_char.txt"), UTF8).split("\n");
            for (int i = 0; i < lines.length; i++) {
                int tab = lines[i].indexOf('\t');
                // A line needs a tab after at least one character. The key is the line's first
                // char, and the readings are what follows the tab, trimmed and split on single
                // spaces.
                if (tab > 0) m.put(lines[i].charAt(0), lines[i].substring(tab + 1).trim().split(" "));
            }
        } catch (Throwable e) {
            Log.w(TAG, "字表缺失：" + e);
            // The map is returned but not cached, so the next call reads the asset again.
            return m;
        }
        charTable = m;
        return m;
    }

    /** 当前用户全拼键数。 */
    public int userKeyCount() {
        return userFull.size();
    }
}
