package com.meltebex.mapred.asn1;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.zip.GZIPInputStream;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.SequenceFile;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.mapred.FileSplit;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.RecordReader;
import org.apache.hadoop.util.ReflectionUtils;

public class Asn1SeqNCRecordReader implements RecordReader<LongWritable, Text> {

	/**
	 * start, pos and end are offsets within the current entry's decoded content, reset to 0, 0 and
	 * its length for each entry; pos takes whatever readRow returns.
	 */
	private long start;
	private long pos;
	/**
	 * Byte length of the current entry's decoded content: the gzip trailer size for .gz keys,
	 * otherwise the raw value length. next compares pos with it to spot an entry that ran out
	 * without giving a row.
	 */
	private  long contentSize;
	private long end;
	private Asn1Reader reader = null;
	private LongWritable key = null;
	private Text value = null;
	/**
	 * Sequence file reader with reusable key and value objects; after each seq_reader.next the key
	 * holds the entry name and the value its bytes.
	 */
	SequenceFile.Reader seq_reader = null;
	Writable kunci = null;
	BytesWritable nilai = null;
	/**
	 * True until next has moved to the split start and opened the first entry.
	 */
	boolean mulai =true;
	String delim = "\u00d2";
	/**
	 * Split bounds in sequence file bytes, kept apart from start and end, which are overwritten
	 * for each entry.
	 */
	long startSplit = 0;
	long endSplit = 0;
	boolean vertical = false;
	Class myClass = null;
	boolean includeCS = false;
	/**
	 * Lines of entry key, tab and MD5 hex, gathered while includeCS is on and written out by
	 * close.
	 */
	ArrayList<String> file_CS = new ArrayList<String>();
	String fileName;
	//Untuk path fullpath checksum file
	String pathCs = "";
	

	/**
	 * Reads the job settings and opens the sequence file; no entry is read until the first next
	 * call. Key and value objects are built from the classes recorded in the file, and a value
	 * class other than BytesWritable fails the cast with a ClassCastException.
	 */
	public Asn1SeqNCRecordReader(FileSplit split, JobConf job) throws IOException{
		Path file = split.getPath();
		FileSystem fs = file.getFileSystem(job);

		String id = "";
		String tid = job.get("mapred.task.id");
		if (tid !=null){
			id = "-"+tid;
		}
		// Checksum file base name: the input file name, then -taskid when mapred.task.id is set,
		// then a hyphen and the shortened job name from getJobName.
		fileName= file.getName()+id+"-"+getJobName(job.getJobName());
		// Default checksum directory sits beside the input's parent directory, so /in/x/data.seq
		// gives /in/x_checksum; it is used unless solusi247.file.checksumpath is set.
		String parentDir = file.getParent().toString()+"_checksum";
		//Untuk vertical
		String detail = job.get("solusi247.asn1.detail");
		if (detail !=null){
			if ((detail.equalsIgnoreCase("YES"))||(detail.equalsIgnoreCase("TRUE"))){
				vertical = true;
			}
		}

		//Untuk mencari asn1 readerclass
		String className = job.get("solusi247.asn1.readerClass");
		if (className == null){
			throw new RuntimeException("AS1-READER-CLASS DOES NOT EXIST.");
		}

		// Only YES or TRUE, in any letter case, turn checksums on, the same rule as for
		// solusi247.asn1.detail.
		String cs = job.get("solusi247.file.checksum");
		if (cs !=null){
			if ((cs.equalsIgnoreCase("YES"))||(cs.equalsIgnoreCase("TRUE"))){
				includeCS = true;
			}
		}
		String dirCs = job.get("solusi247.file.checksumpath");
		if (dirCs != null){
			pathCs = dirCs;
		}else{
			pathCs = parentDir;
		}

		// A failed class lookup stops the task with an unchecked exception.
		try{
			myClass = Class.forName(className);
		}catch(Exception e){
			e.printStackTrace();
			throw new RuntimeException(e);
		}


		seq_reader = new SequenceFile.Reader(fs,file,job);


		kunci = (Writable)ReflectionUtils.newInstance(seq_reader.getKeyClass(),job);
		nilai = (BytesWritable)ReflectionUtils.newInstance(seq_reader.getValueClass(),job);

		start = split.getStart();
		end = start + split.getLength();

		startSplit = split.getStart();
		endSplit = startSplit + split.getLength();

	}
	
	public boolean next(LongWritable key, Text value) throws IOException {
		Text tmpVal = null;
		boolean success = false;
		// Entries whose position lies before the split start are consumed unread. This matches the
		// check further down that takes an entry only while the position is below endSplit, so
		// each entry is read by just one split.
		if (mulai){
			while(seq_reader.getPosition() < startSplit) seq_reader.next(kunci, nilai);
			// A position at or beyond the split end means this split owns no entry.
			if (seq_reader.getPosition() >= endSplit) return false;


			// No entry is left, so the split is empty.
			if (!seq_reader.next(kunci, nilai)) return false;


		    // A .gz key means the value is gzip data: end is the uncompressed length read from its
		    // trailer, and the decoder reads through a GZIPInputStream.
		    if(kunci.toString().endsWith(".gz")){
				start = 0;
				// The value's backing array can be longer than its valid length, so every stream
				// here is bounded by getSize().
				byte[] content = nilai.getBytes();
				end = originalSize(content, nilai.getSize());
				contentSize = end;
			    pos = start;
			    ByteArrayInputStream bis = new ByteArrayInputStream(content, 0, nilai.getSize());
			    InputStream fileIn = new GZIPInputStream(bis);
			    if (includeCS){
			    	// The checksum reads a second, separate stream over the same bytes, which
			    	// leaves the decoder's stream untouched; for .gz entries the MD5 covers the
			    	// unzipped content.
			    	InputStream chkIS = new GZIPInputStream(new ByteArrayInputStream(content, 0, nilai.getSize()));
				    String check = getCheckSum(chkIS);
				    file_CS.add(kunci+"\t"+check);
			    }
			    try{
				  // getConstructor needs a public (InputStream, boolean) constructor; any
				  // reflective failure ends up as an IOException.
				  Class inputArgsClass[] = {InputStream.class, boolean.class};
				  Object[] inputArgs = {fileIn,new Boolean(vertical)};
				  Constructor inputArgsConstructor = myClass.getConstructor(inputArgsClass);
				  reader = (Asn1Reader)createObject(inputArgsConstructor,inputArgs);
			    }catch(Exception e){
				  throw new IOException(e);
			    }
			}else{
				start = 0;
				// Other entries are decoded as stored, with end equal to the value length.
				byte[] content = nilai.getBytes();
				end = nilai.getSize();
				contentSize = end;
			    pos = start;
			    InputStream fileIn = new ByteArrayInputStream(content, 0, nilai.getSize());
			    if (includeCS){
			    	InputStream chkIS = new ByteArrayInputStream(content, 0, nilai.getSize());
				    String check = getCheckSum(chkIS);
				    file_CS.add(kunci+"\t"+check);
			    }
			    try{
				  Class inputArgsClass[] = {InputStream.class, boolean.class};
				  Object[] inputArgs = {fileIn,new Boolean(vertical)};
				  Constructor inputArgsConstructor = myClass.getConstructor(inputArgsClass);
				  reader = (Asn1Reader)createObject(inputArgsConstructor,inputArgs);
			    }catch(Exception e){
				  throw new IOException(e);
			    }
			}

		    // Cleared so that later calls skip positioning and go on with the open entry.
		    mulai = false;
		    }
		 
		    tmpVal = new Text();
			success = false;

		    // readRow returns the decoder's running byte count as pos. The loop runs while pos is
		    // at most end and skips rows that decode to empty text; with end 100, a row ending at
		    // 100 is accepted and one ending at 101 ends the entry.
		    while((pos-1)<end&&!success){

		        pos = reader.readRow(tmpVal);
		        if(!tmpVal.toString().equals("")){
		        	value.set(tmpVal.toString()+delim+kunci.toString());
		        	success = true;
		        }
		    }

		    // The row ended inside the entry, so it is returned; otherwise the entry is finished
		    // and the next one is opened.
		    if((pos-1)<end) {
		    	 return true;
		    }else{
		    	// A further entry is taken only while the reader sits before the split end.
		    	if (seq_reader.getPosition() >= endSplit) return false;

		    	// The opening steps repeat for the next entry, resetting start, pos, end and
		    	// contentSize and replacing the decoder.
		    	if (seq_reader.next(kunci, nilai)){
		    		if(kunci.toString().endsWith(".gz")){
						start = 0;
						byte[] content = nilai.getBytes();
						end = originalSize(content, nilai.getSize());
						contentSize = end;
					    pos = start;
					    ByteArrayInputStream bis = new ByteArrayInputStream(content, 0, nilai.getSize());
					    InputStream fileIn = new GZIPInputStream(bis);
					    if (includeCS){
					    	InputStream chkIS = new GZIPInputStream(new ByteArrayInputStream(content, 0, nilai.getSize()));
						    String check = getCheckSum(chkIS);
						    file_CS.add(kunci+"\t"+check);
					    }
					    try{
						  Class inputArgsClass[] = {InputStream.class, boolean.class};
						  Object[] inputArgs = {fileIn,new Boolean(vertical)};
						  Constructor inputArgsConstructor = myClass.getConstructor(inputArgsClass);
						  reader = (Asn1Reader)createObject(inputArgsConstructor,inputArgs);
					    }catch(Exception e){
						  throw new IOException(e);
					    }
					}else{
						start = 0;
						byte[] content = nilai.getBytes();
						end = nilai.getSize();
						contentSize = end;
					    pos = start;
					    InputStream fileIn = new ByteArrayInputStream(content, 0, nilai.getSize());
					    if (includeCS){
					    	InputStream chkIS = new ByteArrayInputStream(content, 0, nilai.getSize());
						    String check = getCheckSum(chkIS);
						    file_CS.add(kunci+"\t"+check);
					    }
					    try{
						  Class inputArgsClass[] = {InputStream.class, boolean.class};
						   Object[] inputArgs = {fileIn,new Boolean(vertical)};
						   Constructor inputArgsConstructor = myClass.getConstructor(inputArgsClass);
						   reader = (Asn1Reader)createObject(inputArgsConstructor,inputArgs);
					    }catch(Exception e){
						  throw new IOException(e);
					    }
					}

				tmpVal = new Text();
				success = false;

				 // One attempt to read a row from the freshly opened entry.
				 while((pos-1)<end&&!success){

				        pos = reader.readRow(tmpVal);
				        if(!tmpVal.toString().equals("")){
				        	value.set(tmpVal.toString()+delim+kunci.toString());
				        	success = true;
				        }
				    }

				 // An entry that yields no row gives no record; reading goes on with the next
				 // entry.
				 if(pos>contentSize){
				     return next(key, value);
				 }else if((pos-1)<end) {
				 	return true;
				 }

		    }else{
		        // The sequence file has no more entries.
		        this.key = null;
				this.value = null;

				return false;
		    }

				this.key = null;
				this.value = null;

			    return false;

		    }
	}
	
	/**
	 * Returns the lowercase hex MD5 of everything left in the stream, read in 1024-byte chunks.
	 * The stream is closed in every case, and any failure gives an empty string.
	 */
	public String getCheckSum(InputStream is){
		String hasil ="";
		try{
			// Mendapatkan MD5 digester
			MessageDigest messageDigest = MessageDigest.getInstance("MD5");
	
			byte[] dataBytes = new byte[1024];
	
			int bytesRead = 0;
	
			// Baca file data dan update message digest
			while ((bytesRead = is.read(dataBytes)) != -1) {
				messageDigest.update(dataBytes, 0, bytesRead);
			}

			byte[] digestBytes = messageDigest.digest();
			StringBuffer sb = new StringBuffer("");

	
			for (int i = 0; i < digestBytes.length; i++) {
				// Adding 0x100 forces three hex digits and substring(1) keeps the last two, so
				// byte 0x0a becomes 10a and then 0a.
				sb.append(Integer.toString((digestBytes[i] & 0xff) + 0x100, 16)
						.substring(1));
			}
			hasil = sb.toString();

		}catch(Exception ea){
			// an unreadable stream yields an empty checksum
		}finally{
			try{is.close();}catch(Exception ea){}
		}
		return hasil;
	}

	/**
	 * Writes each collected line followed by a newline to dir/nmfile, creating dir when needed; if
	 * the file already exists, nothing is written. The file system comes from a new default
	 * Configuration rather than the job's, and errors are printed and swallowed.
	 */
	public void writeCheckSum(String dir,String nmfile){

		try{
		Path folder = new Path(dir);
		Path pt = new Path(dir+"/"+nmfile);
		FileSystem fs = FileSystem.get(new Configuration());
		if (fs.exists(pt)){
			return;
		}else{
			if (!fs.exists(folder)){
				fs.mkdirs(folder);
			}
		}

		FSDataOutputStream fsOutStream = fs.create(pt);
		String data="";
	    for (String line: file_CS) {
	    	data = line+"\n";
	    	// getBytes encodes with the platform default charset.
	    	byte[] bytes = data.getBytes();
	    	fsOutStream.write(bytes);
	    }
	    fsOutStream.close();

		}catch(Exception e){
			e.printStackTrace();
		}

	}

	/**
	 * Shortens a job name to the part after its last hyphen. When that part has a slash with a
	 * space somewhere after it, the result is the text before the slash, an underscore, then the
	 * text between slash and space with brackets removed and slashes turned into underscores. For
	 * example, x-flow/(1/3) y gives flow_1_3, and a name without a hyphen is returned whole.
	 */
	public String getJobName(String name){
		String hasil = name;
		int pos_ = name.lastIndexOf("-");
		if (pos_ >= 0){
			String jname = name.substring(pos_+1);
			int pos_gm = jname.indexOf("/");
			int pos_sps = jname.indexOf(" ");
			if (pos_gm >=0 && pos_sps > pos_gm){
				String flowName = jname.substring(0,pos_gm);
				String urut = jname.substring(pos_gm+1, pos_sps);
				urut = urut.replace("(", "");
				urut = urut.replace(")", "");
				urut = urut.replace("/", "_");
				hasil = flowName+"_"+urut;
			}else{
				hasil = jname;
			}
		}

		return hasil;

	}

	/**
	 * Returns the text after the first _m_, so a_m_000003_0 gives 000003_0, or the whole id when
	 * _m_ is absent.
	 */
	public String getTaskId(String tid){
		String hasil = tid;
		int pos_m = tid.indexOf("_m_");
		if (pos_m >= 0){
			hasil = tid.substring(pos_m+3);
		}

		return hasil;

	}

	/**
	 * Writes the checksum file first, while file_CS still holds the lines, then clears the list
	 * and closes the sequence reader and the current decoder.
	 */
	public void close() throws IOException{
		if (includeCS){
			writeCheckSum(pathCs,fileName+".cs");
		}
		file_CS.clear();
		seq_reader.close();
		if (reader != null){
		    reader.close();
		}
	}

	/**
	 * Progress is the sequence file position divided by the split end, so position 50 with
	 * endSplit 200 gives 0.25.
	 */
	public float getProgress() throws IOException{
		long pos = seq_reader.getPosition();
	    return (float)pos/endSplit;
	}

	public LongWritable createKey() {
	    return new LongWritable();
	}

	public Text createValue() {

		return new Text();
	}

	/**
	 * The position is in sequence file bytes, not in decoded content.
	 */
	public long getPos() throws IOException{
		return seq_reader.getPosition();
	}

	/**
	 * Reads the last four bytes of the valid region, which in a gzip stream hold the uncompressed
	 * length modulo 2^32 in little-endian order; for example, trailing bytes 00 01 00 00 give 256.
	 * The mask keeps the result unsigned, and a size under 4 throws inside the try and gives 0.
	 */
	public long originalSize(byte[]data, int size){
		long val=0;
		  try{
			  int posread = (size)-4;
			  int b4 = data[posread];
			  int b3 = data[posread+1];
			  int b2 = data[posread+2];
			  int b1 = data[posread+3];
			  b4 = b4 & 0xFF;
			  b3 = b3 & 0xFF;
			  b2 = b2 & 0xFF;
			  b1 = b1 & 0xFF;

			  val = ((b1<<24) | (b2<<16)  + (b3<<8) + b4) & 0xFFFFFFFFL;

		  }catch (Exception e){
			  e.printStackTrace();
		  }
		  return val;
	}

	/**
	 * Builds the decoder from the constructor and arguments, wrapping each reflective exception in
	 * a RuntimeException; the callers in next catch it and rethrow it as an IOException.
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
