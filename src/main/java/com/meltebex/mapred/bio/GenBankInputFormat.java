/*
 * Cuts GenBank flat files into map input splits whose boundaries fall on record terminators, which
 * are lines holding only "//". getSplits walks each input file. A compressed file, or one no
 * larger than the split size, becomes a single split. A larger file is scanned by read2Match from
 * just before each nominal split end to the next terminator. getSplits and read2Match share their
 * scan position through the mulai, posisi and seekPos fields, so read2Match only makes sense
 * inside getSplits' loop; getHosts gathers each split's block hosts, and getRecordReader hands
 * each split to GenBankRecordReader.
 */
package com.meltebex.mapred.bio;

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

public class GenBankInputFormat extends FileInputFormat<LongWritable, Text>
{
    /**
     * Scan state for getSplits: mulai is the start of the split being built, seekPos is where
     * read2Match starts searching, and posisi is where it stopped; as instance fields they carry
     * over between files and calls.
     */
    long mulai = 0;
    long posisi = 0;
    long seekPos = 0;
    /**
     * Negative means no configured size; the first file's block size is then stored here and kept
     * for every later file handled by the same instance.
     */
    long splitSize = -1;
    /**
     * Delimiter length in bytes; getSplits resets it from recordDelimiter's UTF-8 bytes, which
     * gives 3.
     */
    int panjangDelim = 2;
    
    /**
     * read2Match also demands a line break or end of input right after these bytes, so "//" must
     * stand alone on its line.
     */
    String recordDelimiter = "\n//"; 
    
    /**
     * Returns false when the factory maps the file name's extension to a codec, because a
     * compressed stream can't be entered at an arbitrary byte offset; such files get one
     * whole-file split.
     */
    protected boolean isSplitable(FileSystem fs, Path filename) {
         
         CompressionCodecFactory compressionCodecs= 
                      new CompressionCodecFactory(fs.getConf());
         CompressionCodec codec = compressionCodecs.getCodec(filename);
         
         if (codec == null )return true;
         else return false;
    }

    public RecordReader<LongWritable, Text> getRecordReader(InputSplit input,
            JobConf job, Reporter reporter) throws IOException {
        
         try {
            return new GenBankRecordReader((FileSplit)input, job);
         }
         catch(IOException ie ) {
             throw ie;
         }
       
    }

   public InputSplit[] getSplits(JobConf job, 
            int numSplits ) throws IOException {
       byte[] endRecordTag = recordDelimiter.getBytes("UTF-8");
       panjangDelim = endRecordTag.length;

       // An unparsable value is ignored and leaves splitSize unchanged, so the block-size fallback
       // applies only while it is still negative.
       String v_split_size = job.get("solusi247.genbank.split.size",null);
       if (v_split_size != null ) {
           try {
             splitSize =  Long.parseLong(v_split_size);
           }
           catch(Exception ex ) {
               
           }
       }
       FileStatus[] fstats = listStatus(job);
       
       FileSystem hdfs = FileSystem.get(job);
       ArrayList myList = new ArrayList();
       for(FileStatus fs:fstats)
       {
          long fileSize = fs.getLen();
          if (splitSize < 0)
          {
             splitSize = fs.getBlockSize();
          }
          
          BlockLocation[] blkLocations = 
               hdfs.getFileBlockLocations(fs, 0, fileSize);
          String [] arrHost = getHosts(blkLocations);

          FSDataInputStream fileIn = hdfs.open(fs.getPath());

          if(isSplitable(hdfs, fs.getPath())){
             if(fileSize <= splitSize){
                
                BlockLocation[] blkLoc = 
                            hdfs.getFileBlockLocations(fs, 0, fileSize);
                String [] arrHostx = getHosts(blkLoc);

                FileSplit fileSplit = new FileSplit(fs.getPath(), 
                              0, fileSize, arrHostx);
               myList.add(fileSplit);
            }
            else{

              boolean lanjut = true;
              mulai = 0;
              posisi = 0;
              // The first scan starts panjangDelim bytes before the nominal split end, so a
              // delimiter straddling that boundary is still found; with splitSize 100 and "\n//" the
              // scan begins at byte 97.
              seekPos = splitSize  - panjangDelim;

              // A split size shorter than the delimiter makes the file yield no split at all.
              if (seekPos < 0) {
                 fileIn.close();
                 continue;
              }
              // Example with splitSize 100 and a 250-byte file: the scan from 97 finds a
              // terminator ending at 120, giving split [0,120); the next scan starts at 217 and
              // ends at 240, giving [120,240); the remaining 10 bytes become the final split
              // [240,250).
              while (lanjut)
              {
                // When the rest fits in one split, it becomes the final split unless it is shorter
                // than the delimiter.
                if ((fileSize - mulai) <= splitSize) {
                   
                  if ((fileSize - mulai) >= panjangDelim) {
                    BlockLocation[] blkLoc = 
                            hdfs.getFileBlockLocations(fs, mulai, fileSize);
                    String [] arrHostx = getHosts(blkLoc);
                    FileSplit fileSplit = new FileSplit(fs.getPath(), mulai, 
                            (fileSize - mulai), arrHostx);
                    myList.add(fileSplit);
                  }
                  break;
                }
                  
                // Builds a split from mulai up to the matched terminator, or up to where the scan
                // hit end of input.
                lanjut = read2Match(endRecordTag, fileIn);
                if (lanjut) {
                  
                  BlockLocation[] blkLoc = 
                            hdfs.getFileBlockLocations(fs, mulai, posisi);
                  String [] arrHostx = getHosts(blkLoc);
                  FileSplit fileSplit = new FileSplit(fs.getPath(), mulai, 
                           (posisi - mulai), arrHostx);
                  myList.add(fileSplit);
                  if (posisi >= fileSize){
                     lanjut = false;
                     break;
                  }
          
                  // The next split starts at the line break after the matched delimiter, the line
                  // its reader skips, so the LOCUS line after it is read whole.
                  mulai = posisi;

                  // The next search starts splitSize bytes further on, again backed off by the
                  // delimiter length.
                  seekPos = posisi + splitSize; 

                  if (seekPos < fileSize)
                     seekPos -= panjangDelim;
                  else
                     seekPos = fileSize - panjangDelim;
                }
                else {
                  // With no terminator left, the rest from mulai becomes the last split, and the
                  // loop ends because lanjut is false.
                  BlockLocation[] blkLoc = 
                            hdfs.getFileBlockLocations(fs, mulai, posisi);
                  String [] arrHostx = getHosts(blkLoc);
                  FileSplit fileSplit = new FileSplit(fs.getPath(), mulai, 
                           (posisi - mulai), arrHostx);
                  myList.add(fileSplit);
                 
                }
              }
            }
          }
          else{
             BlockLocation[] blkloc= 
                hdfs.getFileBlockLocations(fs, 0, fileSize);
             // Hosts come from the whole-file block list fetched before the splittable check.
             String [] arrHostx = getHosts(blkLocations);
             FileSplit fileSplit = new FileSplit(fs.getPath(), 0, 
               fileSize, arrHostx);
             myList.add(fileSplit);
           }
          fileIn.close();
       }
       InputSplit[] myIS = new InputSplit[myList.size()];
       for(int i = 0; i < myList.size(); i ++)
       {
           myIS[i] = ((InputSplit)myList.get(i));
       }
       return myIS;
    }

   // Reads from seekPos until a line that is just "//" is found; posisi ends just past the match.
   private boolean read2Match(byte[] match, FSDataInputStream fsin) throws IOException {
        
        int b = 0;
        int i = 0;

        // posisi counts every byte read, including the read that returns end of input.
        posisi = seekPos;
        
        try {
          fsin.seek(seekPos); 

          while (true) {

             b = fsin.read();
             posisi ++;
             
             if (b == -1) {
                 return false;
             }
             
             if (b == match[i]) {
                 i++;
                 // A full match counts only when the next byte is a line break or end of input. If
                 // another character follows, that byte is counted and matching restarts from
                 // zero. The peeked line break is not counted, so posisi ends at its offset.
                 if (i >= match.length) {
                      b = fsin.read();
                      if (b == -1 || b == '\n' || b == '\r') {
                          return true;
                      }
                      posisi ++;
                      i = 0;
                 }
             }
             else {
                 // On a mismatch the byte may itself begin a new match, so a newline that breaks
                 // one partial match can still start the next.
                 i = (b == match[0]) ? 1 : 0;
             }
        
          }
        }
        catch(Exception ex)
        {
              throw ex;
        }
        
    }


   /**
    * Merges the hosts of all given block locations into one array, listing each host once in
    * first-seen order; inList does the duplicate check by linear search.
    */
   public static String[] getHosts(BlockLocation[] blockLocations) throws IOException
   {

       ArrayList hostList = new ArrayList();
       for(int i = 0; i < blockLocations.length;i++)
       {
            String[] hosts = blockLocations[i].getHosts();
            for(int j = 0; j < hosts.length;j++)
            {
                  if(inList(hosts[j], hostList) == false)
                  {
                         hostList.add(hosts[j]);
                  }
            }
        }

        String[] arrHost = new String[hostList.size()];
        for(int i = 0; i < hostList.size(); i ++)
        {
           arrHost[i] = (String)hostList.get(i);
        }

        return arrHost;
   }

   public static boolean inList(String host, ArrayList list)
   {
           boolean hasil = false;

           for(int i = 0; i < list.size(); i ++)
           {
                   if(host.equals((String)list.get(i)))
                   {
                          hasil = true;
                          break;
                   }
           }

           return hasil;
   }


}
