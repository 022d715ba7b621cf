package com.meltebex.mapred.asn1;

import java.io.IOException;

import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapred.FileSplit;
import org.apache.hadoop.mapred.InputSplit;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.RecordReader;
import org.apache.hadoop.mapred.Reporter;
import org.apache.hadoop.mapred.TextInputFormat;

public class Asn1InputFormat extends TextInputFormat {

	
	/**
	 * isSplitable function return false to prevent input split.
	 */
	protected boolean isSplitable(FileSystem fs, Path filename) {
		// The whole file goes to one reader, because ASN.1 records cannot be resynchronised from
		// an arbitrary byte offset.
		boolean splitable = false;

	    
	    return splitable;
	}
	
	/**
	 * getRecordReader function return Asn1RecordReader to read a plain text
	 * with ASN1 format.
	 */
	public RecordReader<LongWritable, Text> getRecordReader(InputSplit split, JobConf job, Reporter reporter) throws IOException {

	    try {
	      // The cast assumes the framework hands over a FileSplit; any other split type fails here
	      // with a ClassCastException.
	      return new Asn1RecordReader((FileSplit) split, job);
	    } catch (IOException ioe) {
	      throw ioe;
	    }
	}

}
