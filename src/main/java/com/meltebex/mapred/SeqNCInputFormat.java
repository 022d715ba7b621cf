package com.meltebex.mapred;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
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

/**
 * Like OldSeqNCInputFormat, but splits entries on a byte delimiter and keys records by their byte
 * offset inside the entry.
 */
public class SeqNCInputFormat extends FileInputFormat{

	public RecordReader<LongWritable, Text> getRecordReader(InputSplit split,
			JobConf job, Reporter reporter) throws IOException {

		try {
			return new SequenceNameContentRecordReader((FileSplit) split, job);
		} catch (IOException ioe) {
			throw ioe;
		}
	}
	
	public static String getFields()
	{
		String hasil = "Line,FileName";
		return hasil.toUpperCase();
	}
	/**
	 * Reads the entries of a sequence file record by record. The key is the
	 * position within the entry, the value is the record followed by the
	 * delimiter and the entry name. Entries whose name ends with .gz are
	 * decompressed.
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
		 * Byte count of the current entry's content: the uncompressed size for ".gz" entries,
		 * otherwise the value's valid length.
		 */
		long endVal = 0;
		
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

		String delim = "\u00d2";

		DataOutputBuffer kunci2;

		ArrayList<String> file_CS = new ArrayList<String>();

		String fileName;
		String pathCs = "";
		boolean includeCS = false;
		
		private byte[] delimTag;
		private long currentPosition;
		
		DataInputStream fsin; 

		private final DataOutputBuffer buffer = new DataOutputBuffer();
		
		/**
		 * Initialize from the input split
		 * 
		 * @param split
		 * @param conf
		 */
		public SequenceNameContentRecordReader(FileSplit split, JobConf conf)
				throws IOException {
			
			//delimTag adalah pattern untuk memisahkan record,
			//sesuaikan dengan delimiter record di file, di sample ini menggunakan \n (new line)
			this.delimTag = RECORD_DELIM.getBytes("UTF-8");
			
			Path file = split.getPath();
			FileSystem fs = file.getFileSystem(conf);
			String id = "";
			String jid = conf.get("mapred.task.id");
			if (jid != null) {
				id = "-" + jid;
			}
			fileName = file.getName() + id + "-" + getJobName(conf.getJobName());
			String parentDir = file.getParent().toString() + "_checksum";
			String cs = conf.get("solusi247.file.checksum");
			if (cs != null) {
				if (cs.equalsIgnoreCase("YES") || cs.equalsIgnoreCase("TRUE")) {
					includeCS = true;
				}
			}

			String dirCs = conf.get("solusi247.file.checksumpath");
			if (dirCs != null) {
				pathCs = dirCs;
			} else {
				pathCs = parentDir;
			}

			begin = split.getStart();
			reader = new SequenceFile.Reader(fs, file, conf);
			end = split.getLength();
			finish = begin + end;
			kunci = (Writable) ReflectionUtils.newInstance(reader.getKeyClass(), conf);
			nilai = (Writable) ReflectionUtils.newInstance(reader.getValueClass(), conf);
		}

		/**
		 * Read filename and content
		 */
		public boolean next(LongWritable key, Text value) throws IOException {
			if (start) {
				while (reader.getPosition() < begin) {
					reader.next(kunci, nilai);
				}
				// stop if already at or past the end of the split
				if (reader.getPosition() >= finish)
					return false;
				if (!reader.next(kunci, nilai))
					return false;
				
				if (kunci.toString().endsWith(".gz")) {
					// decompress the gzip file
					
					currentPosition = 0;
					
					// getBytes returns the backing array, which can be longer than the data, so
					// the real length is passed separately.
					byte[] bytes = ((BytesWritable)nilai).getBytes();
					// Taken from the gzip trailer, so it is the size of the decompressed content.
					endVal = originalSize(bytes,((BytesWritable)nilai).getLength());
					ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
					
					GZIPInputStream gzip = new GZIPInputStream(bis);
					fsin = new DataInputStream(gzip);
					if (includeCS) {
						InputStream chkIS = new GZIPInputStream(new ByteArrayInputStream(bytes));
						String check = getCheckSum(chkIS);
						file_CS.add(kunci + "\t" + check);
					}
				} else {
					if (this.includeCS) {
						byte[] bytes = null;
						if (nilai instanceof BytesWritable) {
							bytes = ((BytesWritable) nilai).copyBytes();
						} else if (nilai instanceof Text) {
							bytes = ((Text) nilai).copyBytes();
						} else {
							bytes = nilai.toString().getBytes();
						}
						InputStream chkIS = new ByteArrayInputStream(bytes);
						String check = getCheckSum(chkIS);
						file_CS.add(kunci + "\t" + check);
					}
					byte[] bytes = null;
					if (nilai instanceof BytesWritable) {
						bytes = ((BytesWritable) nilai).getBytes();
						// getSize is the valid length; the backing array may hold trailing bytes
						// beyond it.
						endVal = ((BytesWritable) nilai).getSize() ;
					} else if (nilai instanceof Text) {
						bytes = ((Text) nilai).getBytes();
						endVal = ((Text) nilai).getLength();
					} else {
						bytes = nilai.toString().getBytes("UTF-8");
						endVal = bytes.length;
					}
					fsin = new DataInputStream(new ByteArrayInputStream(bytes));
					currentPosition = 0;
				}

				start = false;
			}

			// lets read now
			
			
			if ( readUntilMatch(delimTag, true)) {
					// currentPosition is the offset just past the delimiter, e.g. 6 for the record
					// "hello\n".
					key.set(currentPosition);
					Text tmp = new Text();
					// The buffer holds the delimiter too; dropping one byte removes it, which only
					// fits the one-byte RECORD_DELIM.
					tmp.set(this.buffer.getData(), 0, this.buffer.getLength()-1);
					value.set(new Text(tmp.toString() + delim + kunci.toString()));
					// The buffer collects bytes across calls and has to be emptied after each
					// record.
					this.buffer.reset();
				return true;
			}
			// if it reaches the finish, do not read further
			if (reader.getPosition() >= finish)
				return false;
			// the current entry is exhausted. read next entry
			if (reader.next(kunci, nilai)) {
				if (kunci.toString().endsWith(".gz")) {
					// decompress the gzip file
					
					currentPosition = 0;
					
					byte[] bytes = ((BytesWritable)nilai).getBytes();
					endVal = originalSize(bytes,((BytesWritable)nilai).getLength());
					
					ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
					
					GZIPInputStream gzip = new GZIPInputStream(bis);
					fsin = new DataInputStream(gzip);
					if (includeCS) {
						InputStream chkIS = new GZIPInputStream(new ByteArrayInputStream(bytes));
						String check = getCheckSum(chkIS);
						file_CS.add(kunci + "\t" + check);
					}
				} else {
					if (this.includeCS) {
						byte[] bytes = null;
						if (nilai instanceof BytesWritable) {
							bytes = ((BytesWritable) nilai).copyBytes();
						} else if (nilai instanceof Text) {
							bytes = ((Text) nilai).copyBytes();
						} else {
							bytes = nilai.toString().getBytes();
						}
						InputStream chkIS = new ByteArrayInputStream(bytes);
						String check = getCheckSum(chkIS);
						file_CS.add(kunci + "\t" + check);
					}
					byte[] bytes = null;
					if (nilai instanceof BytesWritable) {
						bytes = ((BytesWritable) nilai).getBytes();
						endVal = ((BytesWritable) nilai).getSize() ;
					} else if (nilai instanceof Text) {
						bytes = ((Text) nilai).getBytes();
						endVal = ((Text) nilai).getLength();
					} else {
						bytes = nilai.toString().getBytes("UTF-8");
						endVal = bytes.length;
					}
					fsin = new DataInputStream(new ByteArrayInputStream(bytes));
					currentPosition = 0;
					
				}

				// An entry without any record gives nothing; reading goes on with the next entry.
				if ( readUntilMatch(delimTag, true)) {
						key.set(currentPosition);
						Text tmp = new Text();
						tmp.set(this.buffer.getData(), 0, this.buffer.getLength()-1);
						value.set(new Text(tmp.toString() + delim + kunci.toString()));
						this.buffer.reset();
					return true;
				} else
					return next(key, value);
			} else {
				return false;
			}
		}

		public String getCheckSum(InputStream is) {
			String hasil = "";
			try {
				MessageDigest messageDigest = MessageDigest.getInstance("MD5");
				byte[] dataBytes = new byte[1024];
				int bytesRead = 0;
				while ((bytesRead = is.read(dataBytes)) != -1) {
					messageDigest.update(dataBytes, 0, bytesRead);
				}
				;
				byte[] digestBytes = messageDigest.digest();
				StringBuffer sb = new StringBuffer("");
				for (int i = 0; i < digestBytes.length; i++) {
					sb.append(Integer.toString((digestBytes[i] & 0xff) + 0x100, 16).substring(1));
				}
				hasil = sb.toString();
			} catch (Exception e) {

			} finally {
				try {
					is.close();
				} catch (Exception e) {
				}
			}
			return hasil;
		}

		public void writeCheckSum(String dir, String nmfile) {
			try {
				Path folder = new Path(dir);
				Path pt = new Path(dir + "/" + nmfile);
				FileSystem fs = FileSystem.get(new Configuration());
				if (fs.exists(pt)) {
					return;
				}

				if (!fs.exists(folder)) {
					fs.mkdirs(folder);
				}
				FSDataOutputStream fsOutStream = fs.create(pt);
				for (String line : file_CS) {
					String data = line + "\n";
					byte[] bytes = data.getBytes();
					fsOutStream.write(bytes);
				}
				fsOutStream.close();

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		public String getJobName(String name) {
			String hasil = name;
			int pos_ = name.lastIndexOf("-");
			if (pos_ >= 0) {
				String jname = name.substring(pos_ + 1);
				int pos_gm = jname.indexOf("/");
				int pos_sps = jname.indexOf(" ");

				if (pos_gm >= 0 && pos_sps > pos_gm) {
					String flowName = jname.substring(0, pos_gm);
					String urut = jname.substring(pos_gm + 1, pos_sps);
					urut = urut.replace("(", "");
					urut = urut.replace(")", "");
					urut = urut.replace("/", "_");
					hasil = flowName + "_" + urut;
				} else {
					hasil = jname;
				}

			}
			return hasil;

		}
		
		/**
		 * Copies bytes into the buffer up to and including the delimiter, which is added to a last
		 * record that lacks it; false at end of stream, or at endVal while no delimiter match is in
		 * progress and no record is pending.
		 */
		private boolean readUntilMatch(byte[] match, boolean withinBlock)
				throws IOException {
			int i = 0;
			while (true) {
				// see if we've reached the stop point; nothing past endVal is read:
				if (i == 0 && currentPosition >= endVal) {
					if (withinBlock && buffer.getLength() > 0) {
						buffer.write(match);
						return true;
					}
					return false;
				}
				int b = fsin.read();
				// increment position (bytes consumed)
				currentPosition++;
				if (b == -1)
					return false;
				// if we're within a block, we want to keep the data read so far
				if (withinBlock)
					buffer.write(b); //diisi dataoutputbuffer
				// check if we're matching:
				if (b == match[i]) { //delimtag memisahkan satu record dengan lainnya (new line)
					// A mismatch resets the match to the first delimiter byte without rechecking
					// the current byte, which is enough for a one-byte delimiter.
					i++; 
					if (i >= match.length)
						return true;
				} else
					i = 0;
			}
		}

		// uncompressed size from the ISIZE trailer of a gzip stream
		public long originalSize(byte[] data, int size)
		{
			long val = 0;
			try
			{
				// The last four bytes of a gzip stream hold the uncompressed size modulo 2^32, low
				// byte first.
				int posread = size  - 4;
				int b4 = data[posread];							b4 &= 0xFF;		
				int b3 = data[posread + 1];						b3 &= 0xFF;
				int b2 = data[posread + 2];						b2 &= 0xFF;
				int b1 = data[posread + 3];						b1 &= 0xFF;
				// Bytes 10 27 00 00 (hex) give 0x2710 = 10000; read as unsigned, so a size of 2 GiB
				// or more stays positive; fewer than four bytes give 0.
				val = ((b1 << 24) | (b2 << 16) + (b3 << 8) + b4) & 0xFFFFFFFFL;
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			return val;
		}
		/**
		 * Close the record reader.
		 */
		public void close() throws IOException {
			if (includeCS) {
				writeCheckSum(pathCs, fileName + ".cs");
			}
			reader.close();
			if (fsin != null) {
				fsin.close();
			}
		}

		/**
		 * Return the progress within the input split
		 * 
		 * @return 0.0 to 1.0 of the input byte range
		 */
		public float getProgress() throws IOException {
			long pos = reader.getPosition();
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
			return reader.getPosition();
		}
	}
	
	/**
	 * Record separator encoded as UTF-8 for readUntilMatch.
	 */
	public static final String RECORD_DELIM="\n";


}
