/*
 * Opens a task output file and hands it to a JSONRecordWriter, which turns each value into a
 * pretty-printed JSON object.
 */
package com.meltebex.mapred.json;

import com.meltebex.mapred.BaseOutputFormat247;

import java.io.IOException;

import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.mapred.FileOutputFormat;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.RecordWriter;
import org.apache.hadoop.util.Progressable;

public class JSONOutputFormat extends
		BaseOutputFormat247<NullWritable, Object> {

	@Override
	public RecordWriter<NullWritable, Object> getRecordWriter(FileSystem fileSystem,
			JobConf job, String name, Progressable progress)
			throws IOException {

		// The leaf name comes from the inherited generateLeafFileName and the path sits under the
		// task's output location; the writer owns the opened stream and closes it in its close.
		Path file = FileOutputFormat.getTaskOutputPath(job,
				generateLeafFileName(name));
		FileSystem fs = file.getFileSystem(job);
		FSDataOutputStream fileOut = fs.create(file, progress);

		return new JSONRecordWriter(job, fileOut);

	}

}
