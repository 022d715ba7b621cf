/*
 * Hands out Asn1SeqNCRecordReader for sequence files whose entries each hold one file's bytes.
 * There is no isSplitable override, so FileInputFormat's default splitting applies and the reader
 * keeps to its split by position.
 */
package com.meltebex.mapreduce.asn1;

import java.io.IOException;

import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;

public class Asn1SeqNCInputFormat extends FileInputFormat<LongWritable, Text> {
    
    public Asn1SeqNCInputFormat() {
        
    }

    public RecordReader<LongWritable, Text> createRecordReader(
            InputSplit split, TaskAttemptContext context)
            throws IOException {
        return new Asn1SeqNCRecordReader();
    }

}
