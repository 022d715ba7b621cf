package com.meltebex;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.apache.hadoop.mapred.JobConf;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MsWordInputFormatsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Both APIs cut the .docx text at the delimiter, keep it, and append "Ò" and the file name. */
    @Test
    public void bothApisCutDocxAtDelimiter() throws Exception {
        File file = ExcelWordPdfFiles.docx(tmp.newFile("w.docx"), "one;two", "three");
        JobConf conf = new JobConf();
        conf.set("solusi247.record.delimiter", ";");
        // The key is the length of the text up to the record's end: "one;" gives 4, and
        // "one;two\nthree\n" gives 14.
        List<String> expected = Arrays.asList("4\tone;Òw.docx", "14\ttwo\nthree\nÒw.docx");
        assertEquals(expected, TestSupport.readOld(new com.meltebex.mapred.msword.MSWordInputFormat(), conf, file, true));
        assertEquals(expected, TestSupport.readNew(new com.meltebex.mapreduce.msword.MSWordInputFormat(), conf, file, true));
    }

    /** Both APIs: text that ends with the delimiter (each .docx paragraph ends with "\n") gives no empty record after it. */
    @Test
    public void bothApisGiveNoEmptyRecordAfterLastDelimiter() throws Exception {
        File file = ExcelWordPdfFiles.docx(tmp.newFile("w.docx"), "one", "two");
        // Each paragraph ends with "\n", which acts as the delimiter when none is set: "one\n"
        // gives 4, and 4 + "two\n" gives 8.
        List<String> expected = Arrays.asList("4\tone\nÒw.docx", "8\ttwo\nÒw.docx");
        assertEquals(expected, TestSupport.readOld(new com.meltebex.mapred.msword.MSWordInputFormat(), new JobConf(), file, true));
        assertEquals(expected, TestSupport.readNew(new com.meltebex.mapreduce.msword.MSWordInputFormat(), new JobConf(), file, true));
    }
}
