/*
 * Reads JSON files as job input through the old mapred API, giving each split a JSONRecordReader
 * set up with the member name stored in the job. Compressed files are never split.
 */
package com.meltebex.mapred.json;

import java.io.IOException;

import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.compress.CompressionCodec;
import org.apache.hadoop.io.compress.CompressionCodecFactory;
import org.apache.hadoop.mapred.FileInputFormat;
import org.apache.hadoop.mapred.InputSplit;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.RecordReader;
import org.apache.hadoop.mapred.Reporter;

public class JSONInputFormat extends
		FileInputFormat<LongWritable, Text> {
	public static final String CONFIG_MEMBER_NAME = "solusi247.json.member";

	@Override
	public RecordReader<LongWritable, Text> getRecordReader(InputSplit split,
			JobConf job, Reporter reporter) throws IOException {
		// A job that never set the member passes an empty string, so the reader always gets a
		// non-null name.
		String member = job.get(CONFIG_MEMBER_NAME);
		if (member == null)
			member = "";
		return new JSONRecordReader(member, split, job);
	}

	public static void setInputJsonMember(JobConf job, String name) {
		job.set(CONFIG_MEMBER_NAME, name);
	}

	@Override
	protected boolean isSplitable(FileSystem fs, Path file) {
		// Any file whose path matches a known codec is read as a single split, because the reader
		// then decompresses from byte zero.
		CompressionCodecFactory compressionCodecs = new CompressionCodecFactory(
				fs.getConf());
		CompressionCodec codec = compressionCodecs.getCodec(file);
		return codec == null;
	}
}
