/*
 * Keeps FileInputFormat's own splitting, since nothing here overrides it, and supplies a new
 * OldSeqNCRecordReader for each split.
 */
package com.meltebex.mapreduce;

import java.io.IOException;

import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;

/**
 * FileInputFormat whose records are read by OldSeqNCRecordReader.
 */
public class OldSeqNCInputFormat extends FileInputFormat<LongWritable, Text> {

	/**
	 * The split and context are not used here, so any setup is left to the reader.
	 */
	public RecordReader<LongWritable, Text> createRecordReader(InputSplit split, TaskAttemptContext context)
			throws IOException {
		return new OldSeqNCRecordReader();

	}

}
