/*
 * Writes only the value of each record, as UTF-8 text followed by a newline, and discards keys.
 */
package com.meltebex.mapred;

import java.io.IOException;

import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.RecordWriter;
import org.apache.hadoop.mapred.Reporter;

@SuppressWarnings("deprecation")
public class BaseRecordWriter247<K, V> implements RecordWriter<K, V>
{

	private FSDataOutputStream writer;

	public BaseRecordWriter247(JobConf job, FSDataOutputStream out)
	{
		writer = out;
	}

	@Override
	public void close(Reporter reporter) throws IOException {
		writer.close();
	}

	@Override
	public void write(K key, V value) throws IOException
	{
		// A null value produces no output at all, not even an empty line.
		if(value != null)
		{
			writer.write(value.toString().getBytes("UTF-8"));
			writer.writeBytes("\n");
		}
	}
}
