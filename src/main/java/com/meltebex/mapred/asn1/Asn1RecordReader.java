package com.meltebex.mapred.asn1;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.compress.CompressionCodec;
import org.apache.hadoop.io.compress.CompressionCodecFactory;
import org.apache.hadoop.mapred.FileSplit;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.RecordReader;

/**
 * Reads one whole, possibly gzipped, file and emits each decoded record tagged with the file name.
 */
public class Asn1RecordReader implements RecordReader<LongWritable, Text> {

	private long start;
	private long pos;
	private long end;
	private Asn1Reader reader = null;
	private LongWritable key = null;
	private Text value = null;
	boolean vertical = false;
	Class myClass = null;
	String fileName = "";
	
	/**
	 * Asn1RecordReader constructor function initialize all variable and
	 * getting an ASN1 mechanism from job parameter solusi247.asn1.readerClass 
	 *
	 * @param split is a file split.
	 */
	public Asn1RecordReader(FileSplit split, JobConf job) throws IOException{
		
		start = split.getStart();
		end = start + split.getLength();
		final Path file = split.getPath();
		fileName= file.getName();
		
		// Only "YES" or "TRUE", in any case, switch on detail mode; any other value or no value
		// leaves it off.
		String detail = job.get("solusi247.asn1.detail");
		if (detail !=null){
			if ((detail.equalsIgnoreCase("YES"))||(detail.equalsIgnoreCase("TRUE"))){
				vertical = true;
			}
		}
		String className = job.get("solusi247.asn1.readerClass");
		// The reader class key is mandatory; without it no record can be decoded.
		if (className == null){
			throw new RuntimeException("ASN.1-READER-CLASS DOES NOT EXIST.");
		}
		
		try{
		myClass = Class.forName(className);
		}catch(Exception e){
			e.printStackTrace();
		throw new RuntimeException(e);
		}
		final FileSystem fs = file.getFileSystem(job);
	    // open the file, decompressing it when it is gzipped
	    InputStream fileIn = null;
	    // The extension alone decides decompression, so a gzip file without ".gz" is read as raw
	    // bytes.
	    if (file.toString().trim().endsWith(".gz")) {
	      CompressionCodecFactory factory = new CompressionCodecFactory(job);
	      CompressionCodec codec = factory.getCodec(file);
	      
		  fileIn = codec.createInputStream(fs.open(file));	
		
		  try{
		  Class inputArgsClass[] = {InputStream.class, boolean.class};
		  Object[] inputArgs = {fileIn,new Boolean(vertical)};
		  Constructor inputArgsConstructor = myClass.getConstructor(inputArgsClass);
		  reader = (Asn1Reader)createObject(inputArgsConstructor,inputArgs);
		  // For gzip input, end becomes the uncompressed size, so pos from the reader can be
		  // compared with it. This assumes a single-member gzip under 4 GiB.
		  end = start + originalSize(file,fs);
		  }catch(Exception e){
			  throw new IOException(e);
		  }
		  
	    }else{
	     fileIn = fs.open(split.getPath());
	     try{
		 Class inputArgsClass[] = {InputStream.class, boolean.class};
		 Object[] inputArgs = {fileIn,new Boolean(vertical)};
		 Constructor inputArgsConstructor = myClass.getConstructor(inputArgsClass);
		 reader = (Asn1Reader)createObject(inputArgsConstructor, inputArgs);
	     }catch(Exception e){
	    	 throw new IOException(e);
	     }

	    }
	    pos = start;
	}
	
	/**
	 * next function read a record with the format (key = row offset, value= a record data)
	 * 
	 * @return one record in value and its row offset from start of the file in key.
	 */
	public boolean next(LongWritable key, Text value) throws IOException {
		
		if (pos<end){
			key.set(pos);
			
			Text tmpVal = new Text();
			boolean success = false;
			
		    // Empty rows are skipped. The pos-1 bound lets the reader report exactly end plus one
		    // before the loop stops.
		    while((pos-1)<end&&!success){
		    	
		        pos = reader.readRow(tmpVal);
		        
		        if(!tmpVal.toString().equals("")){
		        	success = true;
		        	// U+00D2 separates the record from its source file name; consumers split on
		        	// it.
		        	value.set(tmpVal.toString()+"\u00d2"+fileName);
		        }
		     }
		    // A record read last, that pushed pos past end+1, is dropped here even though value
		    // was already set.
		    if((pos-1)<end) {
		    	return true;
		    }else{
		    	this.key = null;
			    this.value = null;
			    return false;
		    }
		}else{
			this.key = null;
		    this.value = null;
		    return false;
		    
		    
		}
	}
	
	/**
	 * Close the input array
	 * 
	 */
	public void close() throws IOException{
		if (reader != null){
		    reader.close();
		}
	}
	
	
	/**
	 * Getting a progress part
	 * 
	 * @return portion of data that have been read
	 */
	public float getProgress(){
	    if (start == end) {
	     return 0.0f;
	    }else {
	     // Clamped to 1 because the reader may report a position past end.
	     return Math.min(1.0f, (float)(pos - start) / (end - start));
	    }
	}
	
	/**
	 * createKey function return a LongWritable variable
	 * 
	 * @return a LongWritable object
	 */
	public LongWritable createKey() {

	    return new LongWritable();
	}
	
	/**
	 * createValue function return a Text variable
	 * 
	 * @return a Text object
	 */
	public Text createValue() {

		return new Text();
	}

	public long getPos() throws IOException{
		return pos;
	}
	
	/**
	 * originalSize function is a function to get a real size of a file by its
	 * source file path and FileSystem object.
	 * 
	 * @return size of file.
	 */
	public long originalSize(Path file,FileSystem fs){
		// Stays 0 if the trailer cannot be read, which makes end equal start and stops reading at
		// once.
		long val=0;
		  
		  try{
			  
			  FSDataInputStream raf =  fs.open(file); 
			  long length = fs.getLength(file);
			  // The gzip trailer ends with the uncompressed length modulo 2^32, stored
			  // little-endian in four bytes.
			  raf.seek(length-4);
			  int b4 = raf.read();
			  int b3 = raf.read();
			  int b2 = raf.read();
			  int b1 = raf.read();
			  
			  b4 = b4 & 0xFF;
			  b3 = b3 & 0xFF;
			  b2 = b2 & 0xFF;
			  b1 = b1 & 0xFF;
			  
			  // The bytes are assembled high to low as b1..b4. For example, trailer bytes 10 27 00
			  // 00 give 0x2710 = 10000. The int is read as unsigned, so sizes of 2^31 or more stay
			  // positive.
			  val = ((b1<<24) | (b2<<16)  + (b3<<8) + b4) & 0xFFFFFFFFL;  
			  raf.close();
			  
		  }catch (Exception e){
			  e.printStackTrace();
		  }
		  
		  return val;
	}
	
	/**
	 * Every reflective failure is rethrown unchecked.
	 */
	public static Object createObject(Constructor constructor,
			Object[] arguments) {

		try {
			return constructor.newInstance(arguments);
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
