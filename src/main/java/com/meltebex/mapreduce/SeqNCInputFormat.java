/*
 * Input format that hands every split to a SeqNCRecordReader and leaves the splitting of files to
 * FileInputFormat.
 */
package com.meltebex.mapreduce;

import java.io.IOException;

import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;

public class SeqNCInputFormat extends FileInputFormat<LongWritable, Text> {
	@Override
	public RecordReader<LongWritable, Text> createRecordReader( InputSplit split, TaskAttemptContext context ) throws IOException {
		return new SeqNCRecordReader();
	}
}
