/*
 * Input format that gives each split of a sequence file to Asn1SeqNCRecordReader, which decodes
 * the entries stored there into text rows.
 */
package com.meltebex.mapred.asn1;

import java.io.IOException;

import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapred.FileInputFormat;
import org.apache.hadoop.mapred.FileSplit;
import org.apache.hadoop.mapred.InputSplit;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.RecordReader;
import org.apache.hadoop.mapred.Reporter;

public class Asn1SeqNCInputFormat extends FileInputFormat {

	public RecordReader<LongWritable, Text> getRecordReader(InputSplit split, JobConf job, Reporter reporter) throws IOException {

	    try {
	      // The split is cast to FileSplit because the reader needs its path and bounds.
	      return new Asn1SeqNCRecordReader((FileSplit) split, job);
	    } catch (IOException ioe) {
	      throw ioe;
	    }
	  }
}
