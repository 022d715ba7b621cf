/*
 * Reads a PDF, optionally gzip-compressed, into records for a mapper using iText text extraction.
 * When the configured delimiter is the word page, each nextKeyValue call extracts one page and
 * returns it keyed by page number. Otherwise initialize joins the text of every page into one
 * in-memory UTF-8 byte stream. readUntilMatch then cuts that stream at the delimiter into records
 * with the file name appended, as the Word reader does. currentPage, finished and the shared
 * buffer carry state between calls, so initialize must run before nextKeyValue.
 */
package com.meltebex.mapreduce.pdf;

import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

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

public class PDFRecordReader extends RecordReader<LongWritable, Text>{
	
	private String[] lines = null;
	private int lineNumber;
	private int linePosition = 0;
	private PdfReader pdf =null;
	String recordDelimiter;
	int pagesNumber;
	int currentPage;
	int currentPosition = 0;
	int recordStartPos = 0;
	long _mulai,_posisi,_seekPos;
	boolean pageDelim = false;

	DataInputStream fsin;
    private byte[] endTag = null;
	private long end;
	private final DataOutputBuffer buffer = new DataOutputBuffer();
	boolean finished = false;
	private String fileName = "";

	LongWritable key;
	Text value;
	
	public void initialize(InputSplit genericSplit, TaskAttemptContext context)
			throws IOException {
		
		FileSplit split = (FileSplit) genericSplit;
		recordDelimiter = context.getConfiguration().get("solusi247.record.delimiter");
		if (recordDelimiter == null)
			recordDelimiter = "\n";
		recordDelimiter = recordDelimiter.replace("\\s", " ");
		// "page" in any letter case switches to one record per page, and the delimiter bytes then
		// go unused.
		if (recordDelimiter.equalsIgnoreCase("page")){
			pageDelim = true;
		}
		final Path file = split.getPath();
		fileName = file.getName();

		try {
			endTag = recordDelimiter.getBytes("UTF-8");
			final FileSystem fs = file.getFileSystem(context.getConfiguration());
			InputStream is = null;
			
			// A path ending in ".gz" is decompressed through the codec that
			// CompressionCodecFactory picks from the file name before iText reads it; any other
			// path is read directly.
			if (file.toString().trim().endsWith(".gz"))
			{
				CompressionCodecFactory factory = new CompressionCodecFactory(context.getConfiguration());
				CompressionCodec codec = factory.getCodec(file);
				is=codec.createInputStream(fs.open(file));
				pdf = new PdfReader(is);
		        pagesNumber = pdf.getNumberOfPages();
			}
			else
			{
				is = fs.open(file);
		        pdf = new PdfReader(is);
		        pagesNumber = pdf.getNumberOfPages();
			}
			// iText numbers pages from 1, so page mode starts here.
			currentPage = 1;
			if (!pageDelim)
			{
		        int i;
		        StringBuilder sb = new StringBuilder();
		        // PDF pages are numbered from 1, hence i+1. A line break ends each page but the last,
		        // so the last line of a page does not run into the first line of the next.
		        for (i = 0; i < pagesNumber; i++) 
		        {
		            String str = PdfTextExtractor.getTextFromPage(pdf, i+1);
		            if (i > 0)
		                sb.append("\n");
		            sb.append(str);
		        }
		        byte[] bytes = sb.toString().getBytes("UTF-8");
		        is = new ByteArrayInputStream(bytes);
				fsin = new DataInputStream(is);
				end = bytes.length;
				currentPosition = 0;
				// every page is already in the stream
				currentPage = pagesNumber;
			}
		} catch (Exception e) {
			// Any failure while opening or parsing, including iText exceptions, is wrapped in an
			// IOException to fit the RecordReader signature.
			throw new IOException(e);
		}
	}

	public boolean nextKeyValue() throws IOException {
		if (key == null) {
			key = new LongWritable();
		}
		if (value == null) {
			value = new Text();
		}
		if (pageDelim)
		{
			// For a three-page file, calls return pages 1, 2 and 3 under keys 1, 2 and 3, and the
			// fourth call returns false. Page records do not get the file name appended.
			if (currentPage > pagesNumber)
				return false;
			
			String str = PdfTextExtractor.getTextFromPage(pdf, currentPage);
			key.set(currentPage);
			value.set(str);
			currentPage++;
	        return (key != null && value != null);
		}
		else
		{
			if (readUntilMatch(endTag, true)) {
		        try 
		        {
		          // As in the Word reader, the key is the offset just past the record in the
		          // joined text, and the record keeps its trailing delimiter bytes.
		          key.set(currentPosition);
		    	  value.set(buffer.getData(), 0, buffer.getLength());
		          // the source file name follows the record after a separator character
		          value.set(value.toString() + "Ò" + fileName);
		        }
		        finally 
		        {
		          buffer.reset();
		        }
		        return (key != null && value != null);
			}
			else
				return false;
		}
	}

    private boolean readUntilMatch(byte[] match, boolean withinBlock) throws IOException 
    {
    	int i = 0;
    	if (finished)
    	  return false;
    	while (true) 
    	{
    	  int b = fsin.read();
    	  currentPosition++;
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
    	  // If the stream is used up while pages remain after currentPage, the next page's text is
    	  // loaded into a fresh stream and end and currentPosition are reset. The buffer is kept,
    	  // so a record can continue across the page boundary; this text uses the platform default
    	  // charset.
    	  if (currentPosition >= end) 
    	  {
    		  // move on to the next page, if any
    		  if (currentPage < pagesNumber)
    		  {
    			currentPage += 1;
    			String str = PdfTextExtractor.getTextFromPage(pdf, currentPage);
    			byte[] bytes = str.getBytes();
    			InputStream is = new ByteArrayInputStream(bytes);
                if (fsin!=null)
                	fsin.close();

                fsin = new DataInputStream(is);
    			end = bytes.length;
    			currentPosition = 0;    			  
    		  }
    		  else
    		  {    
	    	    // With no page left, whatever is buffered becomes the final record, and later
	    	    // calls return false.
	    	    finished = true;
	    	    return true;
    		  }
    	  }
    	}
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
		// In page mode progress follows the page about to be read: after two of four pages,
		// currentPage is 3 and progress is 0.75. In joined mode currentPage already equals
		// pagesNumber, so progress reads 1.0 throughout.
		return (float)currentPage/pagesNumber;
	}
	
	public synchronized void close() throws IOException {
		if(fsin!=null)
			fsin.close();
		if (pdf != null)
			pdf.close();
	}
}
