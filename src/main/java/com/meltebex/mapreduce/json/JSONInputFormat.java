/*
 * Input format that builds a JSONRecordReader for each split, passing it a member name stored in
 * the job configuration. setInputJsonMember writes that name at job setup and createRecordReader
 * reads it back for each split. Files are split only when no compression codec matches their name.
 */
package com.meltebex.mapreduce.json;

import java.io.IOException;

import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.compress.CompressionCodec;
import org.apache.hadoop.io.compress.CompressionCodecFactory;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.JobContext;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;

public class JSONInputFormat extends FileInputFormat<LongWritable, Text> {
	
	public static final String CONFIG_MEMBER_NAME = "solusi247.json.member";
	
	@Override
	public RecordReader<LongWritable, Text> createRecordReader(InputSplit split, TaskAttemptContext context) throws IOException {
		String member = context.getConfiguration().get(CONFIG_MEMBER_NAME);
		// An unset member is passed on as an empty string rather than null.
		if(member==null) member = "";
		return new JSONRecordReader(member);
	}
	
	public static void setInputJsonMember(Job job, String member) {
		job.getConfiguration().set(CONFIG_MEMBER_NAME, member);
	}

	@Override
	protected boolean isSplitable(JobContext context, Path file) {
		// The factory picks a codec by file-name suffix: "data.json.gz" matches gzip and is read
		// whole, while "data.json" matches none and may be split.
		CompressionCodec codec = new CompressionCodecFactory(context.getConfiguration()).getCodec(file);
		return codec == null;
	}
}
