/*
 * Streams records as XML to one output stream. The constructor writes the declaration and the
 * opening root element, each write adds one group element with a child per tab-separated field,
 * and close writes the closing root element. Calls must therefore go constructor, writes, then
 * close, and this writer closes the stream it was given.
 */
package com.meltebex.mapreduce.xml;

import java.io.DataOutputStream;
import java.io.IOException;

import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.mapreduce.RecordWriter;
import org.apache.hadoop.mapreduce.TaskAttemptContext;

public class XMLRecordWriter<W extends Writable> extends RecordWriter<NullWritable,W>
{
	private DataOutputStream out;
	private String groupTag;
	private String outputFields;
	private String[] columnTags;

	private String awalTag;
	
	public XMLRecordWriter(DataOutputStream out, String awalTag, String groupTag, String outputFields) throws IOException 
    {
		this.out = out;
		this.awalTag = awalTag;
		this.groupTag = groupTag;
		this.outputFields = outputFields;
		// Column names are matched to the tab-separated fields of each value by position: the
		// first name tags the first field, and so on.
		this.columnTags = this.outputFields.split(",");
		String xmlString = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n";
		xmlString += "<" + awalTag + ">\n";
		// writeBytes keeps only the low byte of each char, so the declaration and tag names go out
		// one byte per character, while field text is written as UTF-8 in writeTuple.
		out.writeBytes(xmlString);
	}

	public void close(TaskAttemptContext tac) throws IOException, InterruptedException 
    {
		try 
        {
			out.writeBytes("</" + awalTag +">\n");
		} 
        finally 
        {
			// The stream is closed in finally, so it is released even if writing the closing root
			// element fails.
			out.close();
		}
	}

	@Override
	public void write(NullWritable k, W v) throws IOException, InterruptedException 
    {
		// Keys are ignored, and values that are not Text produce no output at all.
		if(v instanceof Text) 
        {
			writeTuple((Text) v);
        }
	}
	
	private void writeTuple(Text data) throws IOException
	{
		out.writeBytes("  <" + groupTag + ">\n");
		// With columns "id,name", the value "7\tBob" becomes <id>7</id> and <name>Bob</name>.
		// String.split drops trailing empty strings, so "7\t" yields only the id element.
		String[] tuple = data.toString().split("\t");
		String content = "";
		for (int i=0; i< tuple.length;i++)
		{
			content = "    <" + columnTags[i] + ">" + escapeXml(tuple[i]) + "</" + columnTags[i] + ">\n";
			byte[] bytes = content.getBytes("UTF-8");
			out.write(bytes, 0, bytes.length);
		}
		out.writeBytes("  </" + groupTag +">\n");
	}

	private static String escapeXml(String text)
	{
		// Replaces the five XML special characters with entities, so "a<b&c" becomes
		// "a&lt;b&amp;c"; every other character is copied unchanged.
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			switch (c)
			{
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&apos;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
}
