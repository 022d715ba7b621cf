package com.meltebex.mapred.excel;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapred.FileSplit;
import org.apache.hadoop.mapred.JobConf;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ExcelRecordReaderOrgTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void readsEveryRowOfEverySheetAsTabSeparatedLines() throws Exception {
        File file = tmp.newFile("book.xlsx");
        try (Workbook wb = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(file)) {
            Row row = wb.createSheet("one").createRow(0);
            row.createCell(0).setCellValue("a");
            row.createCell(1).setCellValue(2);
            row.createCell(2).setCellValue(true);
            wb.createSheet("two").createRow(0).createCell(0).setCellValue("b");
            wb.write(out);
        }
        ExcelRecordReaderOrg reader = new ExcelRecordReaderOrg(
                new FileSplit(new Path(file.toURI()), 0, file.length(), (String[]) null), new JobConf());
        LongWritable key = reader.createKey();
        Text value = reader.createValue();
        List<String> records = new ArrayList<String>();
        while (reader.next(key, value)) {
            records.add(key + ":" + value);
        }
        reader.close();
        assertEquals(Arrays.asList("0:a\t2.0\ttrue", "1:b"), records);
    }
}
