/*
 * Turns one whole file, plain or gzip-compressed, into text records through a configured
 * Asn1Reader implementation. initialize reads the job settings and loads the reader class by name.
 * It builds the reader over the opened stream through its (InputStream, boolean) constructor.
 * nextKeyValue then pulls rows until one is non-empty and appends the file name to it. The range
 * start..end bounds reading and drives getProgress; for gzip input, end is replaced using the
 * uncompressed length that originalSize reads from the gzip trailer.
 */
package com.meltebex.mapreduce.asn1;

import com.meltebex.mapred.asn1.Asn1Reader;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.compress.CompressionCodec;
import org.apache.hadoop.io.compress.CompressionCodecFactory;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.input.FileSplit;

public class Asn1RecordReader extends RecordReader<LongWritable, Text> {
    private static final Log log = LogFactory.getLog(Asn1RecordReader.class);

    /**
     * These hold the split's byte bounds and the position last returned by readRow; rows are read
     * while pos is at most end.
     */
    private long start;
    private long pos;
    private long end;
    private Asn1Reader reader = null;

    private LongWritable key = null;
    private Text value = null;

    boolean vertical = false;

    Class myClass = null;
    /**
     * Last path component, appended after the U+00D2 separator to every record.
     */
    String fileName = "";
    
    public void initialize(InputSplit genericSplit,
            TaskAttemptContext context) throws IOException {
        FileSplit split = (FileSplit) genericSplit;

        start = split.getStart();
        end = start + split.getLength();
        final Path file = split.getPath();
        fileName = file.getName();

        // vertical becomes true only for YES or TRUE in any letter case; it is passed as the
        // boolean constructor argument of the reader.
        String detail = context.getConfiguration().get("solusi247.asn1.detail");
        if ((detail != null) && (detail.equalsIgnoreCase("YES") || detail.equalsIgnoreCase("TRUE"))) {
            vertical = true;
        }

        // The named class must implement Asn1Reader and declare a public (InputStream, boolean)
        // constructor. A missing setting fails before any file is opened, and an unknown name is
        // rethrown as a RuntimeException.
        String className = context.getConfiguration().get("solusi247.asn1.readerClass");
        if (className == null) {
            throw new RuntimeException("ASN.1-READER-CLASS DOES NOT EXIST.");
        } else {
            try {
                myClass = Class.forName(className);
            } catch (Exception e) {
                e.printStackTrace();
                throw new RuntimeException(e);
            }
        }

        final FileSystem fs = file.getFileSystem(context.getConfiguration());

        InputStream fileIn = null;

        // Only a .gz suffix selects decompression; the codec factory then picks the codec from the
        // same suffix, so the reader sees decompressed bytes.
        if (file.toString().trim().endsWith(".gz")) {

            CompressionCodecFactory factory = new CompressionCodecFactory(context.getConfiguration());
            CompressionCodec codec = factory.getCodec(file);

            fileIn = codec.createInputStream(fs.open(file));

            try {
                Class[] inputArgsClass = {InputStream.class, boolean.class};
                Object[] inputArgs = {fileIn, new Boolean(vertical)};

                // A missing constructor, or a class that is not an Asn1Reader, ends up as the
                // IOException thrown from the catch below.
                Constructor inputArgsConstructor = myClass.getConstructor(inputArgsClass);
                reader = (Asn1Reader) createObject(inputArgsConstructor, inputArgs);

                // The reader works on uncompressed bytes, so the compressed split length gives way
                // to the trailer size. With Asn1InputFormat the split starts at 0, so end equals
                // that size. If originalSize fails it returns 0, end equals start, and no record
                // is produced.
                end = start + originalSize(file, fs); //panjang asli 

            } catch (Exception e) {
                throw new IOException(e);
            }
        } else {
            fileIn = fs.open(split.getPath());

            try {
                Class[] inputArgsClass = {InputStream.class, boolean.class};
                Object[] inputArgs = {fileIn, new Boolean(vertical)};

                Constructor inputArgsConstructor = myClass.getConstructor(inputArgsClass);
                reader = (Asn1Reader) createObject(inputArgsConstructor, inputArgs);

            } catch (Exception e) {
                throw new IOException(e);
            }
        }

        // pos starts at start, so getProgress reports 0 before the first row is read.
        this.pos = start;
    }

    /**
     * Read the next non-empty record.
     */
    public boolean nextKeyValue() throws IOException {

        // Once pos reaches end, key and value are cleared, so the getters return null.
        if (pos < end) {
            if (key == null) {
                key = new LongWritable();
            }
            if (value == null) {
                value = new Text();
            }

            // The key is the position before this record's rows are read, not after.
            key.set(pos);
            Text tmpVal = new Text();

            // process record
            boolean success = false;

            // (pos-1) < end is the same as pos <= end. Empty rows are skipped until a non-empty
            // one arrives or readRow returns a position past end.
            while ( ((pos-1) <  end) && !success) {
                pos = reader.readRow(tmpVal);

                if (!tmpVal.toString().equals("")) {
                    success = true;
                    // Example: row A,B from file x.ber becomes A,B followed by U+00D2 and x.ber.
                    value.set(tmpVal.toString() + "\u00d2" + fileName);
                }
            }

            // A row counts only if readRow left pos at most end; otherwise the call reports no
            // record and clears key and value.
            if (pos - 1 < end) {
                return true;
            } else {
                key = null;
                value = null;
                return false;
            }

        } else {
            key = null;
            value = null;
            return false;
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
        // A zero-length range reports 0 instead of dividing by zero. Example: start 0, end 2000
        // and pos 500 give 0.25, and min caps the result at 1 when pos runs past end.
        if (start == end) {
            return 0.0f;
        } else {
            return Math.min(1.0f, (pos - start) / (float) (end - start));
        }
    }

    /**
     * Closes the reader only if initialize got far enough to build it.
     */
    public synchronized void close() throws IOException {

        if (reader != null) {
            reader.close();
        }

    }

    /**
     * Reads the gzip trailer: the last four bytes of the compressed file, least significant first,
     * hold the uncompressed length. This method opens its own stream, apart from the reader's
     * stream, and on any failure prints the stack trace and returns 0.
     */
    public long originalSize(Path file, FileSystem fs) {
        long val = 0;
        try {
            // get a pointer to the gzip AND seek it to length - 4
            // then read the next 4 bytes
            FSDataInputStream raf = fs.open(file);
            long length = fs.getLength(file);
            raf.seek(length - 4);

            int b4 = raf.read();
            int b3 = raf.read();
            int b2 = raf.read();
            int b1 = raf.read();

            // Masking keeps each value within 0..255 before the bytes are shifted into place.
            b4 &= 0x000000FF;
            b3 &= 0x000000FF;
            b2 &= 0x000000FF;
            b1 &= 0x000000FF;

            // Example: trailer bytes 10 27 00 00 give 0x2710, which is 10000; read as unsigned, so
            // a top byte at or above 0x80 stays positive.
            val = ((b1 << 24) | ((b2 << 16) + (b3 << 8) + b4)) & 0xFFFFFFFFL;
            raf.close();

        } catch (Exception e) {
            e.printStackTrace();
        }

        return val;

    }

    /**
     * Instantiates through the given constructor and turns each checked reflection failure into a
     * RuntimeException, which initialize rethrows as an IOException. An InvocationTargetException
     * means the reader's own constructor threw.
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
