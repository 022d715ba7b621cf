/*
 * Reads a workbook built by ExcelWordPdfFiles.workbook through ExcelRecordReaderOrg, with one
 * split covering the whole file. Each row is expected as its cells joined by tabs, with the key
 * counting rows from 0.
 */
package com.meltebex.mapred.excel;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapred.FileSplit;
import org.apache.hadoop.mapred.JobConf;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.meltebex.ExcelWordPdfFiles;

public class ExcelRecordReaderOrgTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void readsEveryRowOfEverySheetAsTabSeparatedLines() throws Exception {
        File file = ExcelWordPdfFiles.workbook(tmp.newFile("book.xlsx"));
        ExcelRecordReaderOrg reader = new ExcelRecordReaderOrg(
                new FileSplit(new Path(file.toURI()), 0, file.length(), (String[]) null), new JobConf());
        LongWritable key = reader.createKey();
        Text value = reader.createValue();
        List<String> records = new ArrayList<String>();
        while (reader.next(key, value)) {
            records.add(key + ":" + value);
        }
        reader.close();
        // Numbers come back as doubles ("1.0"), a formula error as its error text, a boolean as
        // "true", and a one-cell row has no tab.
        assertEquals(Arrays.asList("0:a\t1.0", "1:b\t3.0\t#DIV/0!", "2:c\ttrue", "3:d"), records);
    }
}
