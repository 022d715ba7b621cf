/*
 * Turns one Word file into records for a mapper. initialize reads the whole document through
 * Apache POI, using the binary-format reader for paths ending in .doc and the XML-format reader
 * for any other path. It then holds the plain text in memory as UTF-8 bytes. Each nextKeyValue
 * call asks readUntilMatch for the bytes up to and including the next configured delimiter, which
 * are gathered in a shared buffer, and emits them with the file name appended. The read position
 * and the finished flag carry over between calls, so initialize must run first.
 */
package com.meltebex.mapreduce.msword;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.DataOutputBuffer;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.input.FileSplit;
import org.apache.poi.hwpf.HWPFDocument;
import org.apache.poi.hwpf.extractor.WordExtractor;
import org.apache.poi.xwpf.extractor.XWPFWordExtractor;
import org.apache.poi.xwpf.usermodel.XWPFDocument;

public class MSWordRecordReader extends RecordReader<LongWritable, Text>{
	private String fileName = "";
	private InputStream is;
	int currentPos=0;
	int lineNumber=0;
	HWPFDocument document;
	WordExtractor extrarctor;
	
	XWPFDocument x_document;
	XWPFWordExtractor x_extrarctor; 
	
	int numberOfSheet;
	int currentSheet = 0;
	String recordDelimiter;
	private final DataOutputBuffer buffer = new DataOutputBuffer();
	boolean finished=false;
	long _mulai,_posisi,_seekPos;
	DataInputStream fsin;
    private byte[] endTag = null;
	private long end;
	int currentPosition = 0;
	int recordStartPos = 0;
	
	LongWritable key;
	Text value;
	
	public void initialize(InputSplit genericSplit, TaskAttemptContext context)
			throws IOException {
		
		FileSplit split = (FileSplit) genericSplit;
		recordDelimiter = context.getConfiguration().get("solusi247.record.delimiter");
		if (recordDelimiter == null)
			recordDelimiter = "\n";
		// The delimiter comes from the job configuration and defaults to a newline; a literal
		// backslash-s in the value stands for a space, so "\s\s" becomes two spaces.
		recordDelimiter = recordDelimiter.replace("\\s", " ");
		
		final Path file = split.getPath();
		fileName = file.getName();
		final FileSystem fs = file.getFileSystem(context.getConfiguration());
        final FSDataInputStream fileIn = fs.open(split.getPath());
        // endTag holds the delimiter's UTF-8 bytes, which readUntilMatch compares against the text
        // one byte at a time.
        endTag = recordDelimiter.getBytes("UTF-8");
        is = fileIn;

		// The document is parsed in full here, and end becomes the byte length of the extracted
		// UTF-8 text rather than the file size, so keys and progress refer to positions in that
		// text.
		if (file.toString().endsWith(".doc")){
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

	public boolean nextKeyValue() throws IOException {
		if (key == null) {
			key = new LongWritable();
		}
		if (value == null) {
			value = new Text();
		}
		if (readUntilMatch(endTag, true)) {
	        try 
	        {
	          // The key is the offset just past the record's last byte in the extracted text, and
	          // the record itself still ends with the delimiter bytes.
	          key.set(currentPosition);
	    	  value.set(buffer.getData(), 0, buffer.getLength());
	          // the source file name follows the record after a separator character
	          value.set(value.toString() + "Ò" + fileName);
	        }
	        finally 
	        {
	          // Resetting in finally means the next record starts from an empty buffer even if
	          // building this value throws.
	          buffer.reset();
	        }
	        return (key != null && value != null);
		}
		else
			return false;
	}

	@Override
	public LongWritable getCurrentKey() {
		return key;  
	}
	
	@Override
	public Text getCurrentValue() {
		return value;
	}
	
	public float getProgress() {
		// Math.max avoids dividing by zero for an empty document, and the result is capped at 1
		// because currentPosition also counts the read that hits end of stream.
		return Math.min(1.0f, (float)currentPosition/Math.max(end, 1));
	}
	
	public synchronized void close() throws IOException {
		if (is != null)
			is.close();	
		if(fsin!=null)
			fsin.close();
	}

    /**
     * Returns true whenever a record is ready, including a final partial one at end of text, and
     * false at end of text with nothing read and on calls after that.
     */
    private boolean readUntilMatch(byte[] match, boolean withinBlock) throws IOException 
    {
    	// i counts how many delimiter bytes in a row have matched so far, and a mismatch sends it
    	// back to zero.
    	int i = 0;
    	if (finished)
    	  return false;
    	while (true) 
    	{
    	  int b = fsin.read();
    	  currentPosition++;
    	  // -1 is seen for empty text, where end is 0, or after a delimiter that ended the text,
    	  // since that match returns before the end check; in both cases the buffer is empty and
    	  // false is returned.
    	  if (b == -1) 
    	  {
    	    finished = true;
    	    return buffer.getLength() > 0;
    	  }
    	  if (withinBlock) 
    	    buffer.write(b);
    	  if ((byte) b == match[i]) 
    	  {
    	    i++;
    	    if (i >= match.length) 
    	      return true;
    	  } 
    	  else 
    	    i = 0;
    	  // Reaching the text's byte count ends the last record even without a delimiter. With
    	  // delimiter "\n" and text "ab\ncd", the first call returns "ab\n" at position 3, the
    	  // second returns "cd" at position 5, and finished makes later calls return false.
    	  if (currentPosition >= end) 
    	  {
    	    finished = true;
    	    return true;
    	  }
    	}
    }
}
