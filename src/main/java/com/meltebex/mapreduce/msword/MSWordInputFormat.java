/*
 * Plugs Word documents into a MapReduce job: each input file goes whole to one MSWordRecordReader,
 * which turns the document's extracted text into delimited records keyed by position.
 */
package com.meltebex.mapreduce.msword;

import java.io.IOException;

import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.JobContext;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;

public class MSWordInputFormat extends FileInputFormat<LongWritable, Text>{

	public MSWordInputFormat() {
	}

	public RecordReader<LongWritable, Text> createRecordReader(InputSplit split,
			TaskAttemptContext context) throws IOException {
		return new MSWordRecordReader();
	}
	
	/**
	 * Returning false keeps each file in a single split, because the reader parses the whole
	 * document from its first byte and cannot start partway through.
	 */
	@Override
	protected boolean isSplitable(JobContext context, Path file)
	{
		return false;
	}

}
