/*
 * Writes task output as one XML document per file. The writer opens with an XML declaration and a
 * root element, turns each tab-separated Text value into a group element whose children are named
 * by a comma-separated column list, and closes the root when the task closes it. getRecordWriter
 * takes the root name from xmlStart.tag, the group name from xmlTag.start and the column names
 * from xml.outputFields, and names the file through generateLeafFileName.
 */
package com.meltebex.mapred.xml;

import java.io.DataOutputStream;
import java.io.IOException;

import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapred.FileOutputFormat;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.RecordWriter;
import org.apache.hadoop.mapred.Reporter;
import org.apache.hadoop.mapred.lib.MultipleTextOutputFormat;
import org.apache.hadoop.util.Progressable;

public class MyXMLOutputFormat extends MultipleTextOutputFormat<NullWritable, Text>{
  public final static String XML_START_TAG_KEY="xmlTag.start";
  public final static String XML_START_TAG="xmlStart.tag";
  public final static String XML_OUTPUT_FIELDS="xml.outputFields";

  protected static class XMLRecordWriter implements RecordWriter<NullWritable, Text> {

    private static final String utf8 = "UTF-8";
    private DataOutputStream out;
    private String groupTag;
    private String outputFields;
    private String[] columnTags;
    private String awalTag;

    public XMLRecordWriter(DataOutputStream out, String awalTag, String groupTag, String outputFields)
        throws IOException {
      this.out = out;
      this.awalTag = awalTag;
      this.groupTag = groupTag;
      this.outputFields = outputFields;
      // Column names are matched to value fields by position. So xml.outputFields must be set, and
      // it must list at least as many names as any value has tab-separated fields.
      this.columnTags = this.outputFields.split(",");

      // The header and all tag names go out through writeBytes, which keeps only the low byte of
      // each char, so the names are expected to be ASCII. Field contents are UTF-8 encoded in
      // writeTuple.
      String xmlString = "<?xml version=\"1.0\" encoding=\""+ utf8 +"\"?>\n";
      xmlString += "<" + awalTag + ">\n";
      out.writeBytes(xmlString);
    }

    private void writeObject(Object o)
      throws IOException {
      if (o instanceof Text) {
        Text to = (Text) o;
        out.write(to.getBytes(), 0, to.getLength());
      } else {
        out.write(o.toString().getBytes(utf8));
      }
    }

    private void writeTuple(Text data)
      throws IOException {
      out.writeBytes("  <" + groupTag + ">\n");
      // split drops trailing empty fields, so a value ending in tabs yields fewer child elements.
      // Each field is escaped with & first, so the entities added for < and > are not escaped
      // again.
      String[] tuple = data.toString().split("\t");
      for (int i=0; i<tuple.length; i++){
        String content = "    <"+ columnTags[i] + ">" + tuple[i].replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + "</" + columnTags[i] + ">\n";
        byte[] contentBytes = content.getBytes(utf8);
        out.write(contentBytes, 0, contentBytes.length);
      }
      out.writeBytes("  </" + groupTag + ">\n");
    }

    public synchronized void write(NullWritable key, Text value)
      throws IOException {
      // A null value fails the instanceof test and writes nothing.
      if (value instanceof Text){
        writeTuple(value);
      }
    }

    public synchronized void close(Reporter reporter)
      throws IOException {
      try {
        // The root close tag is written before the stream closes, and the finally block closes the
        // stream even if that write fails.
        out.writeBytes("</" + awalTag + ">\n");
      } finally {
        out.close();
      }
    }
  }

  public RecordWriter<NullWritable, Text>
    getRecordWriter(FileSystem fileSystem,
                    JobConf job,
                    String name,
                    Progressable progress)
    throws IOException {
    Path file = FileOutputFormat.getTaskOutputPath(job, generateLeafFileName(name));
    FileSystem fs = file.getFileSystem(job);
    FSDataOutputStream fileOut = fs.create(file, progress);

    String xmlTag = job.get(XML_START_TAG_KEY);
    String outputFields = job.get(XML_OUTPUT_FIELDS);
    String startTag = job.get(XML_START_TAG);
    return new XMLRecordWriter(fileOut, startTag, xmlTag, outputFields);
  }

 /**
  * Keeps the part after the dash when the name has exactly one dash, so part-00000 becomes
  * hgrid247-00000, while part-r-00000 becomes hgrid247-part-r-00000.
  */
 protected String generateLeafFileName(String name) {
	   String[] splitName = name.split("-");
	   if(splitName.length==2){
		   return "hgrid247-" + splitName[1];
	   }else{
		   return "hgrid247-" + name;
	   }
  }
  @Override
  protected String generateFileNameForKeyValue(NullWritable key, Text value, String filename){
	  String[] splitName = filename.split("-");
	  String newName = "";
	  if(splitName.length==2){
		   newName = "hgrid247-" + splitName[1];
	  }else{
		   newName = "hgrid247-" + filename;
	  }
	  String groupDir ="";
	  return newName;
  }
}
