/*
 * Supplies FastqRecordReader as the reader for text input and keeps each input file whole as one
 * split.
 */
package com.meltebex.mapreduce.bio;

import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.JobContext;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.input.TextInputFormat;

public class FastqInputFormat
        extends TextInputFormat {
    
    @Override
    public RecordReader<LongWritable, Text> createRecordReader(InputSplit inputSplit, TaskAttemptContext taskAttemptContext) {
        return new FastqRecordReader();
    }
    
    @Override
    public boolean isSplitable(JobContext context, Path file) {
        // Returning false means one reader gets each file from its first byte to its last, with no
        // split boundary inside it.
        return false;
    }
}
