/*
 * initialize converts the new-API FileSplit into an old-API FileSplit over the same path, start
 * and length. It then builds the old reader with a JobConf copied from the task configuration.
 * Every later call forwards to that old reader, so initialize must run first.
 */
package com.meltebex.mapreduce.json;

import java.io.IOException;

import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.input.FileSplit;

/**
 * The new-API reader of the JSON objects in one split. It hands the split to the old-API
 * JSONRecordReader, so both read the same settings and give the same keys and values.
 */
public class JSONRecordReader extends RecordReader<LongWritable, Text> {

	/**
	 * Passed unchanged to the old reader, which uses it when picking JSON objects.
	 */
	private final String jsonMemberName;
	private com.meltebex.mapred.json.JSONRecordReader reader;
	private LongWritable key;
	private Text value;

	public JSONRecordReader(String jsonMemberName_) {
		jsonMemberName = jsonMemberName_;
	}

	@Override
	public void initialize(InputSplit genericSplit, TaskAttemptContext context) throws IOException {
		FileSplit split = (FileSplit) genericSplit;
		// Hosts are given as null; they only matter for scheduling, not for reading the bytes of
		// the split.
		reader = new com.meltebex.mapred.json.JSONRecordReader(jsonMemberName,
				new org.apache.hadoop.mapred.FileSplit(split.getPath(), split.getStart(), split.getLength(), (String[]) null),
				new JobConf(context.getConfiguration()));
	}

	@Override
	public boolean nextKeyValue() throws IOException {
		// A fresh key and value from the old reader's factories on each call keep earlier returned
		// objects unchanged.
		key = reader.createKey();
		value = reader.createValue();
		if (reader.next(key, value)) {
			return true;
		}
		// Cleared at end of input, so getCurrentKey and getCurrentValue give null after false is
		// returned.
		key = null;
		value = null;
		return false;
	}

	@Override
	public LongWritable getCurrentKey() {
		return key;
	}

	@Override
	public Text getCurrentValue() {
		return value;
	}

	@Override
	public float getProgress() throws IOException {
		// Progress is whatever the old reader reports for its split.
		return reader.getProgress();
	}

	@Override
	public synchronized void close() throws IOException {
		reader.close();
	}
}
