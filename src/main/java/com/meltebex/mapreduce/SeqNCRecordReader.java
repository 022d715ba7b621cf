/*
 * Turns each sequence-file record in a split into text lines for a mapper, scanning the value byte
 * by byte for "\n". A value whose key ends in ".gz" is gunzipped, and its uncompressed length
 * comes from the gzip trailer through originalSize; other values are scanned over their valid
 * length only. nextKeyValue opens the next record when needed and calls readUntilMatch, which
 * fills the shared buffer with one line, tracked by currentPosition and endVal. When checksums are
 * on, an MD5 of each record's content is kept as "key<TAB>hash" and written at close.
 */
package com.meltebex.mapreduce;

import java.io.BufferedReader;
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
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.input.FileSplit;
import org.apache.hadoop.util.ReflectionUtils;

public class SeqNCRecordReader extends RecordReader<LongWritable, Text> {
	/**
	 * nextKeyValue strips exactly one trailing byte from each line, so this terminator is a single
	 * byte.
	 */
	public static final String RECORD_DELIM = "\n";
	SequenceFile.Reader reader = null;
	long end = 0;
	long begin = 0;
	long finish = 0;
	boolean start = true;
	Text oldKey = new Text( "" );
	Writable kunci = null;
	Writable nilai = null;

	BufferedReader bufReader = null;
	String delim = "\u00d2";
	DataOutputBuffer kunci2;
	ArrayList<String> file_CS = new ArrayList<String>();
	String fileName;

	String pathCs = "";
	boolean includeCS = false;
	LongWritable key;
	Text value;

	/**
	 * Number of bytes of the current value to scan: the uncompressed size for gzip values, the
	 * valid length otherwise.
	 */
	long endVal = 0;
	private byte[] delimTag;
	/**
	 * Bytes read so far from fsin for the current value; reset to zero for each record.
	 */
	private long currentPosition;
	/**
	 * Byte stream over the current value, decompressed for ".gz" keys.
	 */
	DataInputStream fsin;
	/**
	 * Holds one line's bytes plus its terminator; reset after each line is emitted.
	 */
	private final DataOutputBuffer buffer = new DataOutputBuffer();

	@Override
	public void initialize( InputSplit genericSplit, TaskAttemptContext context ) throws IOException {

		delimTag = RECORD_DELIM.getBytes( "UTF-8" );
		org.apache.hadoop.mapreduce.lib.input.FileSplit split = (org.apache.hadoop.mapreduce.lib.input.FileSplit) genericSplit;
		//Get the file path from the split
		Path file = split.getPath();
		/*
		 * We need to get a few objects from the TaskAttemptContext to properly
		 * read the file.
		 */
		FileSystem fs = file.getFileSystem( context.getConfiguration() );
		String id = "";

		String tid = context.getConfiguration().get( "mapred.task.id" );
		if ( tid != null )
			id = "-" + tid;

		// Checksum file name: the input file name, then "-" and the task id when set, then "-" and
		// the shortened job name.
		fileName = file.getName() + id + "-" + getJobName( context.getJobName() );
		String parentDir = file.getParent().toString() + "_checksum";

		String cs = context.getConfiguration().get( "solusi247.file.checksum" );
		// Only "YES" or "TRUE", in any case, turns checksums on.
		if ( cs != null && ( cs.equalsIgnoreCase( "YES" ) || cs.equalsIgnoreCase( "TRUE" ) ) ) {
			includeCS = true;
		}

		String dirCs = context.getConfiguration().get( "solusi247.file.checksumpath" );
		if ( dirCs != null ) {
			pathCs = dirCs;
		} else {
			pathCs = parentDir;
		}

		//Set up some values : the postion where we begin
		begin = split.getStart();
		reader = new SequenceFile.Reader( fs, file, context.getConfiguration() );
		end = split.getLength();
		finish = begin + end;
		//use ReflectionUtils to create a new instance of the class 
		kunci = (Writable) ReflectionUtils.newInstance( reader.getKeyClass(), context.getConfiguration() );

		nilai = (Writable) ReflectionUtils.newInstance( reader.getValueClass(), context.getConfiguration() );
	}

	@Override
	public boolean nextKeyValue() throws IOException {
		//creating a new Writable object of the appropriate type. No need for initialization they will be consumed and overwritten. 
		//This is so it's ready to be read.

		if ( key == null ) {
			key = new LongWritable();
		}
		if ( value == null ) {
			value = new Text();
		}
		if ( start ) {
			while ( reader.getPosition() < begin ) {
				// Records before the split start are read and discarded.
				reader.next( kunci, nilai );
			}
			// A record starting at or after the split end belongs to the next split.
			if ( reader.getPosition() >= finish ) {
				return false;
			} else {
				if ( !reader.next( kunci, nilai ) ) {
					return false;
				}
				if ( kunci.toString().endsWith( ".gz" ) ) {
					currentPosition = 0;
					byte[] bytes = ( (BytesWritable) nilai ).getBytes();
					// Uncompressed size from the gzip trailer, so readUntilMatch stops at the end
					// of the decompressed data.
					endVal = originalSize( bytes, ( (BytesWritable) nilai ).getSize() );
					ByteArrayInputStream bis = new ByteArrayInputStream( bytes );
					GZIPInputStream gzip = new GZIPInputStream( bis );
					fsin = new DataInputStream( gzip );
					if ( includeCS ) {
						// The checksum covers the decompressed bytes, read through a separate
						// stream so fsin stays at its start.
						InputStream chkIS = new GZIPInputStream( new ByteArrayInputStream( bytes ) );
						String check = getCheckSum( chkIS );
						file_CS.add( kunci + "\t" + check );
					}

				} else {

					if ( includeCS ) {
						byte[] bytes = null;
						// Text and BytesWritable backing arrays can be longer than the valid
						// length. The checksum here hashes only the valid bytes.
						if ( nilai instanceof BytesWritable )
							bytes = ( (BytesWritable) nilai ).copyBytes();
						else if ( nilai instanceof Text )
							bytes = ( (Text) nilai ).copyBytes();
						else
							bytes = nilai.toString().getBytes();

						InputStream chkIS = new ByteArrayInputStream( bytes );
						String check = getCheckSum( chkIS );
						file_CS.add( kunci + "\t" + check );
					}

					byte[] bytes = null;
					if ( nilai instanceof BytesWritable ) {
						bytes = ( (BytesWritable) nilai ).getBytes();
						endVal = ( (BytesWritable) nilai ).getSize();
					} else if ( nilai instanceof Text ) {
						bytes = ( (Text) nilai ).getBytes();
						endVal = ( (Text) nilai ).getLength();
					} else {
						bytes = nilai.toString().getBytes();
						endVal = bytes.length;
					}

					// The whole backing array is wrapped; endVal bounds how far it is scanned.
					fsin = new DataInputStream( new ByteArrayInputStream( bytes ) );
					currentPosition = 0;
				}
				start = false;
			}
		}

		if ( readUntilMatch( delimTag, true ) ) {
			// The key is the offset within the (decompressed) value just past this line. Example:
			// value "ab\ncd" gives key 3 for "ab", then 5 for "cd".
			key.set( currentPosition );
			Text tmp = new Text();
			// Drops the trailing "\n"; for a last line without one, readUntilMatch appended it, so
			// the cut is the same.
			tmp.set( buffer.getData(), 0, buffer.getLength() - 1 );
			// Unlike lines from the older reader, double quotes are kept here.
			value.set( new Text( tmp.toString() + delim + kunci.toString() ) );
			buffer.reset();
			return true;
		} else {
			/********* record 1 udah kebaca semua, selanjutnya baca key dan value lagi *******************/
			if ( reader.getPosition() >= finish ) {
				return false;
			} else {
				if ( reader.next( kunci, nilai ) ) {
					// Same unpacking as for the first record of the split.
					if ( kunci.toString().endsWith( ".gz" ) ) {
						currentPosition = 0;
						byte[] bytes = ( (BytesWritable) nilai ).getBytes();
						endVal = originalSize( bytes, ( (BytesWritable) nilai ).getSize() );
						ByteArrayInputStream bis = new ByteArrayInputStream( bytes );
						GZIPInputStream gzip = new GZIPInputStream( bis );
						fsin = new DataInputStream( gzip );
						if ( includeCS ) {
							InputStream chkIS = new GZIPInputStream( new ByteArrayInputStream( bytes ) );
							String check = getCheckSum( chkIS );
							file_CS.add( kunci + "\t" + check );
						}
					} else {
						if ( includeCS ) {
							byte[] bytes = null;
							if ( nilai instanceof BytesWritable )
								bytes = ( (BytesWritable) nilai ).copyBytes();
							else if ( nilai instanceof Text )
								bytes = ( (Text) nilai ).copyBytes();
							else
								bytes = nilai.toString().getBytes();

							InputStream chkIS = new ByteArrayInputStream( bytes );
							String check = getCheckSum( chkIS );
							file_CS.add( kunci + "\t" + check );
						}

						byte[] bytes = null;
						if ( nilai instanceof BytesWritable ) {
							bytes = ( (BytesWritable) nilai ).getBytes();
							endVal = ( (BytesWritable) nilai ).getSize();
						} else if ( nilai instanceof Text ) {
							bytes = ( (Text) nilai ).getBytes();
							endVal = ( (Text) nilai ).getLength();
						} else {
							bytes = nilai.toString().getBytes();
							endVal = bytes.length;
						}
						fsin = new DataInputStream( new ByteArrayInputStream( bytes ) );
						currentPosition = 0;
					}

					if ( readUntilMatch( delimTag, true ) ) {
						key.set( currentPosition );
						Text tmp = new Text();
						tmp.set( buffer.getData(), 0, buffer.getLength() - 1 );
						value.set( new Text( tmp.toString() + delim + kunci.toString() ) );
						buffer.reset();
						return true;
					} else {
						// A record with no line yields nothing; reading goes on with the next.
						return nextKeyValue();
					}
				} else {
					return false;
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

	/**
	 * The current progress of the record reader through its data.
	 * 
	 * @return a number between 0.0 and 1.0 that is the fraction of the data read
	 */

	public float getProgress() {
		try {
			long pos = reader.getPosition();
			// Fraction of the split's bytes passed. Example: begin 1000, length 500, position 1250
			// gives 0.5.
			return ( (float) ( pos - begin ) ) / end;
		} catch ( Exception e ) {
			return (float) begin / end;
		}
	}

	public synchronized void close() throws IOException {
		// Checksums gathered in file_CS are written before the reader is closed.
		if ( includeCS )
			writeCheckSum( pathCs, fileName + ".cs" );
		reader.close();
		if ( fsin != null )
			fsin.close();
	}

	/**
	 * Returns the MD5 of the stream's bytes as 32 lowercase hex digits and closes the stream. Any
	 * exception gives an empty string.
	 */
	public String getCheckSum( InputStream is ) {
		String hasil = "";
		try {

			MessageDigest messageDigest = MessageDigest.getInstance( "MD5" );
			byte[] dataBytes = new byte[1024];
			int bytesRead = 0;
			while ( ( bytesRead = is.read( dataBytes ) ) != -1 ) {
				messageDigest.update( dataBytes, 0, bytesRead );
			}
			byte[] digestBytes = messageDigest.digest();
			StringBuffer sb = new StringBuffer( "" );
			for ( int i = 0; i < digestBytes.length; i++ ) {
				// Adding 0x100 keeps a leading zero once the first digit is dropped: byte 0x0a
				// gives "10a", then "0a".
				int entry = ( ( digestBytes[i] & 0xff ) + 0x100 );
				sb.append( Integer.toString( entry, 16 ).substring( 1 ) );
			}
			hasil = sb.toString();
		} catch ( Exception e ) {

		} finally {
			try {
				is.close();
			} catch ( Exception e ) {

			}
		}

		return hasil;
	}

	/**
	 * Writes each file_CS entry as a line to dir/nmfile, creating dir if needed. If the file
	 * already exists nothing is written. Errors are printed, not thrown.
	 */
	public void writeCheckSum( String dir, String nmfile ) {
		try {
			Path folder = new Path( dir );
			Path pt = new Path( dir + "/" + nmfile );
			// The file system comes from a new default Configuration, not from the task's
			// configuration.
			FileSystem fs = FileSystem.get( new Configuration() );
			if ( fs.exists( pt ) ) {
				return;
			}
			if ( !fs.exists( folder ) ) {
				fs.mkdirs( folder );
			}

			FSDataOutputStream fsOutStream = fs.create( pt );

			for ( String line : file_CS ) {

				String data = line + "\n";
				byte[] bytes = data.getBytes();
				fsOutStream.write( bytes );
			}
			fsOutStream.close();
		} catch ( Exception e ) {
			e.printStackTrace();
		}

	}

	/**
	 * Keeps the part after the last "-" and, if it has a "/" with a space later, rebuilds it.
	 * Example: "job-flow/(3/5) step" gives "flow_3_5". A name without "-" comes back unchanged.
	 */
	public static String getJobName( String name ) {
		String hasil = name;
		int pos_ = name.lastIndexOf( "-" );
		if ( pos_ >= 0 ) {
			String jname = name.substring( pos_ + 1 );
			int pos_gm = jname.indexOf( "/" );
			int pos_sps = jname.indexOf( " " );
			if ( pos_gm >= 0 && pos_sps > pos_gm ) {
				String flowName = jname.substring( 0, pos_gm );
				String urut = jname.substring( pos_gm + 1, pos_sps );
				urut = urut.replace( "(", "" );
				urut = urut.replace( ")", "" );
				urut = urut.replace( "/", "_" );
				hasil = flowName + "_" + urut;
			} else {
				hasil = jname;
			}
		}

		return hasil;
	}

	/**
	 * Copies bytes from fsin into buffer until the match bytes have been seen or endVal is
	 * reached. It returns false when nothing was collected at endVal, or when fsin ends before
	 * endVal. A mismatch resets the match count.
	 */
	private boolean readUntilMatch( byte[] match, boolean withinBlock ) throws IOException {
		int i = 0;
		while ( true ) {
			// Nothing at or past endVal is read, so padding or stale bytes after the valid data
			// are not scanned. A last line without "\n" is given whole, as if it had one.
			if ( currentPosition >= endVal ) {
				if ( buffer.getLength() == 0 )
					return false;
				buffer.write( match );
				return true;
			}
			int b = fsin.read();
			// Every byte taken, the terminator included, is counted, so after a line
			// currentPosition is the offset just past it.
			currentPosition++;
			if ( b == -1 )
				return false;
			if ( withinBlock )
				buffer.write( b );
			if ( b == match[i] ) {
				i++;
				if ( i >= match.length )
					return true;
			} else
				i = 0;
		}
	}

	/**
	 * Reads the last four of the first size bytes of data, the gzip trailer's uncompressed length
	 * modulo 2^32, stored little-endian. Example: trailer bytes 10 27 00 00 (hex) give 0x2710 =
	 * 10000. On an exception, such as size under 4, the trace is printed and 0 is returned.
	 */
	public long originalSize( byte[] data, int size ) {
		long val = 0;
		try {
			int posread = size - 4;
			int b4 = data[posread];
			int b3 = data[posread + 1];
			int b2 = data[posread + 2];
			int b1 = data[posread + 3];
			b4 = b4 & 0xff;
			b3 = b3 & 0xff;
			b2 = b2 & 0xff;
			b1 = b1 & 0xff;
			// + binds tighter than |, so this is b1<<24 | (b2<<16 + b3<<8 + b4). That is the same
			// value, since these ranges do not overlap. It is read as unsigned.
			val = ( ( b1 << 24 ) | ( b2 << 16 ) + ( b3 << 8 ) + b4 ) & 0xFFFFFFFFL;
		} catch ( Exception e ) {
			e.printStackTrace();
		}
		return val;
	}
}
