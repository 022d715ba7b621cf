/*
 * Builds input splits that end just after a record delimiter rather than at fixed byte offsets,
 * and reads each split with CustomDelimiterTextRecordReader. getSplits reads the delimiter and
 * target size from the job. For each uncompressed file it seeks near every target boundary and
 * calls read2Match to scan forward to the next delimiter. The two methods talk through the fields
 * _seekPos and _posisi, so _seekPos must be set before each call and _posisi read after it.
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

@SuppressWarnings("deprecation")
public class CustomDelimiterRecordInputFormat extends FileInputFormat<LongWritable, Text> 
{

  /**
   * Scan state: _mulai is the current split start, _seekPos is where the next scan begins, and
   * _posisi is the offset just past the last byte read.
   */
  long _mulai, _posisi, _seekPos;
  long splitSize = 0;
  int panjangDelim = 1;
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
   * Split the input files into splits of about <code>splitSize</code> bytes, each ending at a record delimiter.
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
		 
		 // The form char(N) selects the single character with code N, so char(124) gives a
		 // vertical bar; a non-numeric N throws NumberFormatException.
		 if (recordDelimiter.startsWith("char(")&&(recordDelimiter.endsWith(")")))
	  	 {
	  		String v_asci = recordDelimiter.substring(5,recordDelimiter.length()-1);
	  		int ascii = Integer.parseInt(v_asci);
	  		recordDelimiter = (char)  ascii +"";
	  		
	  	 }
		 
	      byte [] endRecordTag = recordDelimiter.getBytes("UTF-8");
	      
	      panjangDelim = endRecordTag.length;
	      // A CRLF delimiter counts as one byte in the seek arithmetic, so scanning starts one
	      // byte before each target boundary.
	      if (recordDelimiter.equals("\r\n"))
	    		  panjangDelim = 1;
	      
		FileStatus[] fstats = listStatus(job);
		FileSystem hdfs;
	    ArrayList<InputSplit> myList = new ArrayList<InputSplit>();
	    FileSplit fileSplit = null;
	    String[] arrHost;
	    BlockLocation[] blkLocations;
	    BlockLocation[] blkLoc;
 
	    String v_splitSize = job.get("solusi247.split.size");
	    // A missing or non-numeric split size leaves splitSize unchanged. From its initial 0, the
	    // first file sets it to that file's block size, and later files keep that value because it
	    // is then positive.
	    try{
	    	splitSize = Integer.parseInt(v_splitSize);
  		}catch(Exception e ){
  		}

	    for (FileStatus fs: fstats)
	    {
			hdfs = fs.getPath().getFileSystem(job);
			long fileSize = fs.getLen();
			
			if (splitSize>0){
			}else{
				splitSize = fs.getBlockSize();
			}
				
			blkLocations = hdfs.getFileBlockLocations(fs,0, fileSize);
			arrHost = Helper.getHosts(blkLocations);
			
			FSDataInputStream fileIn = hdfs.open(fs.getPath());
			
			if ( isSplitable(hdfs, fs.getPath())) 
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


					// Scanning starts panjangDelim bytes before the target size. Example:
					// splitSize 100 with a one-byte delimiter seeks to 99, and a delimiter there
					// gives _posisi 100 and a first split of [0, 100). If splitSize is below
					// panjangDelim, this file gets no split.
					_seekPos	=	splitSize-panjangDelim;
					if (_seekPos>=0)
					{	
						while(keepLooping) 
						{
							// When the remaining tail fits in one split, it is added only if it is
							// at least as long as the delimiter, and then the file is done.
							if ((fileSize-_mulai)<=splitSize){
								if ((fileSize-_mulai)>=panjangDelim)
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
									// The next split starts at _posisi, just after the delimiter.
									_mulai	= _posisi;
									// The next scan starts one target size further on, capped at
									// fileSize minus the delimiter length.
									_seekPos	=	_posisi + splitSize;
									if ( _seekPos < fileSize )
									{
										_seekPos = _seekPos - panjangDelim;
									}else
									{
										_seekPos = fileSize - panjangDelim;
									}
								}else
								{
									// With no delimiter before end of file, the bytes from _mulai
									// up to _posisi become the last split, and the loop ends
									// because keepLooping is now false.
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
				// A compressed file cannot be split, so it becomes a single whole-file split.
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
   * Seeks to _seekPos and reads one byte at a time, counting matched delimiter bytes in i; on a
   * mismatch Helper.matchedAfter gives the new count. Returns true once the whole delimiter has
   * matched, with _posisi just after it, or false at end of stream. I/O errors are printed and
   * rethrown.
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
