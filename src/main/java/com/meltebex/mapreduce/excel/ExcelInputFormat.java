/*
 * Hands each split to a new ExcelRecordReader and never splits a file.
 */
package com.meltebex.mapreduce.excel;

import java.io.IOException;

import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.JobContext;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;

public class ExcelInputFormat extends FileInputFormat<LongWritable, Text> {
    
	public RecordReader<LongWritable, Text> createRecordReader(InputSplit split, TaskAttemptContext context) throws IOException {
            
		return new ExcelRecordReader();
	}
	
    /**
     * InputFormat of this type is unsplitable.
     */
	@Override
	protected boolean isSplitable(JobContext context, Path filename) {
		// ExcelRecordReader opens the split's whole file by path and ignores the split's offset
		// and length, so several splits of one file would each read the same rows.
		return false;
	}
}
