/*
 * Writes all of a task's output to one file whose name is rebuilt with a fixed prefix.
 * getRecordWriter renames the leaf, resolves it under the task output path, creates the file and
 * hands the open stream to BaseRecordWriter247.
 */
package com.meltebex.mapred;

import java.io.IOException;

import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.mapred.FileOutputFormat;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.RecordWriter;
import org.apache.hadoop.mapred.lib.MultipleTextOutputFormat;
import org.apache.hadoop.util.Progressable;

@SuppressWarnings("deprecation")
public class BaseOutputFormat247<K, V> extends MultipleTextOutputFormat<K, V>
{
	public RecordWriter<K, V> getRecordWriter(FileSystem fileSystem, JobConf job, String name, Progressable progress) throws IOException
	{
		name = this.generateLeafFileName(name);

		// get the path of the temporary output file 

		Path file = FileOutputFormat.getTaskOutputPath(job, name);

		FileSystem fs = file.getFileSystem(job);

		FSDataOutputStream fileOut = fs.create(file,progress);

		return new BaseRecordWriter247<K, V>(job, fileOut);
	}

	protected String generateLeafFileName(String name)
	{
		// A name with exactly one hyphen keeps only the part after it, so "part-00003" becomes the
		// prefix plus "00003". A name with no hyphen or with several hyphens is kept whole after
		// the prefix.
		String[] splitName = name.split("-");
		if (splitName.length == 2)
		{	
			return "hgrid247-" + splitName[1];
		}
		else
			return "hgrid247-" + name;
	}

	protected String generateFileNameForKeyValue(K key, V value, String filename)
	{
		// Key and value are ignored, and the same renaming rule as generateLeafFileName applies.
		String[] splitName = filename.split("-");
		String newName = "";
		if (splitName.length == 2)
		{	
			newName = "hgrid247-" + splitName[1];
		}
		else
			newName = "hgrid247-" + filename;
		return newName;
	}
}
