/*
 * An output format that creates each task's output file under a name with a fixed prefix and
 * writes records through JSonRW.
 */
package com.meltebex.mapred.json;

import java.io.IOException;

import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.mapred.FileOutputFormat;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.RecordWriter;
import org.apache.hadoop.util.Progressable;

public class JSonOF extends FileOutputFormat<NullWritable, Object> {

	@Override
	public RecordWriter<NullWritable, Object> getRecordWriter(FileSystem fileSystem,
			JobConf job, String name, Progressable progress)
			throws IOException {

		Path file = FileOutputFormat.getTaskOutputPath(job,
				generateLeafFileName(name));
		FileSystem fs = file.getFileSystem(job);
		FSDataOutputStream fileOut = fs.create(file, progress);

		return new JSonRW(job, fileOut);

	}
	
	/**
	 * Only a name with exactly one dash keeps just its part after the dash: "part-00003" gives the
	 * prefix plus "00003", while "part-r-00003" gets the prefix before the whole name.
	 */
	protected String generateLeafFileName(String name) {
		String splitName[] = name.split("-");
		if(splitName.length == 2) 
			return "hgrid247-" + splitName[1];
		else {
			return "hgrid247-" + name;
		}
	}

}
