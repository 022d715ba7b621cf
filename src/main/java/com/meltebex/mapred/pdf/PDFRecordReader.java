/*
 * Reads a PDF, optionally gzip-compressed, from Hadoop's file system with iText and turns its text
 * into records in one of two modes chosen by the delimiter setting. With "page" as the delimiter,
 * each next call extracts one page on demand, keyed by page number. Otherwise the constructor
 * joins the text of all pages into one UTF-8 byte stream, and readUntilMatch cuts it at the
 * delimiter bytes. currentPage is shared by both modes: it drives page mode, progress and getPos,
 * and stops the byte scan at the end.
 */
package com.meltebex.mapred.pdf;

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
import org.apache.hadoop.mapred.FileSplit;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.RecordReader;

public class PDFRecordReader implements RecordReader<LongWritable, Text> {
 
    private String[] lines = null;
    private int lineNumber;
    private int linePosition = 0;
	private PdfReader pdf = null;
	String recordDelimiter;
	int pagesNumber;
	int currentPage;
	int currentPosition = 0;
	int recordStartPos = 0;
	long _mulai;
	long _posisi;
	long _seekPos;
	boolean pageDelim = false;
	DataInputStream fsin;
	private byte[] endTag = null;
	private long end;	
	private final DataOutputBuffer buffer = new DataOutputBuffer();
	boolean finished = false;
	private String fileName = "";
	
    public PDFRecordReader(FileSplit split, JobConf conf) throws IOException {

		// This uses the same configuration key, newline default and backslash-s-to-space rule as
		// the Word reader.
		recordDelimiter = conf.get("solusi247.record.delimiter");
		if(recordDelimiter==null){
			recordDelimiter = "\n";
		}
 	
        recordDelimiter = recordDelimiter.replace("\\s"," ");
		// The comparison ignores case, so "PAGE" also selects page mode. In that mode endTag is
		// still set, but fsin is never created.
		if(recordDelimiter.equalsIgnoreCase("page"))
			pageDelim = true;

        final Path file = split.getPath();
		fileName = file.getName();
        // Any failure while opening, decompressing or parsing is rethrown as an IOException that
        // wraps the cause.
        try{

				endTag = recordDelimiter.getBytes("UTF-8");

		        FileSystem fs = file.getFileSystem(conf);
		      
		        InputStream fileIn = null;
		    	// Only a name ending in .gz is decompressed, using the codec the factory picks
		    	// from the file name's extension.
		    	if(file.toString().trim().endsWith(".gz"))
		    	{
		            CompressionCodecFactory factory = new CompressionCodecFactory(conf);
		            CompressionCodec codec = factory.getCodec(file);       

		            fileIn = codec.createInputStream(fs.open(file));
		            pdf = new PdfReader(fileIn);
		            pagesNumber = pdf.getNumberOfPages();					
		    	}
		    	else
		    	{		       

					fileIn = fs.open(file);
					pdf = new PdfReader(fileIn);
					pagesNumber = pdf.getNumberOfPages();
		    	}
				// Page mode starts at page 1, and next moves currentPage up to pagesNumber + 1.
				currentPage = 1;
				
				if(!pageDelim)
				{
					StringBuilder sb = new StringBuilder();	
					// PDF pages are numbered from 1, so page i+1 is read. A line break ends each page
					// but the last, so the last line of a page does not run into the next page's first.
					for(int i=0; i<pagesNumber; i++)
					{
						String str = PdfTextExtractor.getTextFromPage(pdf, i+1);
						if(i>0)
							sb.append("\n");
						sb.append(str);
					}
					byte[] bytes = sb.toString().getBytes("UTF-8");
					InputStream is  =  new ByteArrayInputStream(bytes);                
					fsin = new DataInputStream(is);					
					// end counts UTF-8 bytes, not characters, so "é" counts as 2.
					end = bytes.length;
					currentPosition = 0;
					// every page is already in the stream
					currentPage = pagesNumber;
				}
	    	
		}			
		catch(Exception ex){ throw new IOException(ex);}
    }
 
    public boolean next(LongWritable key, Text value) throws IOException {
    	if(pageDelim){
			// Once the last page has been emitted, currentPage is pagesNumber + 1, which ends the
			// input; a 3-page PDF yields keys 1, 2 and 3.
			if (currentPage > pagesNumber) {
                return false;
            }
	
			String str = PdfTextExtractor.getTextFromPage(pdf, currentPage);						
 
            key.set(currentPage);
            // Page-mode values hold the raw page text, with no delimiter and no file name
            // appended.
            value.set(str);
	
			currentPage++;		
		}
		else
		{
				if(readUntilMatch(endTag, true))
				{		
					try
					{
						// The key is the byte offset just after the record within the joined text.
						key.set(currentPosition);
						value.set(buffer.getData(), 0, buffer.getLength());
						// The Ò marker and the file name follow the record text, which still ends
						// with its delimiter if one was found.
						value.set(value.toString() + "Ò" + fileName);
					}finally{
						buffer.reset();
					}
					return true;
				}else{
		            return false;
				}				
		}
		
        // Only page mode reaches this line, after it has emitted one page.
        return true;
    }
	
	/**
	 * Here i counts how many leading delimiter bytes the latest bytes have matched; with the
	 * default newline delimiter, one matching byte ends a record.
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
				// This is reached for empty text, where end is 0, or after a record that ended
				// exactly on the last byte; in both cases the buffer is empty and no record is
				// returned.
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
				
				// When the text ends, reading stops: all pages are already in the text and
				// currentPage was set to pagesNumber, so no page is loaded again here.
				if(currentPage < pagesNumber)
				{
					currentPage++;
					String str = PdfTextExtractor.getTextFromPage(pdf, currentPage);					
					byte[] bytes = str.getBytes("UTF-8");
					InputStream is  =  new ByteArrayInputStream(bytes);                
					if (fsin != null) {
					    fsin.close();
					}						
					fsin = new DataInputStream(is);					
					end = bytes.length;
					currentPosition = 0;
				}
				else
				{
					// The last byte ends the final record even without a trailing delimiter.
					finished = true;
					return true;
				}
			}	
		}

	}	
 
    public float getProgress() throws IOException {
 
    	// Progress goes by page count, so in delimiter mode it is full from the start.
    	return (float) (currentPage) / pagesNumber;
		
    }
 
    public void close() throws IOException {
        if (fsin != null) {
            fsin.close();
        }
        if (pdf != null) { 
			pdf.close();
       } 
    }
 
    public LongWritable createKey() {
        return new LongWritable();
    }
 
    public Text createValue() {
        return new Text();
    }
 
    public long getPos() throws IOException {
  		// Returns a page number, not a byte offset; in delimiter mode it stays at pagesNumber from
  		// the start.
  		return currentPage;
    }
}
