package com.meltebex.mapreduce.json;

import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.RecordReader;

// TEMPORARY compile skeleton, replaced by the real reader before this work lands.
public class JSONRecordReader extends RecordReader<LongWritable, Text> {
	public JSONRecordReader(String member) {
	}

	public void initialize(org.apache.hadoop.mapreduce.InputSplit s, org.apache.hadoop.mapreduce.TaskAttemptContext c) {
		throw new UnsupportedOperationException();
	}

	public boolean nextKeyValue() {
		throw new UnsupportedOperationException();
	}

	public LongWritable getCurrentKey() {
		return null;
	}

	public Text getCurrentValue() {
		return null;
	}

	public float getProgress() {
		return 0;
	}

	public void close() {
	}
}
