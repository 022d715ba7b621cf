/*
 * Turns each sequence-file record in a split into text lines for a mapper. A record's value is
 * gunzipped when its key ends in ".gz" and is otherwise read as text; each line is emitted with
 * double quotes removed, followed by the delimiter and the record key. initialize opens the reader
 * and reads settings, and nextKeyValue walks records and their lines, reusing the buffers kunci
 * and nilai and the line reader bufReader across calls. When checksums are on, an MD5 of each
 * record's content is collected in file_CS as "key<TAB>hash" and written to one file at close.
 */
package com.meltebex.mapreduce;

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
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.input.FileSplit;
import org.apache.hadoop.util.ReflectionUtils;

public class OldSeqNCRecordReader extends RecordReader<LongWritable, Text> {
	SequenceFile.Reader reader = null;
	long end = 0;
	long begin = 0;
	/**
	 * begin and end hold the split start and length; finish is their sum, the byte offset past
	 * which this split starts no new record.
	 */
	long finish = 0;
	/**
	 * True until the first record of the split has been located and opened, so the skip up to
	 * begin runs only once.
	 */
	boolean start = true;
	Text oldKey = new Text( "" );
	/**
	 * Reused key and value instances, refilled by each reader.next call; their classes come from
	 * the sequence file header.
	 */
	Writable kunci = null;
	Writable nilai = null;

	/**
	 * Line reader over the current record's value; lines are pulled from it until it runs dry,
	 * then the next record replaces it.
	 */
	BufferedReader bufReader = null;
	String delim = "\u00d2";
	DataOutputBuffer kunci2;
	/**
	 * One "key<TAB>md5" entry per record read while checksums are on, kept until close writes
	 * them.
	 */
	ArrayList<String> file_CS = new ArrayList<String>();
	String fileName;
	String pathCs = "";
	boolean includeCS = false;
	 LongWritable key;
	 Text value;

	@Override
	public void initialize( InputSplit genericSplit, TaskAttemptContext context ) throws IOException {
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

		// Checksum file name: the input file name, then "-" and the task id when one is set, then
		// "-" and the shortened job name; close appends ".cs".
		fileName = file.getName() + id + "-" + getJobName( context.getJobName() );
		String parentDir = file.getParent().toString() + "_checksum";

		String cs = context.getConfiguration().get( "solusi247.file.checksum" );
		// Only "YES" or "TRUE", in any case, turns checksums on; a missing or other value leaves
		// them off.
		if ( cs != null && ( cs.equalsIgnoreCase( "YES" ) || cs.equalsIgnoreCase( "TRUE" ) ) ) {
			includeCS = true;
		}

		String dirCs = context.getConfiguration().get( "solusi247.file.checksumpath" );
		// Without an explicit checksum path, the file goes in a sibling directory named after the
		// input's parent plus "_checksum".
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
				// Records before the split start are read and discarded; getPosition advances with
				// each next call.
				while ( reader.getPosition() < begin ) {
					reader.next( kunci, nilai );
				}
				// A record that starts at or after the split end belongs to the next split. Records
				// straddling the end are read here, so each record is read by exactly one split.
				if ( reader.getPosition() >= finish ) {
					return false;
				} else {
					if ( !reader.next( kunci, nilai ) ) {

						return false;
					}
					// A ".gz" key needs a BytesWritable value holding gzip data; the line reader
					// decompresses it as lines are read.
					if ( kunci.toString().endsWith( ".gz" ) ) {
						BytesWritable bw = (BytesWritable) nilai;
						byte[] gzipdata = bw.getBytes();
						ByteArrayInputStream bis = new ByteArrayInputStream( gzipdata );
						GZIPInputStream gzip = new GZIPInputStream( bis );
						InputStreamReader isr = new InputStreamReader( gzip );
						bufReader = new BufferedReader( isr );
						if ( includeCS ) {
							// The checksum covers the decompressed bytes, read through a second
							// stream so the line reader is left at its start.
							InputStream chkIS = new GZIPInputStream( new ByteArrayInputStream( gzipdata ) );
							String check = getCheckSum( chkIS );
							file_CS.add( kunci + "\t" + check );
						}
					} else {
						if ( includeCS ) {
							// Non-gzip Text values are hashed through toString and the platform default
							// charset, BytesWritable values over their valid bytes.
							InputStream chkIS = new ByteArrayInputStream( nilai instanceof BytesWritable ? ( (BytesWritable) nilai ).copyBytes() : nilai.toString().getBytes() );
							String check = getCheckSum( chkIS );
							file_CS.add( kunci + "\t" + check );
						}
						// BytesWritable values are decoded with the platform default charset over
						// their valid bytes; other types go through toString.
						char[] buf = ( nilai instanceof BytesWritable ? new String( ( (BytesWritable) nilai ).copyBytes() ) : nilai.toString() ).toCharArray();
						CharArrayReader in = new CharArrayReader( buf );
						bufReader = new BufferedReader( in );
						System.out.println( "-------------------" );
						System.out.println( kunci.toString() );
						System.out.println( nilai.toString() );
					}
					start = false;
				}
			}

			String line = bufReader.readLine();

			if ( line != null ) {
				line = line.replace( "\"", "" );
				// Example: line a"b,c from key f.gz gives ab,c then the delimiter then f.gz.
				value.set( new Text( line+delim+kunci.toString() ) );
				// The key is the reader position after the current record, so all lines of one
				// record share one key.
				key.set( reader.getPosition() );
				return true;
			} else {
				/********* record 1 udah kebaca semua, selanjutnya baca key dan value lagi *******************/
				if ( reader.getPosition() >= finish ) {
					return false;
				} else {
					if ( reader.next( kunci, nilai ) ) {
						// Same unpacking as for the first record of the split.
						if ( kunci.toString().endsWith( ".gz" ) ) {
							BytesWritable bw = (BytesWritable) nilai;
							byte[] gzipdata = bw.getBytes();
							ByteArrayInputStream bis = new ByteArrayInputStream( gzipdata );
							GZIPInputStream gzip = new GZIPInputStream( bis );
							InputStreamReader isr = new InputStreamReader( gzip );
							bufReader = new BufferedReader( isr );
							if ( includeCS ) {
								InputStream chkIS = new GZIPInputStream( new ByteArrayInputStream( gzipdata ) );
								String check = getCheckSum( chkIS );
								file_CS.add( kunci + "\t" + check );
							}
						} else {
							if ( includeCS ) {
								InputStream chkIS = new ByteArrayInputStream( nilai instanceof BytesWritable ? ( (BytesWritable) nilai ).copyBytes() : nilai.toString().getBytes() );
								String check = getCheckSum( chkIS );
								file_CS.add( kunci + "\t" + check );
							}
							char[] buf = ( nilai instanceof BytesWritable ? new String( ( (BytesWritable) nilai ).copyBytes() ) : nilai.toString() ).toCharArray();
							CharArrayReader in = new CharArrayReader( buf );
							bufReader = new BufferedReader( in );
							System.out.println( "-------------------" );
							System.out.println( kunci.toString() );
							System.out.println( nilai.toString() );
						}
						line = bufReader.readLine();
						if ( line != null ) {
							line = line.replace( "\"", "" );
							value.set( new Text( line+delim+kunci.toString() ) );
							key.set( reader.getPosition() );
							return true;
						} else {
							// A record with no lines yields nothing; reading goes on with the next.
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
			// gives (1250 - 1000) / 500 = 0.5.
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
		if ( bufReader != null )
			bufReader.close();
	}

	/**
	 * Returns the MD5 of the stream's bytes, read in 1024-byte chunks, as 32 lowercase hex digits,
	 * and closes the stream afterwards. Any exception leaves the result as an empty string.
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
				// Adding 0x100 forces three hex digits, so dropping the first keeps a leading
				// zero: byte 0x0a gives "10a", then "0a".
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
	 * Takes the part after the last "-". If it has a "/" with a space later, returns the text
	 * before "/", "_", and the text between "/" and the space with parentheses dropped and "/"
	 * turned into "_". Example: "job-flow/(3/5) step" gives "flow_3_5". Without any "-" the name
	 * comes back unchanged.
	 */
	public String getJobName( String name ) {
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
}
