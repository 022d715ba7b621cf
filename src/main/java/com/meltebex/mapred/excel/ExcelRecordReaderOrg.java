/*
 * Converts the whole workbook to text up front with ExcelParser and splits it on line breaks. It
 * then hands out one line per next() call, with the key set to the line's index. HSSF or XSSF
 * parsing is chosen only by whether the path ends in .xls.
 */
package com.meltebex.mapred.excel;

import java.io.IOException;
import java.io.InputStream;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapred.FileSplit;
import org.apache.hadoop.mapred.RecordReader;

public class ExcelRecordReaderOrg implements RecordReader<LongWritable, Text >{

    private String fileName="";
    private LongWritable key;
    private Text value;
    private InputStream is;
    private String [] strArrayofLines;
    int currentPos=0;
    int lineNumber=0;
    
    public ExcelRecordReaderOrg(FileSplit split, Configuration job)
            throws IOException {
        
        if (split instanceof FileSplit) {
            fileName=split.getPath().getName();
        }
        Path file = split.getPath();
        FileSystem fs = file.getFileSystem(job);
        is=fs.open(split.getPath());
        if(file.toString().endsWith(".xls")) {
            String text = new ExcelParser().parseExcelDataHSSF(is);
            // String.split drops trailing empty strings, and empty parser output still yields one
            // empty line, so lineNumber is at least 1.
            strArrayofLines=text.split("\n");
            lineNumber=strArrayofLines.length;
        } else {
            String text = new ExcelParser().parseExcelDataXSSF(is);
            strArrayofLines=text.split("\n");
            lineNumber=strArrayofLines.length;
        }        
    }

    public void close() throws IOException {
                // Only the input stream is held open; the parsed lines stay in memory with the
                // reader.
                if (is != null) {
            is.close();                    
        }
    }

    @Override
    public LongWritable createKey() {
        return new LongWritable();
    }

    @Override
    public Text createValue() {
        return new Text();
    }

    public long getPos() throws IOException {
        return currentPos;
    }

    public float getProgress() throws IOException {
        // currentPos counts the lines already returned, so progress reaches 1 after the last line.
        return((float) currentPos/lineNumber);
    }

    @Override
    public boolean next(LongWritable key, Text value) throws IOException {
        if(currentPos>=lineNumber){
            return false;
        }
        key.set(currentPos);
        value.set(strArrayofLines[currentPos]);
        currentPos++;
        return true;
    }
}
