/*
 * Hands map tasks an Asn1RecordReader over whole files. Splitting is turned off, so each input
 * file becomes one split read from its first byte.
 */
package com.meltebex.mapreduce.asn1;

import java.io.IOException;

import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.JobContext;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;

public class Asn1InputFormat extends FileInputFormat<LongWritable, Text> {
    
    public Asn1InputFormat() {
        
    }

    /**
     * Returning false for every path keeps each file in one split, because the reader opens the
     * file at its first byte and never seeks to the split start.
     */
    protected boolean isSplitable(JobContext context, Path filename) {
        return false;
    }

    public RecordReader<LongWritable, Text> createRecordReader(
            InputSplit split, TaskAttemptContext context)
            throws IOException {
        return new Asn1RecordReader();
    }

}
