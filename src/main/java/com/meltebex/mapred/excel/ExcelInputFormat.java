/*
 * Reads each Excel workbook whole through ExcelRecordReader, which turns sheet rows into text
 * records; a workbook is never split because it can only be parsed as a complete file.
 */
package com.meltebex.mapred.excel;

import java.io.IOException;

import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapred.FileSplit;
import org.apache.hadoop.mapred.InputSplit;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.RecordReader;
import org.apache.hadoop.mapred.Reporter;
import org.apache.hadoop.mapred.TextInputFormat;

@SuppressWarnings("deprecation")
public class ExcelInputFormat extends TextInputFormat{
    
    @Override
    protected boolean isSplitable(FileSystem fs, Path filename) {
        return false;    // one input file is one split
    }
    
    @Override
    public RecordReader<LongWritable, Text > getRecordReader(InputSplit split, JobConf job,
            Reporter reporter) throws IOException {

        // The cast holds because the inherited split logic for file inputs builds FileSplit
        // instances.
        return new ExcelRecordReader((FileSplit) split, job);
    }        
}
