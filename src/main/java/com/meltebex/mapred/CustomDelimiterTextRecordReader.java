/*
 * Reads records ending in a configurable byte delimiter from one split and passes each raw record
 * to a RecordDelegator, which may turn it into several values. The constructor parses the
 * delimiter, creates the delegator class named in the job through its no-argument constructor, and
 * opens the file, decompressing when a codec matches. next returns the values left in recordList
 * first. Only when those run out does it call readUntilMatch to fill buffer and ask the delegator
 * to transform the new record.
 */
package com.meltebex.mapred;

import java.io.DataInputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.DataOutputBuffer;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.compress.CompressionCodec;
import org.apache.hadoop.io.compress.CompressionCodecFactory;
import org.apache.hadoop.mapred.FileSplit;
import org.apache.hadoop.mapred.RecordReader;

public class CustomDelimiterTextRecordReader implements RecordReader<LongWritable,Text> {

    private String fileName = "";
    private long end;
    /**
     * Counts bytes read, starting at the split start. It also grows on the end-of-stream read, and
     * it serves as both the record key and the progress position.
     */
    long currentPosition = 0;
    private final DataOutputBuffer buffer = new DataOutputBuffer();
    boolean finished = false;
    private DataInputStream fsin;
    long start=0;
    private byte[] endTag = null;
    String recordDelimiter = "\n";
    
    Class myClass = null;
    String delegatorClass;
    ArrayList<String> recordList = new ArrayList<String>();
    RecordDelegator delegator;
    int listCounter=0;
    public CustomDelimiterTextRecordReader(FileSplit split, Configuration job) throws IOException
    {
	 recordDelimiter = job.get("solusi247.record.delimiter");
	 if ( recordDelimiter==null )
		 recordDelimiter = "\n";
	 recordDelimiter = recordDelimiter.replace("\\s", " ");
	 // Uses the same char(N) form as CustomDelimiterRecordInputFormat, so the reader and the
	 // splitter agree on the delimiter bytes.
	 if (recordDelimiter.startsWith("char(")&&(recordDelimiter.endsWith(")")))
  	 {
  		String v_asci = recordDelimiter.substring(5,recordDelimiter.length()-1);
  		int ascii = Integer.parseInt(v_asci);
  		recordDelimiter = (char)  ascii +"";
  		
  	 }
	 
	 
	    endTag = recordDelimiter.getBytes("UTF-8");
        if (split instanceof FileSplit) {
            this.fileName = split.getPath().getName();
        }
        
	    // The delegator class must be a RecordDelegator with a public no-argument constructor; any
	    // failure to load or create it aborts with a RuntimeException.
	    delegatorClass =  job.get("solusi247.record.delegator");
	    if ( delegatorClass==null )
	    	delegatorClass = "com.meltebex.mapred.RecordDelegator";

	    try {
	    	myClass = Class.forName(delegatorClass);
            Constructor delegatorConstructor = 	myClass.getConstructor();
            
            
            delegator = (RecordDelegator)  createObject(delegatorConstructor);
	    } 
	    catch (Exception e) 
	    {
	    	e.printStackTrace();
	    	throw new RuntimeException(e);
	    } 
        
	    Path file = split.getPath();
        FileSystem fs = file.getFileSystem(job);
	    start = split.getStart();

	        currentPosition = start;

	        CompressionCodecFactory compressionCodecs = new CompressionCodecFactory(job);
	        final CompressionCodec codec = compressionCodecs.getCodec(file);


	        // Compressed input is read from the file start without seeking, since the input
	        // formats never split such files. For .gz files the end comes from
	        // Helper.originalSize; with other codecs the reader runs until end of stream.
	        if (codec != null) {
	            fsin = new DataInputStream(codec.createInputStream(fs.open(file)));
	            if (file.toString().trim().endsWith(".gz"))
	            {
	            	end = start + Helper.originalSize(file, fs);
	            	        	
	            }
	            else
	            	end = Long.MAX_VALUE;
	        } else 
	        {
	        	
	            FSDataInputStream fileIn = fs.open(file);
	            fileIn.seek(start);
	            fsin = fileIn;
	            end = start + split.getLength();

	        }

    }
    
    
  public void close() throws IOException { fsin.close(); }

  /**
   * Create an empty key
   */
  public LongWritable createKey() {
    return new LongWritable();
  }

  /**
   * Create an empty value
   */
  public Text createValue() {
    return new Text();
  }

  /**
   * Returns the current position in the input.
   */
  public long getPos() throws IOException { return currentPosition; }

  /**
   * How much of the input has the {@link RecordReader} consumed?
   */
  public float getProgress() throws IOException {
	  	 long panjang = end-start;
	   	 long pointer = currentPosition - start;
		return  ((float)pointer/panjang);
  }


	@SuppressWarnings({ "unchecked", "rawtypes" })
	public boolean next(LongWritable key, Text value)
			throws IOException {
		
		// Values left over from the last transformed record come first, and all of them share one
		// key, the position just after that raw record.
		if (recordList != null && listCounter < recordList.size())
		{
			key.set(currentPosition);
			value.set(recordList.get(listCounter));
			listCounter++;
			return true;
		}
		else 
		{
			if(readUntilMatch(endTag)) {
				
				try {
					Text myText = new Text();
					// The text given to the delegator includes the delimiter bytes, because
					// readUntilMatch writes them into buffer as well.
					myText.set(buffer.getData(), 0, buffer.getLength());
					String tmp = myText.toString();
					listCounter = 0;
					recordList = delegator.transformRecord(tmp);
					if ( recordList!=null && recordList.size()>0 )
					{
						key.set(currentPosition);
						value.set(recordList.get(listCounter));
						listCounter++;
					}
					else
					{
						// A null or empty result still yields one record with an empty value, so
						// each raw record produces at least one value.
						key.set(currentPosition);
						value.set("");
					}
					
							  
				} finally {
					// The buffer is reset even if transformRecord throws, so the next read starts
					// empty.
					buffer.reset();
				}
				return true;
			}
			else {
				return false;
			}
		}
	}
    
    /**
     * Reads bytes into the buffer up to and including the delimiter,
     * the end of the stream or the end of the split.
     */
    private boolean readUntilMatch(byte[] match) throws IOException {
        int i = 0;
        // Once finished is set, every later call returns false without reading.
        if(this.finished) {
            return false;
        }
        while (true) {
            int b = fsin.read();
            currentPosition += 1;
            if (b == -1)
            {
            	
            	// At end of stream a partial record without a delimiter is still returned; an
            	// empty buffer means nothing is left.
            	finished=true;
            	return buffer.getLength() > 0;
            }
            // 保存所有读取的信息，以便输出原始数据
            buffer.write(b);
            // 检测是否为结束标签
            if ((byte) b == match[i]) {
                i++;
                if (i >= match.length)
                {
                    // Example: for split [0, 100) with a one-byte delimiter at byte 99, the match
                    // completes with currentPosition 100. finished is set, and the next split
                    // begins at 100.
                    finished = currentPosition >= end;
                    return true;
                }
            } else
                i = Helper.matchedAfter(match, i, b);
            // 检测是否超出分片的界限
            if (currentPosition >= end) 
            {
            	// Reaching the split end without a delimiter returns the bytes read so far as a
            	// record and stops this reader.
            	finished=true;
            	return true;
            }

        }

    }



	/**
	 * Wraps each checked reflection exception in a RuntimeException, including one thrown by the
	 * constructor itself.
	 */
	public static Object createObject(Constructor constructor) {
	      try {
	          return constructor.newInstance();
	          } catch (InstantiationException e) {
                      e.printStackTrace();
	              throw new RuntimeException(e);           
	          } catch (IllegalAccessException e) {
	             System.out.println(e);
	             throw new RuntimeException(e);
	          } catch (IllegalArgumentException e) {
                      e.printStackTrace();
	              throw new RuntimeException(e);
	          } catch (InvocationTargetException e) {
                      e.printStackTrace();
	              throw new RuntimeException(e);
	          }
	  }
}
