/*
 * Splits files at record delimiter boundaries like CustomDelimiterRecordInputFormat, but the
 * target size is always each file's block size. The delimiter is used literally apart from the
 * backslash-s escape. getSplits drives read2Match through the shared fields _seekPos and _posisi,
 * and each split is read by CustomDelimiterTextRecordReader.
 */
package com.meltebex.mapred;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.hadoop.fs.BlockLocation;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.compress.CompressionCodec;
import org.apache.hadoop.io.compress.CompressionCodecFactory;
import org.apache.hadoop.mapred.FileInputFormat;
import org.apache.hadoop.mapred.FileSplit;
import org.apache.hadoop.mapred.InputSplit;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.RecordReader;
import org.apache.hadoop.mapred.Reporter;

// ====================RESPONSIBILTIY==========================
// @ 1. Implements r0 custom delimiter. 
// ============================================================
@SuppressWarnings("deprecation")
public class CustomDelimiterRecordInputFormatR0 extends FileInputFormat<LongWritable, Text> 
{

  long _mulai, _posisi, _seekPos;
  /**
   * The initial 300 is replaced by each file's block size in getSplits before it is ever used.
   */
  long splitSize = 300;
  StringBuilder sb = new StringBuilder();
  
  String recordDelimiter = "\n";

  protected boolean isSplitable(FileSystem fs, Path filename) //an input file is splitable only if it is not compressed
  {
    CompressionCodecFactory compressionCodecs = new CompressionCodecFactory(fs.getConf());
    CompressionCodec codec = compressionCodecs.getCodec(filename);
    return (codec == null)?true:false;
  }

  public RecordReader<LongWritable, Text> getRecordReader(InputSplit split, JobConf job, Reporter reporter) throws IOException 
  {
    try {

       return new CustomDelimiterTextRecordReader ((FileSplit)split, job);
    } catch (IOException ioe) {
       throw ioe;
    }
  }

  /** 
   * Split the input files into splits of about one block each, each ending at a record delimiter.
   * @param job the job configuration.
   * @param chunks the requested number of splits (unused).
   * @return the splits. If the split size is not smaller than a file's size,
   * that file becomes a single split.
   */
  public InputSplit[] getSplits (JobConf job, int chunks) throws IOException
  {
		 recordDelimiter =  job.get("solusi247.record.delimiter");
		 if ( recordDelimiter==null )
			 recordDelimiter = "\n";
		 // A literal backslash-s in the configured value stands for a space.
		 recordDelimiter = recordDelimiter.replace("\\s", " ");
	      // The full UTF-8 byte length of the delimiter is used in all seek arithmetic, so a CRLF
	      // delimiter counts as two bytes.
	      byte [] endRecordTag = recordDelimiter.getBytes("UTF-8");
		 
		 
		FileStatus[] fstats = listStatus(job);
		FileSystem hdfs;
	    ArrayList<InputSplit> myList = new ArrayList<InputSplit>();
	    FileSplit fileSplit = null;
	    String[] arrHost;
	    BlockLocation[] blkLocations;
	    BlockLocation[] blkLoc;
	    for (FileStatus fs: fstats)
	    {
			hdfs = fs.getPath().getFileSystem(job);
			long fileSize = fs.getLen();
			splitSize = fs.getBlockSize();



			blkLocations = hdfs.getFileBlockLocations(fs,0, fileSize);
	            arrHost = Helper.getHosts(blkLocations);
	
			FSDataInputStream fileIn = hdfs.open(fs.getPath());
			
			if ( isSplitable(hdfs, fs.getPath()) ) 
			{
				if (fileSize <= splitSize)
				{
					blkLoc = hdfs.getFileBlockLocations(fs,0,fileSize);
					arrHost = Helper.getHosts(blkLoc);
					fileSplit = new FileSplit(fs.getPath(), 0, fileSize, arrHost);
					myList.add(fileSplit);
				}
				else {
					boolean keepLooping = true;
					_mulai=0; _posisi=0; 


					// Example: with a 134217728-byte block and the two-byte delimiter "\r\n", the
					// scan seeks to 134217726. A delimiter in the block's last two bytes gives
					// _posisi 134217728 and a first split of exactly one block. A block smaller
					// than the delimiter gives this file no split.
					_seekPos	=	splitSize-endRecordTag.length;
					if (_seekPos>=0)
					{	
						while(keepLooping) 
						{
							// When the remaining tail fits in one block-sized split, it is added
							// only if it is at least as long as the delimiter, and then the file
							// is done.
							if ((fileSize-_mulai)<=splitSize){
								if ((fileSize-_mulai)>=endRecordTag.length)
								{
									blkLoc = hdfs.getFileBlockLocations(fs,_mulai,fileSize);
									arrHost = Helper.getHosts(blkLoc);
									fileSplit = new FileSplit(fs.getPath(), _mulai, fileSize-_mulai, arrHost);
									myList.add(fileSplit);
								}
								break;
							}else{
								keepLooping = read2Match(endRecordTag, fileIn);
								if ( keepLooping )
								{

									blkLoc = hdfs.getFileBlockLocations(fs,_mulai,_posisi);
									arrHost = Helper.getHosts(blkLoc);
									fileSplit = new FileSplit(fs.getPath(),_mulai, _posisi - _mulai, arrHost);
									myList.add(fileSplit);
									if (_posisi>= fileSize)
									{
										keepLooping = false;
										break;
									}
									// The next split begins at _posisi, just after the delimiter.
									_mulai	= _posisi;
									// The next scan starts one block further on, capped at
									// fileSize minus the delimiter length.
									_seekPos	=	_posisi + splitSize;
									if ( _seekPos < fileSize )
									{
										_seekPos = _seekPos - endRecordTag.length;
									}else
									{
										_seekPos = fileSize - endRecordTag.length;
									}
								}else
								{
									// When the stream ends before another delimiter, the bytes
									// from _mulai up to _posisi become the final split, and the
									// loop stops.
									blkLoc = hdfs.getFileBlockLocations(fs,_mulai,_posisi);
									arrHost = Helper.getHosts(blkLoc);
									fileSplit = new FileSplit(fs.getPath(),_mulai, _posisi - _mulai, arrHost);
									myList.add(fileSplit);
								}
							}
						}
					}
				}
			}else{
				// A compressed file becomes one whole-file split.
				blkLocations = hdfs.getFileBlockLocations(fs,0, fileSize);
				arrHost = Helper.getHosts(blkLocations);
				
				fileSplit = new FileSplit(fs.getPath(), 0, fileSize, arrHost);
				myList.add(fileSplit);
			}
			fileIn.close();
	    }
	    InputSplit[] myIS = new InputSplit[myList.size()];
	    for (int i=0; i<myList.size(); i++) {
	    	myIS[i] = myList.get(i);
	    }
	    return myIS;
  }

  /**
   * Seeks to _seekPos and counts matched delimiter bytes in i, using Helper.matchedAfter after a
   * mismatch. Returns true with _posisi just past the delimiter, or false at end of stream.
   */
  private boolean read2Match(final byte [] match, FSDataInputStream fsin) throws IOException {
	  int i = 0;
	  _posisi = _seekPos;
	  try
	  {
		  fsin.seek( _seekPos );
	      while (true)
	      {
	          int b = fsin.read();
	          _posisi++;
	          if (b == -1) return false;
	          
	           if ((byte) b == match[i]) 
	           {
	            	i++;
            		sb.append( (char)b );
	                if (i >= match.length)
	                	return true;
	            } else
	                i = Helper.matchedAfter(match, i, b);
	        }

	      }
	  catch(Exception e)
	  {e.printStackTrace(); throw e;}
	  
  }

}
