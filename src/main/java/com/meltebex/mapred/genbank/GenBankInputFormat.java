/*
 * Cuts GenBank flat files into splits whose ends fall just after a record terminator line "//", so
 * each split holds whole records for GenBankRecordReader. getSplits() takes the target split size
 * from the job configuration, or else from the file's block size. For each uncompressed file it
 * repeatedly seeks near the next nominal boundary and calls read2Match() to find where a record
 * ends. read2Match() reports through the fields _seekPos and _posisi, which getSplits() sets and
 * reads between calls. Compressed files become a single split.
 */
package com.meltebex.mapred.genbank;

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
public class GenBankInputFormat extends FileInputFormat<LongWritable, Text >{
    /**
     * _mulai is the start offset of the split being built, _posisi the offset read2Match() stopped
     * at, and _seekPos where the next scan begins.
     */
    long _mulai;
    long _posisi;
    long _seekPos;
    /**
     * Negative means not yet chosen; once set, from configuration or from a file's block size, it
     * is kept for every later file and call on this instance.
     */
    long splitSize=-1;
    /**
     * Byte length of the delimiter, recomputed in getSplits(); 3 for "\n//".
     */
    int panjangDelim=2;
    String recordDelimiter="\n//";
        
    @Override
    protected boolean isSplitable(FileSystem fs, Path filename) {
          // A file is splittable only when its name matches no compression codec.
          CompressionCodecFactory compressionCodecs = new CompressionCodecFactory(fs.getConf());
          final CompressionCodec codec = compressionCodecs.getCodec(filename);
            if (codec == null) {
              return true;
            }
         return false;
    }
    
      @Override
      public RecordReader<LongWritable, Text> getRecordReader(InputSplit split,
                                              JobConf job, 
                                              Reporter reporter) throws IOException {
              RecordReader<LongWritable, Text>  result;
              try{
                result = new GenBankRecordReader((FileSplit)split, job);
            }catch(IOException ex)
            {
                    throw ex;
            }
           return result;
      }
    
    public InputSplit[] getSplits(JobConf job, int chunks) throws IOException 
    { 
      byte[] endRecordTag=recordDelimiter.getBytes("UTF-8"); 
     panjangDelim=endRecordTag.length; 
               
     //Get split size from the job configuration
     String v_split_size=job.get("solusi247.split.size",null); 
     // An unparseable value is ignored, so the block size is used instead.
     if (v_split_size!=null) 
     { 
          try{
         splitSize=Long.parseLong(v_split_size); 
        }catch(Exception ex){}
         
     } 
     
     FileStatus[] fstats = listStatus(job); 
     FileSystem hdfs = FileSystem.get(job);
     ArrayList<InputSplit> myList=new ArrayList<InputSplit>();
     for (FileStatus fs: fstats) { 
         long fileSize=fs.getLen(); 
         
         if (splitSize<0)
         {
             splitSize=fs.getBlockSize();
         }
         
         //Get the host location 
         BlockLocation[] blockLocations=hdfs.getFileBlockLocations(fs, 0, fileSize); 
         String[] arrHost=getHosts(blockLocations); 
         
           
         // One stream per file is opened for read2Match() and closed at the end of this loop
         // iteration.
         FSDataInputStream fileIn=hdfs.open(fs.getPath());         
                   
         //Cek jika file splitable
         if (isSplitable(hdfs,fs.getPath()))
         { 
            // A file no larger than the split size becomes one split.
            if (fileSize<=splitSize)
            {  
                //Set default location from block location 
                BlockLocation[] blkLoc=hdfs.getFileBlockLocations(fs, 0, fileSize);
                String[] arrHosts=getHosts(blkLoc);
                
                FileSplit fileSplit=new FileSplit(fs.getPath(), 0, fileSize,arrHosts);
                myList.add(fileSplit);
            }            
            else
            {
                boolean keepLooping=true;
                _mulai=0;
                _posisi=0;
                // Scanning starts panjangDelim bytes before the nominal boundary, so a "\n//" that
                // ends exactly splitSize bytes in is still found.
                _seekPos=splitSize-panjangDelim;
                if (_seekPos>=0)
                {
                 while(keepLooping)
                 {
                     // When what remains fits in one split it becomes the last one, provided it is
                     // at least panjangDelim bytes long. Example: with a file of 250 bytes and a
                     // split size of 100, a first match ending at 100 gives seek 197. A match
                     // ending at 200 then gives seek 247 after capping, and the remaining 50 bytes
                     // form the last split.
                     if ((fileSize-_mulai)<=splitSize)
                     {
                         if ((fileSize-_mulai)>=panjangDelim)
                         {
                             BlockLocation[] blkLoc=hdfs.getFileBlockLocations(fs, _mulai, fileSize);
                             String[] arrHosts=getHosts(blkLoc);
                             FileSplit fileSplit=new FileSplit(fs.getPath(), _mulai, fileSize-_mulai, arrHosts);
                             myList.add(fileSplit);
                         }
                         break;
                     }
                                                
                           // False means no terminator line was found before end of file.
                           keepLooping=read2Match(endRecordTag,fileIn);
                        if (keepLooping) 
                        {     
                            BlockLocation[] blkLoc=hdfs.getFileBlockLocations(fs, _mulai, _posisi);
                            String[] arrHosts=getHosts(blkLoc);
                            // _posisi is just past the delimiter, so the split ends with "//";
                            // e.g. split size 100 with "\n//" at bytes 97-99 gives _posisi 100 and a
                            // split of length 100.
                            FileSplit fileSplit=new FileSplit(fs.getPath(), _mulai,_posisi-_mulai,arrHosts);
                            myList.add(fileSplit);
                            // A terminator at the very end of the file closes the last split, so
                            // no empty split follows.
                            if (_posisi>=fileSize){
                                keepLooping=false;
                                break;
                            }
                            // Starts at the line break that follows "//", the line the next
                            // split's reader skips, so its LOCUS line is read whole.
                            _mulai=_posisi;
                            // The next scan starts one split size past the new start, pulled back
                            // by the delimiter length; if that would run past the end, it starts
                            // at the last panjangDelim bytes of the file.
                            _seekPos=_posisi+splitSize; 
                            //Cek jika _seekposition melewati fileSize
                            if (_seekPos<fileSize)
                            {
                                _seekPos=_seekPos-panjangDelim;
                            }
                            else
                            {
                                _seekPos=fileSize-panjangDelim;
                            }
                        }
                        else
                        {
                            // With no terminator left, everything from _mulai to where the scan
                            // stopped becomes the final split, and the loop ends because
                            // keepLooping is false.
                            BlockLocation[] blkLoc=hdfs.getFileBlockLocations(fs, _mulai, _posisi);
                            String[] arrHosts=getHosts(blkLoc);
                            FileSplit fileSplit=new FileSplit(fs.getPath(), _mulai,_posisi-_mulai,arrHosts);
                            myList.add(fileSplit);
                        }    
                     }
                 }
            }
         } 
         else
         { 
             // An unsplittable file becomes one split over the whole file, using the hosts
             // gathered from its block locations at the top of the loop.
             long offset=0; 
             long fsize=fs.getLen(); 
             hdfs.getFileBlockLocations(fs, offset, fsize); 
             arrHost=getHosts(blockLocations); 
             FileSplit fsp=new FileSplit(fs.getPath(),0,fsize,arrHost); 
             myList.add(fsp); 
         } 
         fileIn.close();
     } 

        InputSplit[] myIS = new InputSplit[myList.size()]; 
        for (int i = 0; i < myList.size(); i++){
           myIS[i] = myList.get(i); 
      }              
      return myIS; 
    } 

 /**
  * Scans forward from _seekPos for a line that is just "//" and leaves _posisi one past the last
  * byte read; on a match that is just after the delimiter.
  */
 private boolean read2Match(byte[] match, FSDataInputStream fsin) throws IOException {

        int i = 0;

        _posisi=_seekPos;
        try {
            fsin.seek(_seekPos);
            while (true) {
                int b = fsin.read();
                _posisi++;
                if (b == -1) {
                    // Fell off the end of the file.
                    return false;
                }
                if (b == match[i]) {
                    i++;
                    if (i >= match.length) {
                        // The byte after "//" is read but not counted in _posisi, so on a match
                        // _posisi points at that line break or at end of file.
                        b = fsin.read();
                        if (b == -1 || b == '\n' || b == '\r') {
                            return true;
                        }
                        // A "//" followed by other text, for example "//x", is not a terminator;
                        // the scan counts that byte and starts matching afresh.
                        _posisi++;
                        i = 0;
                    }
                } else {
                    // A mismatch re-checks the current byte as a new start of "\n//".
                    i = (b == match[0]) ? 1 : 0;
                }
            }
        } catch (Exception e) {
        	throw e;
        }
    }

    /**
     * Collects the distinct host names across all blocks in first-seen order; an empty block array
     * gives an empty host array.
     */
    public static String[] getHosts(BlockLocation[] blockLocations) throws IOException{
        //set temp list
        ArrayList<String> hostList=new ArrayList<String>();

        //iterate location
        for (int i=0;i<blockLocations.length;i++)
        {
            String[] hosts=blockLocations[i].getHosts();
            for (int j=0;j<hosts.length;j++)
            {
                if (!inList(hosts[j], hostList))
                {
                    hostList.add(hosts[j]);
                }
            }
        }
        String[] arrHost=new String[hostList.size()];
        for (int i=0;i<hostList.size();i++)
        {
            arrHost[i]=hostList.get(i);
        }

        return arrHost;
    }
  /**
   * Linear equals() search over the list.
   */
  public static boolean inList(String host, ArrayList<String> list)
  {
      boolean hasil=false;
      for (int i=0;i<list.size();i++)
      {
          if (host.equals(list.get(i)))
          {
              hasil=true;
              return hasil;
          }

      }
      return hasil;
  }

}
