/*
 * Turns an uploaded file into a list of Question objects. The whole content URI is read into
 * memory and sent to a reader chosen by file extension. XLSX and DOCX are unzipped in memory and
 * parsed with SAX. Legacy XLS uses JExcel through reflection when that library is present;
 * otherwise it, like DOC, is reduced to printable text. Every path ends in rowsToQuestions, which
 * uses named header columns when the first row has a question column, and otherwise reads each row
 * by position or by option-letter patterns.
 */
package com.example.application;

import android.content.Context;
import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/** Imports questions from spreadsheet, document and plain-text files. */
public class FileParser {
    public static List<Question> parse(Context c, Uri u, String name) throws Exception {
        // A null name becomes the empty string, matches no extension and ends in the
        // unsupported-format exception; the full content is still read first.
        String n = name == null ? "" : name.toLowerCase(Locale.US);
        // openInputStream can return null for some providers, and readAll turns that into an
        // IOException instead of a NullPointerException.
        byte[] data = readAll(c.getContentResolver().openInputStream(u));
        if (n.endsWith(".xlsx")) return parseXlsx(data);
        if (n.endsWith(".xls")) return parseXls(c, u, data);
        if (n.endsWith(".docx")) return parseDocx(data);
        if (n.endsWith(".doc")) return parseDoc(data);
        if (n.endsWith(".csv") || n.endsWith(".txt") || n.endsWith(".tsv") || n.endsWith(".md"))
            return rowsToQuestions(parseTextRows(decodeText(data)));
        throw new Exception("暂不支持：" + name + "（可尝试另存为 TXT、CSV 或 DOCX）");
    }

    private static byte[] readAll(InputStream in) throws IOException {
        if (in == null) throw new IOException("无法读取文件");
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        byte[] b = new byte[8192]; int r;
        while ((r = in.read(b)) != -1) os.write(b, 0, r);
        in.close(); return os.toByteArray();
    }

    /** Decodes as UTF-8, falling back to GB18030 when replacement characters appear. */
    private static String decodeText(byte[] data) throws Exception {
        String s = new String(data, "UTF-8");
        // One U+FFFD anywhere in the UTF-8 result re-decodes the entire buffer as GB18030, so a
        // file mixing encodings is read wholly as GB18030.
        if (s.indexOf('\ufffd') >= 0) s = new String(data, "GB18030");
        // Removes every U+FEFF, not only a leading byte-order mark.
        return s.replace("\ufeff", "");
    }

    static List<List<String>> parseTextRows(String text) {
        List<List<String>> rows = new ArrayList<>();
        // Removing CR makes CRLF files split cleanly on LF; blank or whitespace-only lines never
        // produce rows.
        for (String line : text.replace("\r", "").split("\n")) {
            line = line.trim(); if (line.isEmpty()) continue;
            // skip Markdown table separator lines
            if (line.matches("^[| :\\-]+$")) continue;
            // The separator is chosen per line, so one file may mix tab, pipe and comma lines.
            char sep = detectSeparator(line);
            // A Markdown row's outer pipes are dropped, so "| Q | A |" splits as ["Q", "A"]; the -1
            // limit keeps other empty fields. Only comma lines go through the quote-aware splitter.
            if (sep == '|') line = line.replaceAll("^\\||\\|$", "");
            String[] parts = sep == ',' ? splitCsv(line).toArray(new String[0]) : line.split(Pattern.quote(String.valueOf(sep)), -1);
            List<String> r = new ArrayList<>();
            for (String p : parts) r.add(clean(p));
            if (!r.isEmpty()) rows.add(r);
        }
        return rows;
    }

    /**
     * Priority is tab, then pipe, then full-width comma (only when no ASCII comma is present),
     * then comma. A line with none of these becomes a single-cell row.
     */
    private static char detectSeparator(String line) {
        if (line.indexOf('\t') >= 0) return '\t';
        if (line.indexOf('|') >= 0) return '|';
        if (line.indexOf('，') >= 0 && line.indexOf(',') < 0) return '，';
        return ',';
    }

    /**
     * A quote toggles quoted mode, a doubled quote inside quotes yields one literal quote, and
     * commas inside quotes stay in the field. Example: `"a,""b""",c` gives [`a,"b"`, `c`]. An
     * unclosed quote puts the rest of the line into the last field.
     */
    private static List<String> splitCsv(String line) {
        List<String> out = new ArrayList<>(); StringBuilder cur = new StringBuilder(); boolean q = false;
        for (int i=0;i<line.length();i++) { char ch=line.charAt(i);
            if (ch=='"') { if (q && i+1<line.length() && line.charAt(i+1)=='"') { cur.append('"'); i++; } else q=!q; }
            else if (ch==','&&!q) { out.add(cur.toString()); cur.setLength(0); } else cur.append(ch);
        }
        out.add(cur.toString()); return out;
    }

    private static List<List<String>> xlsxRows(byte[] data) throws Exception {
        Map<String,byte[]> entries = zipEntries(data);
        List<String> shared = entries.containsKey("xl/sharedStrings.xml") ? parseShared(entries.get("xl/sharedStrings.xml")) : new ArrayList<String>();
        List<List<String>> all = new ArrayList<>();
        // Worksheets are read in archive order and their rows joined into one list, so only the
        // very first row of the first sheet can act as a header.
        for (String n : entries.keySet()) if (n.startsWith("xl/worksheets/") && n.endsWith(".xml")) all.addAll(parseSheet(entries.get(n), shared));
        return all;
    }

    private static List<Question> parseXlsx(byte[] data) throws Exception {
        List<List<String>> rows = xlsxRows(data); if (rows.isEmpty()) throw new Exception("未找到可读取的 Excel 工作表"); return rowsToQuestions(rows);
    }

    private static Map<String,byte[]> zipEntries(byte[] data) throws IOException {
        // LinkedHashMap keeps archive order for xlsxRows. A repeated entry name keeps the last
        // copy, and every entry is fully inflated into memory.
        Map<String,byte[]> map = new LinkedHashMap<>(); ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(data)); ZipEntry e;
        while ((e = zis.getNextEntry()) != null) {
            ByteArrayOutputStream os = new ByteArrayOutputStream(); byte[] b = new byte[4096]; int r;
            while ((r = zis.read(b)) != -1) os.write(b, 0, r);
            map.put(e.getName(), os.toByteArray());
        }
        zis.close(); return map;
    }

    /** SAX parser with external entity resolution turned off where supported. */
    private static SAXParser newSaxParser() throws Exception {
        SAXParserFactory f = SAXParserFactory.newInstance();
        // A parser that rejects these features still gets created; the exception is swallowed, not
        // propagated.
        try {
            f.setFeature("http://xml.org/sax/features/external-general-entities", false);
            f.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (Exception ignored) {}
        return f.newSAXParser();
    }

    private static List<String> parseShared(byte[] xml) throws Exception {
        final List<String> out = new ArrayList<>();
        // Each <si> collects all of its <t> runs, so rich-text fragments are joined. A string's
        // position in the list is the index that cells of type "s" refer to.
        newSaxParser().parse(new ByteArrayInputStream(xml), new DefaultHandler() {
            boolean inT=false; StringBuilder sb=new StringBuilder();
            public void startElement(String u,String l,String q,Attributes a){ String n=local(q,l); if("si".equals(n)) sb.setLength(0); if("t".equals(n)) inT=true; }
            public void characters(char[] ch,int s,int len){ if(inT) sb.append(ch,s,len); }
            public void endElement(String u,String l,String q){ String n=local(q,l); if("t".equals(n)) inT=false; if("si".equals(n)) out.add(sb.toString()); }
        });
        return out;
    }

    private static List<List<String>> parseSheet(byte[] xml, final List<String> shared) throws Exception {
        // The handler changes these single-element arrays because an anonymous class can capture
        // only effectively final locals.
        final List<List<String>> rows=new ArrayList<>(); final StringBuilder val=new StringBuilder(); final List<String>[] row=new List[]{null}; final String[] type=new String[]{null}; final String[] ref=new String[]{null};
        newSaxParser().parse(new ByteArrayInputStream(xml), new DefaultHandler() {
            boolean inV=false;
            // A cell start records its reference and type and clears the buffer. Text of both <v>
            // and inline <t> is collected. At cell end, the row is padded to the cell's column:
            // cells A1 and C1 give ["x", "", "y"], because C maps to index 2.
            public void startElement(String u,String l,String q,Attributes a){ String n=local(q,l); if("row".equals(n)) row[0]=new ArrayList<String>(); else if("c".equals(n)){ ref[0]=a.getValue("r"); type[0]=a.getValue("t"); val.setLength(0);} else if("v".equals(n)||"t".equals(n)) inV=true; }
            public void characters(char[] ch,int s,int len){ if(inV) val.append(ch,s,len); }
            // pads skipped cells with empty strings and resolves shared-string indexes
            public void endElement(String u,String l,String q){ String n=local(q,l); if("v".equals(n)||"t".equals(n)) inV=false; else if("c".equals(n)&&row[0]!=null){ int idx=colIndex(ref[0]); while(row[0].size()<idx) row[0].add(""); String x=val.toString(); if("s".equals(type[0])) try{x=shared.get(Integer.parseInt(x));}catch(Exception e){x="";} row[0].add(clean(x)); } else if("row".equals(n)&&row[0]!=null){ rows.add(row[0]); row[0]=null; } }
        });
        return rows;
    }

    /** Number of columns in a worksheet as defined by the XLSX format (A through XFD). */
    private static final int MAX_COLUMNS = 16384;

    /** Zero-based column index from a cell reference such as "B7"; references beyond the last column yield 0. */
    private static int colIndex(String r) { if(r==null) return 0; int x=0; for(int i=0;i<r.length();i++){char c=r.charAt(i); if(c>='A'&&c<='Z') { x=x*26+(c-'A'+1); if(x>MAX_COLUMNS) return 0; } else break;} return Math.max(0,x-1); }
    /**
     * The default factory is not namespace-aware, so localName is often empty; the prefix is then
     * stripped from the qualified name, turning "w:t" into "t".
     */
    private static String local(String q,String l){ return l==null||l.isEmpty()? (q.indexOf(':')>=0?q.substring(q.indexOf(':')+1):q):l; }

    /** Reads legacy XLS through JExcel via reflection when it is on the classpath. */
    private static List<Question> parseXls(Context c, Uri u, byte[] data) throws Exception {
        InputStream in=null; // finally closes it also when JExcel throws
        try {
            // JExcel reads its own stream, so the URI is opened again; data is used only by the
            // fallback. Reflection failures other than a missing class propagate to the caller.
            Class<?> wb=Class.forName("jxl.Workbook"); in=c.getContentResolver().openInputStream(u);
            Object book=wb.getMethod("getWorkbook", InputStream.class).invoke(null,in); Object[] sheets=(Object[])book.getClass().getMethod("getSheets").invoke(book); List<List<String>> rows=new ArrayList<>();
            // getCell takes (column, row). Every row is padded to the sheet's column count, and
            // all sheets are concatenated. Cells are read through the public jxl.Cell interface,
            // since their record classes are not public.
            for(Object sh:sheets){ int nr=(Integer)sh.getClass().getMethod("getRows").invoke(sh); int nc=(Integer)sh.getClass().getMethod("getColumns").invoke(sh); for(int r=0;r<nr;r++){ List<String> row=new ArrayList<>(); for(int cidx=0;cidx<nc;cidx++){ Object cell=sh.getClass().getMethod("getCell", int.class,int.class).invoke(sh,cidx,r); row.add((String)Class.forName("jxl.Cell").getMethod("getContents").invoke(cell)); } rows.add(row); } }
            book.getClass().getMethod("close").invoke(book); if(in!=null)in.close(); return rowsToQuestions(rows);
        } catch (ClassNotFoundException e) {
            // Without JExcel, the binary is scanned for printable runs and parsed as loose text.
            // Finding nothing is reported as an error, not returned as an empty list.
            List<Question> out=questionsFromLooseText(extractPrintable(data)); if(out.isEmpty()) throw new Exception("旧 XLS 无法解析：请在 WPS/Excel 另存为 XLSX、CSV 或 TXT 后导入"); return out;
        } finally { if(in!=null) try{ in.close(); }catch(Exception ignored){} }
    }

    private static List<Question> parseDocx(byte[] data) throws Exception {
        // Only the main document part is read; headers, footers and notes are ignored.
        byte[] doc=zipEntries(data).get("word/document.xml"); if(doc==null) throw new Exception("不是有效 DOCX 文档");
        // A newline comes before each paragraph and table row and a tab before each cell, so a
        // table row becomes a tab-separated line; a paragraph inside a cell adds only a space, so
        // it stays on its row. trim in parseTextRows then drops the leading tab.
        final StringBuilder sb=new StringBuilder(); newSaxParser().parse(new ByteArrayInputStream(doc), new DefaultHandler(){boolean inT=false; int cell=0; public void startElement(String u,String l,String q,Attributes a){String n=local(q,l); if("t".equals(n))inT=true; if("p".equals(n)) sb.append(cell>0?' ':'\n'); if("tr".equals(n)) sb.append('\n'); if("tc".equals(n)){ sb.append('\t'); cell++; }} public void characters(char[] ch,int s,int len){if(inT) sb.append(ch,s,len);} public void endElement(String u,String l,String q){ String n=local(q,l); if("t".equals(n)) inT=false; if("tc".equals(n)) cell--; }});
        return questionsFromLooseText(sb.toString());
    }

    private static List<Question> parseDoc(byte[] data) throws Exception {
        // The printable-byte scan keeps bytes of 128 and above as single chars, so multi-byte text
        // is not reassembled. Documents yielding no question raise an error.
        List<Question> out=questionsFromLooseText(extractPrintable(data)); if(out.isEmpty()) throw new Exception("DOC 仅支持可提取文字的文档；扫描件/复杂排版请另存为 DOCX、TXT 或 CSV"); return out;
    }

    /** Collects runs of more than two printable bytes from a binary file, one run per line. */
    private static String extractPrintable(byte[] data){ StringBuilder out=new StringBuilder(); StringBuilder cur=new StringBuilder(); for(byte b:data){ int x=b&255; if(x==9||x==10||x==13||(x>=32&&x<127)||x>=128) cur.append((char)x); else { if(cur.length()>2) out.append(cur).append('\n'); cur.setLength(0);} } if(cur.length()>2)out.append(cur); return out.toString(); }

    static List<Question> rowsToQuestions(List<List<String>> rows) {
        // The first row counts as a header only when headerMap finds a question column. In that
        // case it is skipped; otherwise every row, including the first, is parsed by position.
        List<Question> out=new ArrayList<>(); if(rows==null||rows.isEmpty()) return out; Map<String,Integer> map=headerMap(rows.get(0)); int start=map.isEmpty()?0:1;
        for(int i=start;i<rows.size();i++){ Question q=map.isEmpty()?fromLooseRow(rows.get(i)):fromMappedRow(rows.get(i),map); if(q!=null) out.add(q); }
        return out;
    }

    /**
     * Headers are normalized first, so "Option A" becomes "optiona". The question test is a
     * substring match checked first and wins. A repeated key keeps the last column, and a missing
     * question column empties the whole map.
     */
    private static Map<String,Integer> headerMap(List<String> h){ Map<String,Integer> m=new HashMap<>(); for(int i=0;i<h.size();i++){ String n=normalize(h.get(i)); if(n.matches(".*(题目|题干|问题|question|stem|content).*")) m.put("q",i); else if(n.matches("^(a|选项a|optiona)$")) m.put("a",i); else if(n.matches("^(b|选项b|optionb)$")) m.put("b",i); else if(n.matches("^(c|选项c|optionc)$")) m.put("c",i); else if(n.matches("^(d|选项d|optiond)$")) m.put("d",i); else if(n.matches(".*(答案|answer|正确答案|参考答案).*")) m.put("ans",i); } return m.containsKey("q")?m:new HashMap<>(); }
    /**
     * Absent columns give "" through get(null); a row with an empty question cell is dropped.
     */
    private static Question fromMappedRow(List<String> r, Map<String,Integer> m){ String q=get(r,m.get("q")); if(q.isEmpty()) return null; return new Question(q,get(r,m.get("a")),get(r,m.get("b")),get(r,m.get("c")),get(r,m.get("d")),get(r,m.get("ans"))); }
    /**
     * Columns 0–5 are read as question, A–D and answer. When the row has two cells or fewer, or
     * both A and B are empty, the joined line is re-parsed: "1+1=? A.1 B.2 C.3 D.4 答案：B" gives
     * question "1+1=?", options 1–4 and answer "B".
     */
    private static Question fromLooseRow(List<String> r){ String line=join(r); if(line.isEmpty()) return null; String q=get(r,0),a=get(r,1),b=get(r,2),c=get(r,3),d=get(r,4),ans=get(r,5); if(r.size()<=2||(a.isEmpty()&&b.isEmpty())){ q=beforeOption(line); a=findOption(line,"A"); b=findOption(line,"B"); c=findOption(line,"C"); d=findOption(line,"D"); ans=findAnswer(line);} if(q.isEmpty()) return null; return new Question(q,a,b,c,d,ans); }
    private static List<Question> questionsFromLooseText(String text){ return rowsToQuestions(parseTextRows(text)); }
    /**
     * The question text ends at the first option marker "A" with punctuation after it, at the
     * start of the line or after whitespace. With no such "A", the whole line is the question.
     */
    private static String beforeOption(String line){ Matcher m=Pattern.compile("(?:^|\\s)A[、.．:：]\\s*").matcher(line); return clean(m.find()?line.substring(0,m.start()):line); }
    /**
     * Option text is matched lazily up to the next A–D marker, an answer label or the end of the
     * line; the match ignores case, so "b." also counts.
     */
    private static String findOption(String line, String letter){ Matcher m=Pattern.compile("(?:^|\\s)"+letter+"[、.．:：]\\s*(.*?)(?=\\s+[ABCD][、.．:：]|\\s*(?:答案|answer)[：:]|$)",Pattern.CASE_INSENSITIVE).matcher(line); return m.find()?clean(m.group(1)):""; }
    /**
     * The colon after the label is optional. Letters A–D not followed by another letter are tried
     * before any longer non-space token, so "答案：ABD。" gives "ABD".
     */
    private static String findAnswer(String line){ Matcher m=Pattern.compile("(?:答案|answer|正确答案)[：:]?\\s*([A-Da-d]+(?![A-Za-z])|[^\\s]+)",Pattern.CASE_INSENSITIVE).matcher(line); return m.find()?clean(m.group(1)):""; }
    /**
     * Blank cells are skipped and the others are joined with single spaces, so an all-blank row
     * gives "".
     */
    private static String join(List<String> r){ StringBuilder sb=new StringBuilder(); for(String x:r) if(x!=null&&!x.trim().isEmpty()) sb.append(x.trim()).append(' '); return sb.toString().trim(); }
    /**
     * A null, negative or out-of-range index gives "", so short rows never throw.
     */
    private static String get(List<String> r, Integer i){ return i==null||i<0||i>=r.size()?"":clean(r.get(i)); }
    /**
     * Non-breaking spaces become plain spaces before trimming, so cells padded with them count as
     * empty.
     */
    private static String clean(String s){ return s==null?"":s.replace("\u00A0"," ").trim(); }
    /**
     * Removes spaces, underscores, hyphens, colons and parentheses in both widths, so "正确答案：" and
     * "Answer (key)" still match the header patterns.
     */
    private static String normalize(String s){ return clean(s).toLowerCase(Locale.US).replaceAll("[ _\\-：:()（）]",""); }
}
