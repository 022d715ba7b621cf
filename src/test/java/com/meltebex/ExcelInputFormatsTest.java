/*
 * Reads the four-sheet workbook from ExcelWordPdfFiles with the mapred and mapreduce
 * ExcelInputFormat, once as .xls and once as .xlsx. Sheet choice and the cell delimiter come from
 * the conf helper. Records are compared as "key", a tab and the value, as TestSupport returns
 * them. The last test runs FormatJob over the mapred format and compares the written lines.
 */
package com.meltebex;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.Arrays;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.mapred.JobConf;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ExcelInputFormatsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * sheet2process takes "all", one sheet index, or indexes joined by "-". Cells are joined with
     * ";".
     */
    private JobConf conf(String sheets) {
        JobConf conf = new JobConf();
        conf.set("solusi247.excel.sheet2process", sheets);
        conf.set("solusi247.excel.columndelimiter", ";");
        return conf;
    }

    /** mapred: the empty sheet 1 is skipped, later sheets are read; a list names sheet indexes. */
    @Test
    public void oldApiReadsAllListedAndOneSheet() throws Exception {
        for (String name : new String[] { "w.xls", "w.xlsx" }) {
            File file = ExcelWordPdfFiles.workbook(tmp.newFile(name));
            com.meltebex.mapred.excel.ExcelInputFormat format = new com.meltebex.mapred.excel.ExcelInputFormat();
            // The key is the sheet index. Old-API values end with "Ò" and the file name. Row b
            // shows 3.0, the evaluated B1*3, followed by the #DIV/0! error cell.
            String a = "0\ta;1.0Ò" + name, b = "0\tb;3.0;#DIV/0!Ò" + name, c = "2\tc;trueÒ" + name, d = "3\tdÒ" + name;
            assertEquals(Arrays.asList(a, b, c, d), TestSupport.readOld(format, conf("all"), file, true));
            // "0-1-3" also names the empty sheet 1, which adds nothing, so only a, b and d remain.
            assertEquals(Arrays.asList(a, b, d), TestSupport.readOld(format, conf("0-1-3"), file, true));
            assertEquals(Arrays.asList(c), TestSupport.readOld(format, conf("2"), file, true));
        }
    }

    /** mapreduce: the delimiter is kept, no "Ò" marker, the empty sheet is skipped, the key is the sheet index. */
    @Test
    public void newApiReadsAllAndOneSheet() throws Exception {
        for (String name : new String[] { "w.xls", "w.xlsx" }) {
            File file = ExcelWordPdfFiles.workbook(tmp.newFile(name));
            com.meltebex.mapreduce.excel.ExcelInputFormat format = new com.meltebex.mapreduce.excel.ExcelInputFormat();
            // Here every cell is followed by ";", including the last one. Row b is expected as
            // "b;" alone, without its formula and error cells.
            assertEquals(Arrays.asList("0\ta;1.0;", "0\tb;", "2\tc;true;", "3\td;"),
                    TestSupport.readNew(format, conf("all"), file, true));
            assertEquals(Arrays.asList("2\tc;true;"), TestSupport.readNew(format, conf("2"), file, true));
        }
    }

    /** The example job joins the mapred format: "0-2" reads sheets 0 and 2, cells tab-separated by default. */
    @Test
    public void formatJobReadsSheetList() throws Exception {
        File file = ExcelWordPdfFiles.workbook(tmp.newFile("w.xlsx"));
        File out = new File(tmp.getRoot(), "out");
        // No column delimiter is set, so cells are tab-separated. The job's output drops the keys,
        // and sheet 3, which is not listed, gives no line.
        assertEquals(Arrays.asList("a\t1.0Òw.xlsx", "b\t3.0\t#DIV/0!Òw.xlsx", "c\ttrueÒw.xlsx"),
                TestSupport.runFormatJob(out, "-D", "solusi247.excel.sheet2process=0-2",
                        "com.meltebex.mapred.excel.ExcelInputFormat", file.getPath(), out.getPath()));
    }
}
