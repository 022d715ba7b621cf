/*
 * Reads one split as records ending in a configurable byte delimiter. Each record's text goes to a
 * RecordDelegator subclass named by solusi247.record.delegator and loaded by reflection in
 * initialize. Every string the delegator returns becomes one value, and nextKeyValue drains these
 * before reading the next record, using the byte offset just past the record as the key.
 * readUntilMatch fills a shared buffer byte by byte and tracks currentPosition against end.
 * Compressed input is decompressed from the file start; end comes from Helper.originalSize for .gz
 * and is unbounded otherwise.
 */
package com.meltebex.mapreduce;

import com.meltebex.mapred.Helper;
import com.meltebex.mapred.RecordDelegator;

import java.io.DataInputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;

import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.DataOutputBuffer;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.compress.CompressionCodec;
import org.apache.hadoop.io.compress.CompressionCodecFactory;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.input.FileSplit;

public class CustomDelimiterTextRecordReader extends RecordReader<LongWritable, Text> {

	private String fileName = "";
	private long end;
	long currentPosition = 0l;
	private final DataOutputBuffer buffer = new DataOutputBuffer();
	boolean finished = false;
	private DataInputStream fsin;
	long start = 0;
	private byte[] endTag = null;
	String recordDelimiter = "\n";
	Class myClass = null	;	
	String delegatorClass;
	/**
	 * Holds the current record's output strings still to emit, with listCounter pointing at the
	 * next one. Starting empty makes the first call read a record.
	 */
	ArrayList<String> recordList = new ArrayList<String>();
	RecordDelegator delegator;
	int listCounter = 0;
	
    LongWritable key;
    Text value;
    
    public void close() throws IOException {
        fsin.close();
    }

    public LongWritable getCurrentKey() throws IOException,
            InterruptedException {
        return key;
    }

    public Text getCurrentValue() throws IOException, InterruptedException {
        return value;
    }

    public float getProgress() throws IOException, InterruptedException {
        // mengelola progress status untuk review distributed.
        long panjang = this.end - this.start;
        long pointer = this.currentPosition - this.start;
        // Gives the fraction of the split consumed, so start 100, end 300 and position 200 give
        // 0.5. With an unbounded end it stays near zero.
        return (float) pointer / panjang;
    }

	public void initialize(InputSplit inputSplit, TaskAttemptContext context) throws IOException, InterruptedException {
		
		FileSplit split = (FileSplit) inputSplit;

		// Parsed the same way as in CustomDelimiterRecordInputFormat, so the reader and the splits
		// agree on the delimiter.
		recordDelimiter = context.getConfiguration().get("solusi247.record.delimiter");
		if(recordDelimiter==null) recordDelimiter = "\n";
		recordDelimiter = recordDelimiter.replace("\\s", " ");
		
		 if (recordDelimiter.startsWith("char(") && recordDelimiter.endsWith(")")){
		String v_asci = recordDelimiter.substring(5,recordDelimiter.length()-1);
		int ascii = Integer.parseInt(v_asci);
		recordDelimiter = ""+(char) ascii;
		 }
		endTag = recordDelimiter.getBytes("UTF-8");
		if (split instanceof FileSplit) {
			fileName = split.getPath().getName();
		}
		delegatorClass = context.getConfiguration().get("solusi247.record.delegator");
		if (delegatorClass==null) delegatorClass = "com.meltebex.mapred.RecordDelegator";
		// The delegator needs a public no-argument constructor; any failure here is rethrown and
		// fails the task.
		try {
			myClass = Class.forName(delegatorClass);
			Constructor delegatorConstructor = myClass.getConstructor();
			delegator = (RecordDelegator) createObject(delegatorConstructor);
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		Path file = split.getPath();
		FileSystem fs = file.getFileSystem(context.getConfiguration());		
		this.start = split.getStart();
		currentPosition = this.start;
		
		CompressionCodecFactory compressionCodecs = new CompressionCodecFactory(context.getConfiguration());
		CompressionCodec codec = compressionCodecs.getCodec(file);
		if (codec != null) {
			fsin = new DataInputStream(codec.createInputStream(fs.open(file)));
			if(file.toString().trim().endsWith(".gz")){
				 this.end = this.start + Helper.originalSize(file, fs);
			}else{
				this.end = Long.MAX_VALUE;
			}
		}else{
			FSDataInputStream fileIn = fs.open(file);
			// Uncompressed input is read from the split start up to start + length, and the input
			// format makes that end fall right after a delimiter.
			fileIn.seek(this.start);
			fsin = fileIn;
	        this.end = this.start + split.getLength();			
		}

	}

	public boolean nextKeyValue() throws IOException, InterruptedException {
		if(key == null) {
			key = new LongWritable();
		}
		if(value == null) {
			value = new Text();
		} 

				
		// All entries from one record share the same key.
		if (recordList != null && listCounter <  recordList.size()) {
				key.set(currentPosition);
				value.set(recordList.get(listCounter));
				listCounter++;
				return true;
		} else {
			if (readUntilMatch(endTag)) {
				try {
					Text myText = new Text();
					// The buffer also holds the delimiter bytes, so the delegator receives the
					// record with its delimiter attached.
					myText.set(this.buffer.getData(), 0, this.buffer.getLength());
					String tmp = myText.toString();
					listCounter=0;
					recordList = delegator.transformRecord(tmp);
					if ( (recordList!=null) && recordList.size() >0  ) { 
						key.set(currentPosition);
						value.set(recordList.get(listCounter));
						listCounter++;
					} else {
						key.set(currentPosition);
						value.set("");
					}
				} finally {
					// Resetting in finally makes the next record start empty even if the delegator
					// throws.
					this.buffer.reset();
				}

				return true;
			}
		}
		return false;
	}

	private boolean readUntilMatch(byte[] match) throws IOException {
        int b;
        int i = 0;
        if (finished == true) {
            return false;
        } else {
            do {
                b = fsin.read();
                currentPosition++;

                if (b == -1) {
                    // End of File.
                    finished = true;
                    // At end of file, leftover bytes without a trailing delimiter still form a
                    // last record; an empty buffer ends reading.
                    return this.buffer.getLength() > 0;
                }

                this.buffer.write(b);
                if ((byte) b == match[i]) {
                    i++;
                    if (i >= match.length) {
                        // Trace with a newline delimiter and split bytes a, b, newline, c, d,
                        // newline (start 0, length 6). The first match leaves currentPosition at
                        // 3, so finished stays false. The second leaves it at 6, so finished
                        // becomes true and the next call returns false.
                        finished = currentPosition >= end;
                        return true;
                    }
                } else {
                    i = Helper.matchedAfter(match, i, b);
                }
            } while (currentPosition < end);
        }
        // Reaching end before a full delimiter returns the bytes read so far as a record and stops
        // further reads.
        finished = true;
        return true;

    }

	/**
	 * Calls the no-argument constructor and wraps each reflective failure in a RuntimeException.
	 */
	public static Object createObject(Constructor constructor) {
		Object object = null;		
		try {
			object = constructor.newInstance( );
		} catch (InstantiationException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		catch (IllegalAccessException e) {
			System.out.println(e);
			throw new RuntimeException(e);
		}
		catch (IllegalArgumentException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		catch (InvocationTargetException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}

	return object;
	}
}
