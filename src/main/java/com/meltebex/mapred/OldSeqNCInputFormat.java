/*
 * Turns a Hadoop sequence file, whose entries pair a name key with a content value, into one
 * record per text line for the old mapred API. The nested reader skips to the first entry at or
 * after the split start, opens each entry's content as a line reader (gunzipping entries whose
 * name ends in .gz), and emits each line with double quotes removed, followed by the delimiter and
 * the entry name. When the job configuration switches checksums on, an MD5 of each entry's content
 * is collected as the entry is opened and written to a side file on close.
 */
package com.meltebex.mapred;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.CharArrayReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.zip.GZIPInputStream;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.DataOutputBuffer;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.SequenceFile;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.mapred.FileInputFormat;
import org.apache.hadoop.mapred.FileSplit;
import org.apache.hadoop.mapred.InputSplit;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.RecordReader;
import org.apache.hadoop.mapred.Reporter;
import org.apache.hadoop.util.ReflectionUtils;

public class OldSeqNCInputFormat extends FileInputFormat{

	public RecordReader<LongWritable, Text> getRecordReader(InputSplit split,
			JobConf job, Reporter reporter) throws IOException {

		try {
			// The cast requires a FileSplit; the reader opens the whole file and applies the split
			// bounds itself inside next.
			return new SequenceNameContentRecordReader((FileSplit) split, job);
		} catch (IOException ioe) {
			throw ioe;
		}
	}
	
	/**
	 * Field names of the produced value, upper-cased: "LINE,FILENAME".
	 */
	public static String getFields()
	{
		String hasil = "Line,FileName";
		return hasil.toUpperCase();
	}
	/**
	 * Reads the entries of a sequence file line by line. The key is the reader
	 * position, the value is the line followed by the delimiter and the entry
	 * name. Entries whose name ends with .gz are decompressed.
	 */

	class SequenceNameContentRecordReader implements RecordReader<LongWritable, Text> {

		/**
		 * sequence reader
		 */
		SequenceFile.Reader reader = null;

		/**
		 * length of the split
		 */
		long end = 0;

		/**
		 * start of the split
		 */
		long begin = 0;

		/**
		 * end of the split
		 */
		long finish = 0;

		/**
		 * start reading
		 */
		boolean start = true;

		/**
		 * previous key
		 */
		Text oldKey = new Text("");

		/**
		 * the key
		 */
		Writable kunci = null;

		/**
		 * the value
		 */
		org.apache.hadoop.io.Writable nilai = null;

		/**
		 * Line source for the current entry; replaced each time a new entry is opened and drained
		 * until readLine returns null.
		 */
		BufferedReader bufReader = null;
		
		/**
		 * Single character placed between each line and its entry name, so consumers split the
		 * value on it.
		 */
		String delim = "\u00d2";
		
		DataOutputBuffer kunci2;
		
		/**
		 * Rows of "name<TAB>md5", one per entry opened, filled only when includeCS is set and
		 * written out by close.
		 */
		ArrayList<String> file_CS = new ArrayList<String>();
		
		String fileName;
		String pathCs="";
		boolean includeCS = false;

		/**
		 * Initialize from the input split
		 *
		 * @param split
		 * @param conf
		 */
		public SequenceNameContentRecordReader(FileSplit split, JobConf conf)
				throws IOException {

			Path file = split.getPath();
			FileSystem fs = file.getFileSystem(conf);
			String id = "";
			String jid = conf.get("mapred.task.id");
			if (jid != null) {
				id = "-" + jid;
			}
		    // Base name of the checksum file, e.g. file part-00000, task id t1 and job name "a-b"
		    // give "part-00000-t1-b".
		    fileName = file.getName()  + id + "-" + getJobName(conf.getJobName()) ;
		    // Default checksum directory sits beside the input directory, e.g. /data/in gives
		    // /data/in_checksum.
		    String parentDir = file.getParent().toString() + "_checksum";
		    String cs = conf.get("solusi247.file.checksum");
		    if (cs!=null)
		    {
		    	// Only YES or TRUE, in any letter case, enable checksums; any other value or an
		    	// absent key leaves them off.
		    	if (cs.equalsIgnoreCase("YES")||cs.equalsIgnoreCase("TRUE"))
		    	{
		    		includeCS = true;
		    	}
		    }
		    
		    String dirCs = conf.get("solusi247.file.checksumpath");
		    if (dirCs!=null)
		    {
		    	pathCs = dirCs;
		    }
		    else
		    {
		    	pathCs = parentDir;
		    }
		    
		    
			begin = split.getStart();
			// The reader spans the whole file; begin and finish limit which entries are used.
			reader = new SequenceFile.Reader(fs, file, conf);
			end = split.getLength();
			// finish is an absolute offset, e.g. start 1000 and length 500 give 1500.
			finish = begin + end;
			// Key and value objects are built from the classes recorded in the file header and
			// reused for every entry.
			kunci = (Writable) ReflectionUtils.newInstance(
					reader.getKeyClass(), conf);
			nilai = (Writable) ReflectionUtils.newInstance(
					reader.getValueClass(), conf);
		}

		/**
		 * Read filename and content
		 */
		public boolean next(LongWritable key, Text value)
				throws IOException {
			if (start) {
				// Entries are consumed and discarded until the position reaches begin, so the
				// first entry used starts at or after the split start.
				while (reader.getPosition() < begin) {
					reader.next(kunci, nilai);
				}
				// stop if already at or past the end of the split
				if (reader.getPosition() >= finish)
					return false;
				// An entry that starts before finish is read in full, even if it extends past the
				// split end.
				if (!reader.next(kunci, nilai))
					return false;

				// The entry name decides the decoding: a ".gz" name requires a BytesWritable
				// value; anything else is read from a BytesWritable's valid bytes, or else
				// through toString().
				if (kunci.toString().endsWith(".gz")) {
					// decompress the gzip file
					BytesWritable bw = (BytesWritable) nilai;
					byte[] gzipdata = bw.getBytes();
					ByteArrayInputStream bis = new ByteArrayInputStream(gzipdata);
					GZIPInputStream gzip = new GZIPInputStream(bis);
					InputStreamReader isr = new InputStreamReader(gzip, "UTF-8");
					bufReader = new BufferedReader(isr);
					if (includeCS)
					{
						// A second gzip stream over the same bytes feeds the checksum, so the line
						// reader keeps its place; the digest covers the decompressed content.
						InputStream chkIS = new GZIPInputStream(new ByteArrayInputStream(gzipdata));
						String check = getCheckSum(chkIS);
						file_CS.add(kunci + "\t" + check);
					}
				} else {
					if (includeCS)
					{
						// Checksum over the raw value bytes; a non-BytesWritable value goes
						// through toString with the platform charset.
						InputStream chkIS = new ByteArrayInputStream(nilai instanceof BytesWritable ? ((BytesWritable) nilai).copyBytes() : nilai.toString().getBytes());
						String check = getCheckSum(chkIS);
						file_CS.add(kunci + "\t" + check);
					}
					// The whole content is held in memory as characters before lines are read.
					char[] buf = (nilai instanceof BytesWritable ? new String(((BytesWritable) nilai).copyBytes(), "UTF-8") : nilai.toString()).toCharArray();
					CharArrayReader in = new CharArrayReader(buf);
					bufReader = new BufferedReader(in);
				}
				// Setup runs once; later calls go straight to reading lines.
				start = false;
			}

			// lets read now
			String line = bufReader.readLine();
			if (line != null) {
				// Every double quote is removed, e.g. a "b" becomes a b.
				line = line.replace("\"", "");
				value.set(new Text(line + delim + kunci.toString()));
				// The key is the sequence position after the current entry, so all lines of one
				// entry share one key.
				key.set(reader.getPosition());
				return true;
			}
			// if it reaches the finish, do not read further
			if (reader.getPosition() >= finish)
				return false;
			// the current entry is exhausted. read next entry
			if (reader.next(kunci, nilai)) {
				// get the gzip stream
				if (kunci.toString().endsWith(".gz")) {
					BytesWritable bw = (BytesWritable) nilai;
					byte[] gzipdata = bw.getBytes();
					ByteArrayInputStream bis = new ByteArrayInputStream(gzipdata);
					GZIPInputStream gzip = new GZIPInputStream(bis);
					InputStreamReader isr = new InputStreamReader(gzip, "UTF-8");
					bufReader = new BufferedReader(isr);
					if (includeCS)
					{
						InputStream chkIS = new GZIPInputStream(new ByteArrayInputStream(gzipdata));
						String check = getCheckSum(chkIS);
						file_CS.add(kunci + "\t" + check);
					}
				} else {
					if (includeCS)
					{
						InputStream chkIS = new ByteArrayInputStream(nilai instanceof BytesWritable ? ((BytesWritable) nilai).copyBytes() : nilai.toString().getBytes());
						String check = getCheckSum(chkIS);
						file_CS.add(kunci + "\t" + check);
					}
					char[] buf = (nilai instanceof BytesWritable ? new String(((BytesWritable) nilai).copyBytes(), "UTF-8") : nilai.toString()).toCharArray();
					CharArrayReader in = new CharArrayReader(buf);
					bufReader = new BufferedReader(in);
				}
				// First line of the newly opened entry.
				line = bufReader.readLine();
				// An empty entry gives no line; reading goes on with the next entry.
				if (line != null) {
					line = line.replace("\"", "");
					value.set(new Text(line + delim + kunci.toString()));
					key.set(reader.getPosition());
					return true;
				} else
					return next(key, value);
			} else {
				// No further entry in the file ends the split.
				return false;
			}
		}
		
		/**
		 * Reads the stream to its end in 1024-byte chunks into MD5 and returns 32 lowercase hex
		 * digits; any exception yields an empty string, and the stream is closed either way.
		 */
		public String getCheckSum(InputStream is)
		{
			String hasil = "";
			try
			{
				MessageDigest messageDigest = MessageDigest.getInstance("MD5");
				byte[] dataBytes = new byte[1024];
		        int bytesRead = 0;
		        while ((bytesRead = is.read(dataBytes)) != -1) {
		        	messageDigest.update(dataBytes, 0, bytesRead);
		        };
		        byte[] digestBytes = messageDigest.digest();
		        StringBuffer sb = new StringBuffer("");
		        for (int i = 0; i < digestBytes.length; i++){
		          // Adding 0x100 forces three hex digits and substring(1) keeps the last two, so
		          // 0x0a becomes "10a" then "0a" and the leading zero survives.
		          sb.append(Integer.toString((digestBytes[i] & 0xff) + 0x100, 16).substring(1));
		        }
		        hasil = sb.toString();
			}
			catch(Exception e)
			{
				
			}
			finally
			{
				try
				{
					is.close();
				}
				catch(Exception e){}
			}
			return hasil;
		}

		/**
		 * Returns without writing if the target exists, so an earlier writer's file is kept;
		 * errors are printed, not thrown. The filesystem comes from a fresh Configuration, not the
		 * job's.
		 */
		public void writeCheckSum(String dir, String nmfile)
		{			
			try
			{
				Path folder = new Path(dir);
				Path pt = new Path(dir + "/" + nmfile);
				FileSystem fs = FileSystem.get(new Configuration());
				if (fs.exists(pt))
				{
					return;
				}
				
				if (!fs.exists(folder))
				{
					fs.mkdirs(folder);
				}
				FSDataOutputStream fsOutStream = fs.create(pt);
				for (String line : file_CS) {
					String data = line + "\n";
					// Encoded with the platform default charset.
					byte[] bytes = data.getBytes();
					fsOutStream.write(bytes);
				}
				fsOutStream.close();
	
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		
		/**
		 * Takes the text after the last "-"; if it has "/" followed later by a space, e.g.
		 * "x-flow/(1/3) step", the result is "flow_1_3", otherwise that tail as is; a name without
		 * "-" is returned unchanged.
		 */
		public String getJobName(String name)
		{
			String hasil = name;
			int pos_ = name.lastIndexOf("-");
			if (pos_ >= 0)
			{
				String jname = name.substring(pos_ + 1);
				int pos_gm = jname.indexOf("/");
				int pos_sps = jname.indexOf(" ");
				
				if (pos_gm>=0&&pos_sps>pos_gm)
				{
					String flowName = jname.substring(0, pos_gm);
					String urut = jname.substring(pos_gm+1,pos_sps);
					urut = urut.replace("(", "");
					urut = urut.replace(")", "");
					urut = urut.replace("/", "_");
					hasil = flowName + "_" + urut;
				}
				else
				{
					hasil = jname;
				}
				
			}
			return hasil;

		}

		/**
		 * Close the record reader.
		 */
		public void close() throws IOException {
			if (includeCS)
			{
				// One checksum file per task, written before the sequence reader is closed.
				writeCheckSum(pathCs, fileName + ".cs");
			}
			reader.close();
			if (bufReader != null) {
				bufReader.close();
			}
		}

		/**
		 * Return the progress within the input split
		 * 
		 * @return 0.0 to 1.0 of the input byte range
		 */
		public float getProgress() throws IOException {
			long pos = reader.getPosition();
			// Fraction of the split passed, e.g. begin 1000, length 500, position 1250 gives 0.5.
			return (float) (pos - begin) / end;
		}

		@Override
		public LongWritable createKey() {
			return new LongWritable();
		}

		@Override
		public Text createValue() {
			return new Text();
		}

		@Override
		public long getPos() throws IOException {
			// Position in the sequence file, not within the current entry.
			return reader.getPosition();
		}
	}

}
