/*
 * Cuts uncompressed XML files into splits that each end right after a configured end tag, and
 * reads each split as records running from a start tag through the next end tag. getSplits walks
 * each input file with a shared seek cursor: it jumps about one block past the current split
 * start, backs off by the tag length plus two, and calls read2Match, which scans forward and
 * leaves _posisi just past the tag it finds. The byte range between consecutive cut points becomes
 * one FileSplit, placed on the deduplicated hosts from getHosts. XMLRecordReader then scans its
 * split byte by byte, copies each tagged block into a buffer and keys it by the block's file
 * offset. Files whose name maps to a compression codec stay whole and are decompressed as they are
 * read.
 */
package com.meltebex.mapred;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.hadoop.fs.BlockLocation;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.Seekable;
import org.apache.hadoop.io.DataOutputBuffer;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.compress.CompressionCodec;
import org.apache.hadoop.io.compress.CompressionCodecFactory;
import org.apache.hadoop.mapred.FileSplit;
import org.apache.hadoop.mapred.InputSplit;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.RecordReader;
import org.apache.hadoop.mapred.Reporter;
import org.apache.hadoop.mapred.TextInputFormat;

/**
 * Reads records that are delimited by a specifc begin/end tag.
 */
public class XMLInputFormat extends TextInputFormat {

    /**
     * The values are matched byte for byte with no angle brackets added, so a tag such as <row>
     * has to be stored with its brackets.
     */
    public static final String START_TAG_KEY = "xmlinput.start";
    public static final String END_TAG_KEY = "xmlinput.end";
    /**
     * Cursor state shared by getSplits and read2Match: _mulai is the start of the split being
     * built, _seekPos is where the next tag search begins, and _posisi is the offset just past the
     * last byte read; concurrent getSplits calls on one object would overwrite each other's
     * cursor.
     */
    long _mulai, _posisi, _seekPos;
    /**
     * Replaced by each file's block size in getSplits before it is used.
     */
    long splitSize = 300l;
    String endTagKey=null,startTagKey=null;
    
    public void setEndTagKey(String endTagKey) {
        this.endTagKey = endTagKey;
    }

    public void setStartTagKey(String startTagKey) {
        this.startTagKey = startTagKey;
    }

    
    /**
     * A file is split only when no codec is registered for its name, since a compressed stream
     * cannot be entered at an arbitrary byte offset.
     */
    @Override
    protected boolean isSplitable(FileSystem fs, Path filename) {
        CompressionCodecFactory compressionCodecs = new CompressionCodecFactory(fs.getConf());
        CompressionCodec codec = compressionCodecs.getCodec(filename);
        return codec==null;
    }
    @Override
    public RecordReader<LongWritable, Text> getRecordReader(InputSplit split, JobConf job, Reporter reporter) throws IOException {
        try {
            return new XMLRecordReader((FileSplit) split, job);
        } catch (IOException ioe) {
            throw ioe;
        }
    }

    /**
     * Seeks to _seekPos and scans forward one byte at a time; on true, _posisi is the offset just
     * after match's last byte. Example: seeking to 122 and finding </r> in bytes 136 to 139 leaves
     * _posisi at 140. Exceptions are printed and rethrown.
     */
    private boolean read2Match(byte[] match,FSDataInputStream fsin) throws IOException {
        int i = 0;
        _posisi=_seekPos;
        try {
            fsin.seek(_seekPos);
            while(true){
                int b = fsin.read();
                // increment position (bytes consumed)
                _posisi=_posisi+1;
                // end of file:
                if (b == -1) return false;

                // check if we're matching:
                if ((byte) b == match[i]) {
                    i++;
                    if (i >= match.length) return true;
                } else {
                    i = 0;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }
    
    @Override
    public InputSplit[] getSplits(JobConf job,int chunks) throws IOException {
        boolean keepLooping=true;
        // Split points are placed right after occurrences of the end tag; the start tag plays no
        // part in cutting splits.
        byte[] xmlTag = job.get(END_TAG_KEY).getBytes("UTF-8");
        FileStatus[] fstats = listStatus(job);
        FileSystem hdfs;
        ArrayList<InputSplit> myList = new ArrayList();
        for(FileStatus fs:fstats){
            hdfs = fs.getPath().getFileSystem(job);
            //get the file and blocks information
            long fileSize = fs.getLen();
            // The target split length is the file's block size, so each split holds roughly one
            // block plus the bytes up to the next end tag.
            splitSize=fs.getBlockSize();
            BlockLocation[] blkLocations = hdfs.getFileBlockLocations(fs, 0, fileSize);
            String[] arrHost = getHosts(blkLocations);
            FSDataInputStream fileIn  = hdfs.open(fs.getPath());
            if(isSplitable(hdfs,fs.getPath())){
                // A file no longer than one block becomes a single split from offset 0.
                if(fileSize<=splitSize){
                    blkLocations = hdfs.getFileBlockLocations(fs, 0, fileSize);
                    arrHost = getHosts(blkLocations);
                    FileSplit fileSplit =  new FileSplit(fs.getPath(),0,fileSize,arrHost);
                    myList.add(fileSplit);
                }else{
                    _mulai=0;_posisi=0;
                    keepLooping=true;
                    // The first search starts the tag length plus two bytes before the block
                    // boundary, so an end tag straddling the boundary is still found; with block
                    // 128 and tag </r> (4 bytes) this gives 122. A negative value means the block
                    // is smaller than this margin, and then no split is added for the file.
                    _seekPos = (splitSize - xmlTag.length - 2);
                    if(_seekPos>=0){
                        while(keepLooping){
                            //the rest fits into one split
                            if((fileSize-_mulai)<=splitSize){
                                if((fileSize-_mulai)>=xmlTag.length){
                                    blkLocations = hdfs.getFileBlockLocations(fs, _mulai, fileSize);
                                    arrHost = getHosts(blkLocations);
                                    FileSplit fileSplit =  new FileSplit(fs.getPath(),_mulai,(fileSize-_mulai),arrHost);
                                    myList.add(fileSplit);
                                }
                                break;
                            }
                            //looping XML from /_seekPos/ to find xmlTag
                            keepLooping=read2Match(xmlTag,fileIn);
                            if(keepLooping){
                                blkLocations = hdfs.getFileBlockLocations(fs, _mulai, _posisi);
                                arrHost = getHosts(blkLocations);
                                // The split runs from _mulai to just after the end tag, so
                                // consecutive splits share no bytes and each one ends on a whole
                                // record.
                                FileSplit fileSplit =  new FileSplit(fs.getPath(),_mulai,(_posisi-_mulai),arrHost);
                                myList.add(fileSplit);
                                if(_posisi>=fileSize){
                                    keepLooping=false;
                                    break;
                                }else{
                                    // The next split starts at _posisi, just after the end tag.
                                    _mulai=_posisi;
                                    // The next search starts one block past the new split start,
                                    // less the same margin, and near the end of the file it is
                                    // clamped to that margin before fileSize. Example: _posisi
                                    // 140, block 128, fileSize 1000 gives 140 + 128 - 6 = 262.
                                    _seekPos=(_posisi+splitSize);
                                    if(_seekPos<fileSize){
                                        _seekPos=_seekPos-xmlTag.length-2;
                                    }else{
                                        _seekPos=fileSize-xmlTag.length-2;
                                    }
                                }
                            }else{ //can't find xmlTag before the end of the file
                                // With no further end tag, the bytes from _mulai up to where the
                                // scan stopped become the last split, and the false result ends
                                // the loop.
                                blkLocations = hdfs.getFileBlockLocations(fs, _mulai, _posisi);
                                arrHost = getHosts(blkLocations);
                                FileSplit fileSplit =  new FileSplit(fs.getPath(),_mulai,(_posisi-_mulai),arrHost);
                                myList.add(fileSplit);
                            }
                        }
                    }
                }
                
            }else{
                blkLocations = hdfs.getFileBlockLocations(fs, 0, fileSize);
                arrHost = getHosts(blkLocations);
                FileSplit fileSplit =  new FileSplit(fs.getPath(),0,fileSize,arrHost);
                myList.add(fileSplit);
            }
            // One stream serves all searches in a file; read2Match seeks it explicitly each time,
            // so no position carries over between searches.
            fileIn.close();
            
        }//filestat
        
        // Splits keep file order and, within a file, ascending offset order.
        InputSplit[] myIS= new InputSplit[myList.size()];
        for(int i=0;i<myList.size();i++){
            myIS[i]=myList.get(i);
        }
        
        return myIS;

        
    }

    /**
     * Collects every host of every block location, keeping first-seen order and dropping
     * duplicates through inList; an empty location array gives an empty host array.
     */
    public String[] getHosts(BlockLocation[] blockLocations) throws IOException {
        ArrayList<String> hostList = new ArrayList();
        for(int i=0;i<blockLocations.length;i++){
            String[] hosts = blockLocations[i].getHosts();
            for(int j=0;j<hosts.length;j++){
                if(!inList(hosts[j],hostList))hostList.add(hosts[j]);
            }
        }
        String[] arrHost=new String[hostList.size()];
        for(int i=0;i<hostList.size();i++){
            arrHost[i]=hostList.get(i);
        }
        return arrHost;
    }

    /**
     * Linear search with exact, case-sensitive equals.
     */
    public boolean inList(String host,ArrayList<String> list){
        boolean hasil=false;
        for(int i=0;i<list.size();i++){
            if(host.equals(list.get(i))){
                hasil=true;
                return hasil;
            }
        }
        return hasil;
    }


    
    /** 
     * XMLRecordReader class to read through a given xml document to output xml blocks as records as specified
     * by the start tag and end tag 
     * 
     */
    public static class XMLRecordReader implements RecordReader<LongWritable, Text> {
        private final byte[] startTag;
        private final byte[] endTag;
        private final long start;
        private final long end;
        /**
         * Absolute offset of the next byte to read; for compressed input it counts decompressed
         * bytes from the start of the file.
         */
        private long currentPosition;
        private final DataInputStream fsin;
        private final DataOutputBuffer buffer = new DataOutputBuffer();
        /**
         * Offset of the first byte of the current record's start tag, used as the record key.
         */
        private long recordStartPos;

        /**
         * Open the stream
         */
        public XMLRecordReader(FileSplit split, JobConf conf) throws IOException {
            // Get the xml tag
            if((conf.get(START_TAG_KEY)!=null)&&(conf.get(END_TAG_KEY)!=null)){
                //verify and initialize the start and end tag
                startTag = conf.get(START_TAG_KEY).getBytes("UTF-8");
                endTag = conf.get(END_TAG_KEY).getBytes("UTF-8");
            }else{
                throw new RuntimeException("Error! XML start and end tags unspecified!");
            }
            //get the file of the split
            start = split.getStart();
            Path file = split.getPath();
            FileSystem fs = file.getFileSystem(conf);
            CompressionCodecFactory compressionCodecs = new CompressionCodecFactory(conf);
            CompressionCodec codec = compressionCodecs.getCodec(file);
            // Compressed input is decompressed from the beginning of the file without seeking,
            // which matches the single split from offset 0 that getSplits makes for such files.
            if (codec != null) {
                fsin = new DataInputStream(codec.createInputStream(fs.open(file)));
                if(file.toString().trim().endsWith(".gz")){
                    // For .gz the end is set from the size reported by Helper.originalSize; other
                    // codecs get Long.MAX_VALUE, so reading stops only at the end of the stream.
                    end = start + Helper.originalSize(file,fs);
                }else{
                    end=Long.MAX_VALUE;
                }
            } else {
                FSDataInputStream fileIn = fs.open(file);
                // Uncompressed input is read from the split's start offset, and the reader stops
                // looking for new start tags after start + length.
                fileIn.seek(start);
                fsin=fileIn;
                end = start + split.getLength();
            }
            recordStartPos = start;
            currentPosition = start;
        }
        @Override
        public boolean next(LongWritable key, Text value) throws IOException {
            // A record is returned only if its start tag is found before end; its end tag may lie
            // past end, so a record crossing the boundary belongs to the split where it starts.
            if (currentPosition<end && readUntilMatch(startTag, false)) {
                // Example: a start tag <r> in bytes 100 to 102 leaves currentPosition at 103,
                // giving key 100.
                recordStartPos=(currentPosition-startTag.length);
                try {
                    // The start tag is written in explicitly because the search for it does not
                    // buffer bytes.
                    buffer.write(startTag);
                    if (readUntilMatch(endTag,true)) {
                        key.set(recordStartPos);
                        value.set(buffer.getData(), 0, buffer.getLength());
                        return true;
                    }
                }finally {
                    // Runs on every path, including a successful return, and fails the task if the
                    // counted position differs from the stream's real one. Resetting after
                    // value.set leaves the value intact because Text.set copies the bytes.
                    if(fsin instanceof Seekable && (currentPosition!=((Seekable)fsin).getPos())){
                        throw new RuntimeException("bytes consumed error!");
                    }
                    buffer.reset();
                }
            }
            // Reached when no start tag is found before end, or when the stream ends inside a
            // record, in which case the partial block is discarded.
            return false;
        }
        @Override
        public void close() throws IOException {
            fsin.close();
        }
        @Override
        public float getProgress() throws IOException {
            // Fraction of the split consumed; with end at Long.MAX_VALUE this stays near zero.
            return (float)(currentPosition-start)/(end-start);
        }

        /**
         * Read from the stream until we match 'match'. 
         * @return true if we successfully matched false if we did not (i.e. EOF)
         */
        private boolean readUntilMatch(byte[] match, boolean withinBlock) throws IOException {
            int i = 0;
            // EOF is checked before counting, so currentPosition equals the bytes actually
            // consumed. The end check applies only to a start-tag search with no partial match, so
            // a start tag straddling end is still completed, while an end-tag search runs until
            // found or EOF.
            while(true){
                int b = fsin.read();
                // end of file:
                if (b == -1) return false;
                // increment position (bytes consumed)
                currentPosition=currentPosition+1l;
                // save to buffer:
                if (withinBlock) buffer.write(b);
                
                // check if we're matching:
                if ((byte) b == match[i]) {
                    i++;
                    if (i >= match.length) return true;
                } else {
                    i = 0;
                }
                // see if we've passed the stop point:
                if (!withinBlock && i == 0 && currentPosition >= end) return false;
            }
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
            // The offset of the next unread byte, not the current record's key.
            return currentPosition;
        }
    }
}
