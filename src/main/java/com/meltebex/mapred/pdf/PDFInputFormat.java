/*
 * Hadoop input format that gives each PDF file, plain or gzip-compressed, whole to one
 * PDFRecordReader, with splitting turned off.
 */
package com.meltebex.mapred.pdf;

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

public class PDFInputFormat extends TextInputFormat {
    @Override
    protected boolean isSplitable(FileSystem fs, Path filename) {
        // The reader opens the whole file and ignores the split's offset, so more than one split
        // per file would duplicate its records.
        return false;
    }
 
    @Override
    public RecordReader<LongWritable, Text> getRecordReader(InputSplit split,
            JobConf job, Reporter reporter) throws IOException {
        return new PDFRecordReader((FileSplit) split, job);
    }
 
}
