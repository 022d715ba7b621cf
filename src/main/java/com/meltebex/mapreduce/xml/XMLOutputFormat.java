/*
 * Writes reducer output as one XML document per task, ignoring keys and rendering values through
 * XMLRecordWriter. Element names come from the job configuration: xmlStart.tag names the root
 * element, xmlTag.start the element that wraps each record, and xml.outputFields the
 * comma-separated column elements. getRecordWriter creates the task's file under the output path,
 * at the name produced by getDefaultWorkFile.
 */
package com.meltebex.mapreduce.xml;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.mapreduce.RecordWriter;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;

public class XMLOutputFormat<W extends Writable> extends FileOutputFormat<NullWritable, W>
{
	public XMLOutputFormat() 
    {
	}
	
	public RecordWriter<NullWritable,W> getRecordWriter(TaskAttemptContext tac) throws IOException, InterruptedException 
    {			
		Path path = FileOutputFormat.getOutputPath(tac);
		FileSystem fs = path.getFileSystem(tac.getConfiguration());
        // Prints the job output directory to standard output, where it appears in the task's log.
        System.out.println("Path :" + path.toString());
		
		Configuration conf = tac.getConfiguration();		
		// An empty extension leaves the name exactly as the override below builds it.
		Path file = getDefaultWorkFile(tac, "");
		
		FSDataOutputStream fileOut = fs.create(file, tac);
		
		String xmlTag = conf.get("xmlTag.start");
		String outputFields = conf.get("xml.outputFields");
		String startTag = conf.get("xmlStart.tag");
		return new XMLRecordWriter<W>(fileOut, startTag, xmlTag, outputFields);
	}
	
	@Override
	public Path getDefaultWorkFile(TaskAttemptContext context, String extension) throws IOException 
	{
		Path path = super.getDefaultWorkFile(context, extension);
		String v_str = path.toString();
		int pos = v_str.lastIndexOf("/");
		String head = "";
		String tail = "";
		// Without a slash, the whole string is the file name and no directory prefix is kept.
		if (pos >= 0)
		{
	 		head = v_str.substring(0, pos);
	 		tail = v_str.substring(pos+1);
		}
		else 
		{
			head = "";
			tail = v_str;
		}
		// keep only the last dash-separated part of the default name
		String[] splitName = tail.split("-");
		// For a default name "part-r-00000", the split gives part, r and 00000, so the file
		// becomes "hgrid247-00000" in the same directory.
		tail = "hgrid247-" + splitName[splitName.length-1];
        if (!head.equals(""))
        	path = new Path(head + "/" + tail);
        else
        	path = new Path(tail);
        	
		return path;
	}
}
