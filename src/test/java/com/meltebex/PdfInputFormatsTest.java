/*
 * Checks that the mapred and mapreduce PDFInputFormat give the same records for a PDF and its gzip
 * copy, in page mode and in delimiter mode. readBoth asserts that equality and returns the old-API
 * list. The last test checks that ExtractPageContent2 writes only the text inside its region.
 */
package com.meltebex;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.apache.hadoop.mapred.JobConf;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.meltebex.mapred.pdf.ExtractPageContent2;

public class PdfInputFormatsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The delimiter setting selects the mode: "page" gives page records, and any other string cuts
     * the text at that string.
     */
    private List<String> readBoth(File file, String delimiter) throws Exception {
        JobConf conf = new JobConf();
        conf.set("solusi247.record.delimiter", delimiter);
        List<String> records = TestSupport.readOld(new com.meltebex.mapred.pdf.PDFInputFormat(), conf, file, true);
        assertEquals(records, TestSupport.readNew(new com.meltebex.mapreduce.pdf.PDFInputFormat(), conf, file, true));
        return records;
    }

    /** Page mode gives one record per page; delimiter mode cuts the joined pages once each; a .gz reads the same. */
    @Test
    public void bothApisReadPagesAndDelimitedText() throws Exception {
        // Three pages, each holding two parts separated by ";".
        File pdf = ExcelWordPdfFiles.pdf(tmp.newFile("w.pdf"), null, "1a;1b", "2a;2b", "3a;3b");
        File gz = ExcelWordPdfFiles.gzip(pdf, tmp.newFile("w.pdf.gz"));
        // "page" and "PAGE" both select page mode. The key is the page number, and page values
        // carry no "Ò" marker.
        assertEquals(Arrays.asList("1\t1a;1b", "2\t2a;2b", "3\t3a;3b"), readBoth(pdf, "page"));
        assertEquals(Arrays.asList("1\t1a;1b", "2\t2a;2b", "3\t3a;3b"), readBoth(gz, "PAGE"));
        // a line break ends each page but the last
        assertEquals(Arrays.asList("3\t1a;Òw.pdf", "9\t1b\n2a;Òw.pdf", "15\t2b\n3a;Òw.pdf", "17\t3bÒw.pdf"),
                readBoth(pdf, ";"));
        // With ";" the keys are end offsets in the joined text "1a;1b\n2a;2b\n3a;3b": "1a;" ends
        // at 3, "1b\n2a;" at 9, "2b\n3a;" at 15 and "3b" at 17. The gzip copy gives the same keys,
        // and only the file name in the marker differs.
        assertEquals(Arrays.asList("3\t1a;Òw.pdf.gz", "9\t1b\n2a;Òw.pdf.gz", "15\t2b\n3a;Òw.pdf.gz", "17\t3bÒw.pdf.gz"),
                readBoth(gz, ";"));
    }

    /** Only text inside the fixed region is written out. */
    @Test
    public void extractPageContentKeepsRegionText() throws Exception {
        // "inside" is drawn at (100, 300) on page 1, while "outside" is the page's top paragraph.
        File pdf = ExcelWordPdfFiles.pdf(tmp.newFile("r.pdf"), "inside", "outside");
        File txt = new File(tmp.getRoot(), "r.txt");
        // parsePdf writes to the text file only what lies in its region, so the one expected line
        // is "inside".
        new ExtractPageContent2().parsePdf(pdf.getPath(), txt.getPath());
        assertEquals(Arrays.asList("inside"), Files.readAllLines(txt.toPath(), StandardCharsets.UTF_8));
    }
}
