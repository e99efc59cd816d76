/*
 * Checks PinyinDict lookups against the dictionary shipped in the app's assets: full pinyin, upper
 * case, abbreviations, prefixes, nine-key digit input, and words learned from text. The dictionary
 * is obtained once per test instance through PinyinDict.obtain, and each test reads it through
 * lookup, lookupT9, pretty and learn.
 */
package com.example.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** 悬浮键盘依赖的词库规则（随包发布的 assets）。 */
@RunWith(RobolectricTestRunner.class)
public class PinyinDictTest {

    private final PinyinDict dict = PinyinDict.obtain(RuntimeEnvironment.getApplication());

    @Test
    public void fullAbbreviationPrefixAndUpperCaseLookups() {
        assertNotNull(dict);
        assertEquals("中国", dict.lookup("zhongguo", 18).get(0));
        assertEquals("中国", dict.lookup("ZHONGGUO", 18).get(0));
        // The abbreviation zg puts 中国 among the first five candidates.
        assertTrue(dict.lookup("zg", 18).subList(0, 5).contains("中国"));
        assertTrue(dict.lookup("zhongg", 18).contains("中国"));
        // pretty splits run-together pinyin into syllables separated by spaces.
        assertEquals("zhong guo", dict.pretty("zhongguo"));
    }

    @Test
    public void nineKeyDigitsGiveCandidatesAndBestKey() {
        StringBuilder best = new StringBuilder();
        // On a phone keypad, the digits 94664486 spell zhongguo; best receives that reading split
        // into syllables.
        assertEquals("中国", dict.lookupT9("94664486", 18, best).get(0));
        assertEquals("zhong guo", best.toString());
        // Both sequences contain a 0 or a 1, keys that carry no letters, and they give no
        // candidates; a null best is accepted.
        assertTrue(dict.lookupT9("9406", 18, null).isEmpty());
        assertTrue(dict.lookupT9("4126", 18, null).isEmpty());
    }

    @Test
    public void learnedWordBecomesFirstCandidate() {
        assertFalse(dict.lookup("tijiang", 18).contains("题酱"));
        // learn takes running text, and 题酱, which appears three times, becomes the top candidate
        // for tijiang and is reachable by tj.
        dict.learn("搜题酱答题很快。搜题酱也能看图，题酱二字。");
        List<String> full = dict.lookup("tijiang", 18);
        assertEquals("题酱", full.get(0));
        assertTrue(dict.lookup("tj", 18).contains("题酱"));
    }
}
