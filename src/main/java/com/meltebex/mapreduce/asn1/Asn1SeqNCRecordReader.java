/*
 * Reads a Hadoop SequenceFile whose entries hold whole files keyed by name, and turns each entry
 * into text records through a configured Asn1Reader. initialize loads the settings and opens the
 * sequence reader. The first nextKeyValue skips to the split start and opens the first entry;
 * later calls read rows until one is non-empty and move to the next entry while the sequence
 * position is before the split end. Entries keyed with .gz are gunzipped in memory. With checksums
 * enabled, an MD5 per entry is gathered in file_CS and written to one .cs file by close.
 */
package com.meltebex.mapreduce.asn1;

import com.meltebex.mapred.asn1.Asn1Reader;
import com.meltebex.mapreduce.SeqNCRecordReader;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.zip.GZIPInputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.SequenceFile;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.input.FileSplit;
import org.apache.hadoop.util.ReflectionUtils;

public class Asn1SeqNCRecordReader extends RecordReader<LongWritable, Text> {
    private static final Log log = LogFactory.getLog(Asn1SeqNCRecordReader.class);

    /**
     * After the first entry opens, start..end is the current entry's range (0 to its raw or
     * uncompressed size), not the split; pos is the last readRow position.
     */
    private long start;
    private long pos;
    private long end;
    private Asn1Reader reader = null;
    
    private LongWritable key = null;
    private Text value = null;

    /**
     * Its position is compared with startSplit and endSplit to decide which entries this split
     * owns.
     */
    SequenceFile.Reader seq_reader = null;

    /**
     * Reused holders that seq_reader.next fills; the string form of kunci names the entry and is
     * appended to each record.
     */
    Writable kunci = null;
    BytesWritable nilai = null;
    /**
     * Stays true until the first entry is opened; while it is true, nextKeyValue first skips to
     * the split start.
     */
    boolean mulai = true;

    /**
     * Separator between a row and the entry name in each output value.
     */
    String delim = "\u00d2";

    /**
     * These keep the split bounds in sequence-file bytes, apart from start and end, which are
     * reassigned for each entry.
     */
    long startSplit = 0;
    long endSplit = 0;

    boolean vertical = false;
    
    Class myClass = null;
    boolean includeCS = false;
    /**
     * One name, tab, hex MD5 line for each entry this reader opened; close writes them out.
     */
    ArrayList<String> file_CS = new ArrayList<String>();
    String fileName;
    String pathCs = "";

    public void initialize(InputSplit genericSplit,
                TaskAttemptContext context) throws IOException {
        FileSplit split = (FileSplit) genericSplit;
        // Example: file part-0.seq, task id t1 and a getJobName result of J give part-0.seq-t1-J;
        // without a task id the middle part is dropped.
        String id = "";
        String tid = context.getConfiguration().get("mapred.task.id");
        if (tid != null) {
            id = "-" + tid;
        }
        fileName = split.getPath().getName() + id + "-" + SeqNCRecordReader.getJobName(context.getJobName());
        
        final Path file = split.getPath();
        FileSystem fs = file.getFileSystem(context.getConfiguration());

        String detail = context.getConfiguration().get("solusi247.asn1.detail");
        if ((detail != null) && (detail.equalsIgnoreCase("YES") || detail.equalsIgnoreCase("TRUE"))) {
            vertical = true;
        }

        String className = context.getConfiguration().get("solusi247.asn1.readerClass");
        if (className == null) {
            throw new RuntimeException("AS1-READER-CLASS DOES NOT EXIST.");
        } else {
            try {
                myClass = Class.forName(className);
            } catch (Exception e) {
                e.printStackTrace();
                throw new RuntimeException(e);
            }
        }

        String cs = context.getConfiguration().get("solusi247.file.checksum");
        if ((cs != null) && (cs.equalsIgnoreCase("YES") || cs.equalsIgnoreCase("TRUE"))) {
            includeCS = true;
        }
        // Without a checksum path setting, the .cs file goes beside the input directory: for
        // /data/in/a.seq that is /data/in_checksum.
        String dirCs = context.getConfiguration().get("solusi247.file.checksumpath");
        if (dirCs != null) {
            pathCs = dirCs;
        } else {
            pathCs = file.getParent().toString() + "_checksum";
        }
        
        // Opened over the whole file; the split bounds are applied by the position checks in
        // nextKeyValue.
        seq_reader = new SequenceFile.Reader(fs, file, context.getConfiguration());
        
        kunci = (Writable) ReflectionUtils.newInstance(seq_reader.getKeyClass(),context.getConfiguration());
        // The value class must be BytesWritable, because entries are read as raw bytes; any other
        // class fails this cast.
        nilai = (BytesWritable) ReflectionUtils.newInstance(seq_reader.getValueClass(), context.getConfiguration());
        
        // start and end hold the split range only until the first entry is opened and replaces
        // them.
        start = split.getStart();

        end = start + split.getLength();
        startSplit = split.getStart();

        endSplit = startSplit + split.getLength();

    }

    /**
     * Read the next non-empty record from the sequence file entries.
     */
    public boolean nextKeyValue() throws IOException {

        if (key == null) {
            key = new LongWritable();
        }
        if (value == null) {
            value = new Text();
        }
        
        Text tmpVal = null;
        boolean success = false;

        if (mulai) {

            // Whole entries are skipped until the position reaches the split start. An entry that
            // begins before the boundary is therefore read by the split in which it begins.
            while (seq_reader.getPosition() < startSplit) {
                seq_reader.next(kunci, nilai);
            }
            // An entry that starts at or past the split end is left to the next split.
            if (seq_reader.getPosition() >= endSplit) {
                return false;
            }

            if (seq_reader.next(kunci, nilai)) {
                
                // A .gz key marks gzip bytes: end becomes the uncompressed size from the trailer,
                // and both the reader and the checksum see decompressed data.
                if (kunci.toString().endsWith(".gz")) {

                    start = 0;
                    byte[] content = nilai.getBytes();

                    end = originalSize(content, nilai.getSize()); //panjang asli 
                    pos = start;
                    ByteArrayInputStream bis = new ByteArrayInputStream(content, 0, nilai.getSize());
                    InputStream fileIn = new GZIPInputStream(bis);
                    if (includeCS) {
                        // A second GZIPInputStream over the same bytes feeds the checksum, so the
                        // reader's stream is left unread; the MD5 covers the uncompressed content.
                        InputStream chkIS = new GZIPInputStream(new ByteArrayInputStream(content, 0, nilai.getSize()));
                        String check = getCheckSum(chkIS);
                        file_CS.add(kunci + "\t" + check);
                    }

                    try {
                        Class[] inputArgsClass = {InputStream.class, boolean.class};
                        Object[] inputArgs = {fileIn, new Boolean(vertical)};

                        // Each entry gets its own reader, built the same way as in
                        // Asn1RecordReader.
                        Constructor inputArgsConstructor = myClass.getConstructor(inputArgsClass);
                        reader = (Asn1Reader) createObject(inputArgsConstructor, inputArgs);
                        

                    } catch (Exception e) {
                        throw new IOException(e);
                    }


                } else {

                    start = 0;

                    byte[] content = nilai.getBytes();
                    // For a plain entry, end is its byte count, so rows stop once readRow passes
                    // the entry length.
                    end = nilai.getSize();
                    pos = start;

                    InputStream fileIn = new ByteArrayInputStream(content, 0, nilai.getSize());
                    if (includeCS) {
                        // Only the first getSize() bytes are the entry; the rest is padding.
                        InputStream chkIS = new ByteArrayInputStream(content, 0, nilai.getSize());
                        String check = getCheckSum(chkIS);
                        file_CS.add(kunci + "\t" + check);
                    }
                    try {
                        Class[] inputArgsClass = {InputStream.class, boolean.class};
                        Object[] inputArgs = {fileIn, new Boolean(vertical)};

                        Constructor inputArgsConstructor = myClass.getConstructor(inputArgsClass);
                        reader = (Asn1Reader) createObject(inputArgsConstructor, inputArgs);

                    } catch (Exception e) {
                        throw new IOException(e);
                    }

                }
                
            } else {
                return false;
            }

            mulai = false;
        }
        
        tmpVal = new Text();

        // process record

        success = false;

        // This loop goes on with the current entry: (pos-1) < end means pos <= end, and empty rows
        // are skipped.
        while ( ((pos-1) < end ) && !success) {
            pos = reader.readRow(tmpVal);
            
            if (!tmpVal.toString().equals("")) {
                // Example: row X from entry f1.gz yields X followed by U+00D2 and f1.gz.
                value.set(tmpVal.toString() + delim + kunci.toString());
                success = true;
            }

        }

        // A non-empty row found within the entry's bounds is returned; otherwise the entry is done
        // and the next one is tried.
        if ((pos - 1) < end) {
            return true;
        }

        // Once the current entry is exhausted, the next one is opened only if the split end has
        // not been reached.
        if (seq_reader.getPosition() >= endSplit) {
            return false;
        }

        // An entry with no non-empty rows yields nothing; reading goes on with the next.
        if (seq_reader.next(kunci, nilai)) {
            
             // The entry just read is opened with the same steps used for the first entry.
             if (kunci.toString().endsWith(".gz")) {

                start = 0;
                byte[] content = nilai.getBytes();

                end = originalSize(content, nilai.getSize()); //panjang asli 
                pos = start;
                ByteArrayInputStream bis = new ByteArrayInputStream(content, 0, nilai.getSize());
                InputStream fileIn = new GZIPInputStream(bis);
                if (includeCS) {
                    InputStream chkIS = new GZIPInputStream(new ByteArrayInputStream(content, 0, nilai.getSize()));
                    String check = getCheckSum(chkIS);
                    file_CS.add(kunci + "\t" + check);
                }

                try {
                    Class[] inputArgsClass = {InputStream.class, boolean.class};
                    Object[] inputArgs = {fileIn, new Boolean(vertical)};

                    Constructor inputArgsConstructor = myClass.getConstructor(inputArgsClass);
                    reader = (Asn1Reader) createObject(inputArgsConstructor, inputArgs);

                } catch (Exception e) {
                    throw new IOException(e);
                }


            } else {

                start = 0;

                byte[] content = nilai.getBytes();
                end = nilai.getSize();
                pos = start;

                InputStream fileIn = new ByteArrayInputStream(content, 0, nilai.getSize());
                if (includeCS) {
                    // Only the first getSize() bytes are the entry; the rest is padding.
                    InputStream chkIS = new ByteArrayInputStream(content, 0, nilai.getSize());
                    String check = getCheckSum(chkIS);
                    file_CS.add(kunci + "\t" + check);
                }
                try {
                    Class[] inputArgsClass = {InputStream.class, boolean.class};
                    Object[] inputArgs = {fileIn, new Boolean(vertical)};

                    Constructor inputArgsConstructor = myClass.getConstructor(inputArgsClass);
                    reader = (Asn1Reader) createObject(inputArgsConstructor, inputArgs);

                } catch (Exception e) {
                    throw new IOException(e);
                }

            }
            
            tmpVal = new Text();
            success = false;

            // Rows are pulled from the newly opened entry in the same way as above.
            while ( ((pos-1) < end) && !success) {
                pos = reader.readRow(tmpVal);

                if (!tmpVal.toString().equals("")) {
                    value.set(tmpVal.toString() + delim + kunci.toString());
                    success = true;
                }
            }
            
            if ((pos - 1) < end) {
                return true;
            } else {
                // The new entry gave no row within bounds, so the call recurses. With mulai now
                // false, the recursive call goes straight to the split-end check and the next
                // entry, adding one stack frame for each such entry.
                return nextKeyValue();
            }
            
        } else {
            // The sequence file has no more entries, so the getters return null from here on.
            key = null;
            value = null;
            return false;
        }

    }
    
    // menghitung checksum
    public String getCheckSum(InputStream is) {
        String hasil = "";
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");

            // Read file in bytes            

            byte[] dataBytes = new byte[1024];
            int bytesRead = 0;

            while ((bytesRead = is.read(dataBytes)) != -1) {
                messageDigest.update(dataBytes, 0, bytesRead);
            }

            byte[] digestBytes = messageDigest.digest();

            StringBuffer sb = new StringBuffer("");
            for (int i = 0; i < digestBytes.length; i++) {
                // Adding 0x100 forces three hex digits, so substring(1) keeps a leading zero: byte
                // 0x0a gives 10a, then 0a.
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

    /**
     * Writes file_CS to dir/nmfile and overwrites any existing file. The file system comes from a
     * new default Configuration, not the job's. Any failure only prints a message, and the
     * checksums are not written.
     */
    public void writeCheckSum(String dir, String nmfile) {
        try {
            Path pt = new Path(dir + "/" + nmfile);
            FileSystem fs = FileSystem.get(new Configuration());

            BufferedWriter br = new BufferedWriter(new OutputStreamWriter(fs.create(pt, true)));
            // One line per entry: the entry key, a tab, then the hex MD5 of its content.
            for (String line : file_CS) {
                br.write(line + "\n");
            }

            br.close();

        } catch (Exception e) {
            System.out.println("File not found");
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
     * Get the progress within the split
     */
    public float getProgress() {

        // Progress is the sequence position divided by endSplit, counted from the file start: a
        // split 1024..2048 at position 1536 reports 0.75. If the position cannot be read, pos of
        // the current entry is used instead.
        try {
            long v_pos = seq_reader.getPosition();

            return ((float) v_pos / endSplit);


        } catch (Exception e) {
            return ((float) pos / endSplit);
        }


    }

    public synchronized void close() throws IOException {

        // The checksums are written once per reader before the readers close, and cover every
        // entry this split opened.
        if (includeCS) {
            writeCheckSum(pathCs, fileName + ".cs");
        }
        seq_reader.close();
        if (reader != null) {
            reader.close();
        }

    }

    /**
     * Byte position of the sequence reader in the file, not the row position within an entry.
     */
    public long getPos() throws IOException {
        return seq_reader.getPosition();
    }

    /**
     * Decodes the same little-endian gzip trailer as Asn1RecordReader, but from the entry bytes in
     * memory; size is the entry length, not the array length.
     */
    public long originalSize(byte[] data, int size) {
        long val = 0;
        try {
            // the last 4 bytes of a gzip stream hold the uncompressed size
            int posread = size - 4;

            // Example: last four bytes 00 01 00 00 give b3 = 1 and a size of 256. A size under 4
            // makes the index negative; the exception is printed and 0 is returned.
            int b4 = data[posread];
            int b3 = data[posread + 1];
            int b2 = data[posread + 2];
            int b1 = data[posread + 3];

            b4 &= 0x000000FF;
            b3 &= 0x000000FF;
            b2 &= 0x000000FF;
            b1 &= 0x000000FF;

            val = ((b1 << 24) | ((b2 << 16) + (b3 << 8) + b4)) & 0xFFFFFFFFL;

        } catch (Exception e) {
            e.printStackTrace();
        }

        return val;

    }

    /**
     * Builds the reader reflectively, as in Asn1RecordReader: each checked reflection failure
     * comes back as a RuntimeException, which nextKeyValue rethrows as an IOException.
     */
    public static Object createObject(Constructor constructor, Object[] arguments) {

        try {
            return constructor.newInstance(arguments);
        } catch (InstantiationException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            System.out.println(e);
            throw new RuntimeException(e);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        } catch (InvocationTargetException e) {
            e.printStackTrace();
            throw new RuntimeException(e);

        }

    }
}
