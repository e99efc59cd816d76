/*
 * Checks FileParser's rules for turning imported files into lists of Question. The parse helpers
 * write the bytes to a file in the app cache directory and parse it through a file Uri, passing
 * the same name, so the file's extension decides the format. flat joins the stem, four options and
 * answer with |, so one equality checks a whole question. The tests cover header mapping, loose
 * text lines, Markdown tables and mixed separators, CSV quoting, GB18030 text, DOCX tables, and
 * the messages for unreadable DOC and invalid DOCX files.
 */
package com.example.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/** J3 所依赖的解析规则。 */
@RunWith(RobolectricTestRunner.class)
public class FileParserTest {

    private static List<Question> parse(String name, byte[] data) throws Exception {
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        Files.write(f.toPath(), data);
        return FileParser.parse(RuntimeEnvironment.getApplication(), Uri.fromFile(f), name);
    }

    private static List<Question> parse(String name, String text) throws Exception {
        return parse(name, text.getBytes(StandardCharsets.UTF_8));
    }

    /** 题干|A|B|C|D|答案。 */
    private static String flat(Question q) {
        // Missing options show as empty segments, so a question with only A and B ends in "|||"
        // before the answer.
        return q.stem + "|" + q.optionA + "|" + q.optionB + "|" + q.optionC + "|" + q.optionD + "|" + q.answer;
    }

    @Test
    public void headerRowIsMappedByNameAndRowsWithoutQuestionDrop() throws Exception {
        // The header mixes names (正确答案：, 选项D, Option C, a bare B, 选项A, 题干) in shuffled order, yet
        // every column lands in its field. The second data row has an empty stem and is dropped,
        // which leaves one question.
        List<Question> qs = parse("h.csv", "正确答案：,选项D,Option C,B,选项A,题干\nB,4,3,2,1,1+1=?\nA,x,y,z,w,\n");
        assertEquals(1, qs.size());
        assertEquals("1+1=?|1|2|3|4|B", flat(qs.get(0)));
    }

    @Test
    public void looseLinesWithOptionLettersAndAnswer() throws Exception {
        // Options are found by a letter followed by '.', '、', '：' or a full-width '．'. The answer
        // comes after 答案： or a case-insensitive answer:. CRLF endings and blank lines produce no
        // question.
        List<Question> qs = parse("loose.txt", "1. 地球的形状 A.方形 B、球体 C：扁平 D. 圆柱 答案：B\r\n\r\n"
                + "光年是什么单位 A．时间 B．长度 answer: b\n"
                + "Apple 的中文名 A.苹果 B.香蕉 答案：A\n哪些是偶数 A.2 B.3 C.4 D.6 答案：ACD\n");
        // The leading "1. " number stays part of the stem.
        assertEquals("1. 地球的形状|方形|球体|扁平|圆柱|B", flat(qs.get(0)));
        // Missing C and D become empty, and the answer keeps its lower-case b.
        assertEquals("光年是什么单位|时间|长度|||b", flat(qs.get(1)));
        // The capital A starting "Apple" stays in the stem instead of starting an option.
        assertEquals("Apple 的中文名|苹果|香蕉|||A", flat(qs.get(2)));
        // Multi-letter answers such as ACD are kept whole.
        assertEquals("哪些是偶数|2|3|4|6|ACD", flat(qs.get(3)));
    }

    @Test
    public void markdownTabPipeAndFullWidthCommaRows() throws Exception {
        // Both the header row and the alignment row of --- and :-: are skipped, which leaves one
        // question.
        List<Question> md = parse("t.md", "| 题目 | A | B | C | D | 答案 |\n| --- | :-: | --- | --- | --- | --- |\n"
                + "| 2+2=? | 3 | 4 | 5 | 6 | B |\n");
        assertEquals(1, md.size());
        assertEquals("2+2=?|3|4|5|6|B", flat(md.get(0)));
        // Without a header, the pipe row is read by position.
        List<Question> bare = parse("n.md", "| 3+3=? | 5 | 6 | 7 | 8 | B |\n");
        assertEquals("3+3=?|5|6|7|8|B", flat(bare.get(0)));

        // One file can mix tab, | and full-width comma separators line by line, and each line is
        // split by its own separator.
        List<Question> mixed = parse("m.tsv", "天空的颜色\t蓝\t红\t绿\t黄\tA\n草的颜色|红|绿|蓝|黄|B\n雪的颜色，黑，灰，白，紫，C\n");
        assertEquals(3, mixed.size());
        assertEquals("天空的颜色|蓝|红|绿|黄|A", flat(mixed.get(0)));
        assertEquals("草的颜色|红|绿|蓝|黄|B", flat(mixed.get(1)));
        assertEquals("雪的颜色|黑|灰|白|紫|C", flat(mixed.get(2)));
    }

    @Test
    public void quotedCsvAndGb18030Text() throws Exception {
        // CSV quoting rules apply: a doubled quote becomes one quote, and a comma inside quotes
        // stays in the field.
        List<Question> csv = parse("q.csv", "\"他说\"\"你好\"\",然后走了\",甲,\"乙,丙\",丁,戊,A\n");
        assertEquals("他说\"你好\",然后走了|甲|乙,丙|丁|戊|A", flat(csv.get(0)));

        // GB18030 bytes, not UTF-8, still decode correctly for a .txt file.
        List<Question> gb = parse("gb.txt", "中国的首都 A.北京 B.上海 C.广州 D.深圳 答案：A\n".getBytes(Charset.forName("GB18030")));
        assertEquals("中国的首都|北京|上海|广州|深圳|A", flat(gb.get(0)));
    }

    @Test
    public void docxTableRowsBecomeQuestions() throws Exception {
        // The paragraph before the table adds text of its own, so only the last parsed question is
        // checked.
        StringBuilder body = new StringBuilder("<w:document><w:body><w:p><w:r><w:t>期中练习</w:t></w:r></w:p><w:tbl>");
        String[][] rows = {{"题目", "A", "B", "C", "D", "答案"}, {"3×3=?", "6", "9", "12", "33", "B"}};
        for (String[] r : rows) {
            body.append("<w:tr>");
            for (String c : r) body.append("<w:tc><w:p><w:r><w:t>").append(c).append("</w:t></w:r></w:p></w:tc>");
            body.append("</w:tr>");
        }
        body.append("</w:tbl></w:body></w:document>");
        // Ui.zip packs a single word/document.xml entry, which is enough to be read as a DOCX.
        List<Question> qs = parse("d.docx", Ui.zip("word/document.xml", body.toString()));
        assertEquals("3×3=?|6|9|12|33|B", flat(qs.get(qs.size() - 1)));
    }

    @Test
    public void legacyDocWithoutTextAndBadDocxAreErrors() throws Exception {
        try {
            // Eight bytes with no extractable text under a .doc name must throw, with a message
            // suggesting DOCX, TXT or CSV.
            parse("scan.doc", new byte[]{0, 1, 2, 3, 0, 5, 6, 7});
            fail();
        } catch (Exception e) {
            assertEquals("DOC 仅支持可提取文字的文档；扫描件/复杂排版请另存为 DOCX、TXT 或 CSV", e.getMessage());
        }
        try {
            // A zip without word/document.xml is rejected as not a valid DOCX.
            parse("x.docx", Ui.zip("other.xml", "<a/>"));
            fail();
        } catch (Exception e) {
            assertEquals("不是有效 DOCX 文档", e.getMessage());
        }
    }
}
