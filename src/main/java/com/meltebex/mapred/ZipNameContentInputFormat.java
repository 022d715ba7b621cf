/*
 * Turns one zip file into text records, one per line of each entry, with the entry name and a tab
 * in front of every line. Files are never split, so a single reader walks the whole archive
 * through a ZipInputStream. createBR reads each entry fully into memory, and next hands out its
 * lines one per call, moving to the next entry when they run out and skipping entries that have no
 * lines. Keys are always 0, and progress jumps from 0 to 1 only at the end.
 */
package com.meltebex.mapred;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.CharArrayReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapred.FileInputFormat;
import org.apache.hadoop.mapred.FileSplit;
import org.apache.hadoop.mapred.InputSplit;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.RecordReader;
import org.apache.hadoop.mapred.Reporter;

/**
 * Reads the entries of a zip file line by line, each line prefixed by the name of its entry.
 */
public class ZipNameContentInputFormat extends FileInputFormat {
    /**
     * Static, so one value is shared by every instance in the JVM.
     */
    private static boolean isLenient = false;
    
    @Override
    protected boolean isSplitable(FileSystem fs, Path filename) {
        // A zip archive is read from its start, so each file becomes a single split.
        return false;
    }
    @Override
    public RecordReader<LongWritable, Text> getRecordReader(InputSplit split, JobConf job, Reporter reporter) throws IOException {
        try {
            return new ZipNameContentRecordReader((FileSplit) split, job);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            throw ioe;
        }
    }

    public static void setLenient(boolean flag) {
        isLenient = flag;
    }
    public static boolean getLenient() {
        return isLenient;
    }
    /**
     * Yields FILENAME,LINE, matching the two tab-separated parts of each value.
     */
    public static String getFields() {
        String s = "FileName,Line";
        return s.toUpperCase();
    }

    public static class ZipNameContentRecordReader implements RecordReader<LongWritable, Text> {
        /**
         * True until next has opened the first entry.
         */
        boolean start = true;
        private FSDataInputStream fsin;
        BufferedReader bufferedReader;
        private ZipInputStream zip;
        /**
         * Set once the entries run out; getProgress reports from it.
         */
        private boolean isFinished=false;
        ZipFile zipFile;
        Enumeration entries;
        String fileName="";
        /**
         * Open the stream
         */
        public ZipNameContentRecordReader(FileSplit split, JobConf conf) throws IOException {
            Path path = split.getPath();
            FileSystem fs = path.getFileSystem(conf);
            fsin= fs.open(path);
            // Only opens the streams; the first entry is read on the first next call.
            zip = new ZipInputStream(fsin);
        }
        /**
         * Read the next key value pair, if available.
         * @return true if a key/value pair was read
         */
        @Override
        public boolean next(LongWritable key, Text value) throws IOException {
            String line;
            String result="";
            // On the first call, an archive with no entries ends reading at once.
            if(start){
                ZipEntry entry = zip.getNextEntry();
                if (entry == null) {
                    isFinished = true;
                    return false;
                }
                fileName = entry.getName();
                bufferedReader = this.createBR(zip);
                start=false;
            }
            // BufferedReader splits on \n, \r or \r\n and drops the terminator.
            line = bufferedReader.readLine();
            if (line != null) {
                result = fileName + "\t" + line;
                value.set(result);
                // Every key is 0, so keys do not identify or order records.
                key.set(0l);
                return true;
            }else{
                // The current entry is exhausted: entries are tried in archive order until one
                // yields a line; its first line is returned here and its later lines come from
                // later calls.
                ZipEntry entry = zip.getNextEntry();
                while(entry != null) {
                    fileName = entry.getName();
                    bufferedReader = this.createBR(zip); //reassignment of bufferedReader
                    line = bufferedReader.readLine();
                    if (line != null) {
                        result = fileName + "\t" + line;
                        value.set(result);
                        key.set(0l);
                        return true;
                    }
                    // An entry with no lines (an empty file or a directory) is skipped.
                    entry = zip.getNextEntry();
                }
            }
            // Reached after the last entry, so the final next call marks the reader finished.
            isFinished = true;
            return false;
        }
        @Override
        public void close() throws IOException {
            // Each close is wrapped on its own so a failure in one does not stop the others, and a
            // bufferedReader that was never set is passed over.
            try{ zip.close(); }catch(Exception e){}
            try{ fsin.close(); }catch(Exception e){}
            try{ bufferedReader.close(); }catch(Exception e){}
        }
        @Override
        public float getProgress() throws IOException {
            return isFinished ? 1.0F:0.0F;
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
            // Always 0; progress comes only from isFinished.
            return 0l;
        }

        /**
         * Reads the rest of the current zip entry into memory and returns a reader over it.
         */
        public BufferedReader createBR(ZipInputStream zis) throws IOException {
            // The whole rest of the entry is held in memory, so entry size is bounded by heap
            // space.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte byteBuff[] = new byte[8192];
            while(true) {
                int length=0;
                try{
                    // This reads from the zip field rather than from the zis argument.
                    length = zip.read(byteBuff, 0, 8192);
                }catch(Exception e){
                    throw e;
                }
                // ZipInputStream.read returns -1 at the end of the current entry, which ends the
                // copy without reading into the next entry.
                if(length <= 0) break;
                baos.write(byteBuff,0,length);
            }
            // Bytes are decoded as UTF-8.
            char chars[] = baos.toString(StandardCharsets.UTF_8).toCharArray();
            CharArrayReader caraIn = new CharArrayReader(chars);
            return new BufferedReader(caraIn);
        }
    }
}
