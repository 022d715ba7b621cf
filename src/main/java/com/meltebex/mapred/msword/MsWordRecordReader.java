/*
 * Reads a .doc or .docx file as text records for Hadoop. The constructor extracts all document
 * text with POI, encodes it as UTF-8 and wraps the bytes in an in-memory stream. next calls
 * readUntilMatch, which copies bytes into the shared buffer until the delimiter bytes have been
 * seen or the text ends. Each record keeps its delimiter and is followed by a marker character and
 * the file name. The finished flag makes every later call return false.
 */
package com.meltebex.mapred.msword;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.DataOutputBuffer;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapred.FileSplit;
import org.apache.hadoop.mapred.RecordReader;
import org.apache.poi.hwpf.HWPFDocument;
import org.apache.poi.hwpf.extractor.WordExtractor;
import org.apache.poi.xwpf.extractor.XWPFWordExtractor;
import org.apache.poi.xwpf.usermodel.XWPFDocument;

public class MsWordRecordReader implements RecordReader<LongWritable, Text> {
 
    private String fileName = ""; 
	private InputStream is;
	int currentPos = 0;
	int lineNumber = 0;
	HWPFDocument document;
	WordExtractor extrarctor;
	XWPFDocument x_document;
	XWPFWordExtractor x_extrarctor;
	int numberOfSheet;
	int currentSheet = 0;
	String recordDelimiter;
	private final DataOutputBuffer buffer = new DataOutputBuffer();
	boolean finished = false;
	long _mulai;
	long _posisi;
	long _seekPos;
	DataInputStream fsin;
	private byte[] endTag = null;
	private long end;
	int currentPosition = 0; 
	int recordStartPos = 0;
	
    public MsWordRecordReader(FileSplit split, Configuration job)
            throws IOException {

		// The delimiter comes from the job configuration and defaults to a newline.
		recordDelimiter = job.get("solusi247.record.delimiter");
		if(recordDelimiter==null){
			recordDelimiter = "\n";
		}
 	
        // A literal backslash-s in the setting stands for a space, so "a\sb" becomes "a b".
        recordDelimiter = recordDelimiter.replace("\\s"," ");
        final Path file = split.getPath();
        fileName = file.getName();			

        // open the file
        FileSystem fs = file.getFileSystem(job);
		FSDataInputStream fileIn = fs.open(split.getPath());
		endTag = recordDelimiter.getBytes("UTF-8");
		
		is = fileIn;   
		// Only a path ending in .doc goes to the binary-format parser; every other name, including
		// .docx, is parsed as the XML-based format.
		if(file.toString().endsWith(".doc"))
		{

			document = new HWPFDocument(is);
			extrarctor = new WordExtractor(document);
	        String str = extrarctor.getText();
			byte[] bytes = str.getBytes("UTF-8");
			fsin = new DataInputStream(new ByteArrayInputStream(bytes));			
			end = bytes.length;
			currentPosition = 0; 
		}
		else
		{
			x_document = new XWPFDocument(is);
			x_extrarctor = new XWPFWordExtractor(x_document);
	        String str = x_extrarctor.getText();
			byte[] bytes = str.getBytes("UTF-8");
			fsin = new DataInputStream(new ByteArrayInputStream(bytes));			
			end = bytes.length;
			currentPosition = 0; 
		}
            	
	}
	 
    public void close() throws IOException {
        if (is != null) {
            is.close();
        }
        if (fsin != null) {
            fsin.close();
        }          
    }

    public LongWritable createKey() {
        return new LongWritable();
    }

    public Text createValue() {
        return new Text();
    }
	
    public long getPos() throws IOException {
  		return currentSheet;
    }
	
    public float getProgress() throws IOException {
 
    	// This is the fraction of UTF-8 bytes consumed; 250 of 1000 bytes gives 0.25.
    	return (float) (currentPosition) / end;
		
    }
	
    public boolean next(LongWritable key, Text value) throws IOException {
		if(readUntilMatch(endTag, true))
		{		
			try
			{			
				// The key is the byte position just after the record, so for text "ab\ncd" the
				// first record "ab\n" gets key 3.
				key.set(currentPosition);
				value.set(buffer.getData(), 0, buffer.getLength());
				// value.toString() decodes the buffered bytes as UTF-8, and the file name is added
				// after the Ò separator so a mapper can tell which document a record came from.
				value.set(value.toString() + "Ò" + fileName);
			}finally{
				buffer.reset();
			}
			return true;
		}else{
            return false;
		}	
    }
	
	/**
	 * Scans one byte at a time and counts in currentPosition, with i holding how many leading
	 * delimiter bytes have matched so far.
	 */
	private boolean readUntilMatch(byte[] match, boolean withinBlock) throws IOException {

    	if(finished) return false;
		
		int i = 0;
		while (true) {
			int b = fsin.read();
			currentPosition++;
			// end of file:
			if (b == -1) {
				finished = true;
				// At end of stream, bytes left in the buffer become a last record. An empty buffer
				// means no record, which is the case for empty text or after a record that ended
				// on the final byte.
				return buffer.getLength() > 0;
			}
			// save to buffer:
			if (withinBlock) {
				buffer.write(b);				
			}

			// check if we're matching:
			if ((byte) b == match[i]) {
				i++;
				if (i >= match.length) return true;
			} else i = 0;
			// see if we've passed the stop point:
			if (currentPosition >= end) {	
				finished = true;
				return true;
			}	
		}

	}	
 
}
