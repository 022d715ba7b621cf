/*
 * Reads a split as records that each end with a configurable delimiter, returning each record,
 * delimiter included, as a Text value keyed by the stream position just after it. The constructor
 * opens the file and fixes the end offset. A plain file is read from the split start to the split
 * end, while a file matching a compression codec is decompressed from its beginning. next() calls
 * readUntilMatch, which appends bytes to the shared buffer until the delimiter, the end offset or
 * end of stream; next() then copies the buffer into the value and resets it.
 */
package com.meltebex.mapred;

import java.io.DataInputStream;
import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.DataOutputBuffer;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.compress.CompressionCodec;
import org.apache.hadoop.io.compress.CompressionCodecFactory;
import org.apache.hadoop.mapred.FileSplit;
import org.apache.hadoop.mapred.RecordReader;

public class CustomDelimiterTextRecordReaderR0 implements RecordReader<LongWritable, Text> {

    private String fileName = "";
    private long end;
    long currentPosition = 0;
    private final DataOutputBuffer buffer = new DataOutputBuffer();
    boolean finished = false;
    private DataInputStream fsin;
    long start = 0;
    private byte[] endTag = null;
    String recordDelimiter = "//";

    public CustomDelimiterTextRecordReaderR0(FileSplit split, Configuration job) throws IOException {

        recordDelimiter = job.get("solusi247.record.delimiter");
        if (recordDelimiter == null) {
            recordDelimiter = "//";
        }
        // A literal backslash followed by s in the configured value becomes a space, so "\s|"
        // turns into " |".
        recordDelimiter = recordDelimiter.replace("\\s", " ");
        // readUntilMatch compares against endTag starting at index 0, so the delimiter needs at
        // least one byte.
        endTag = recordDelimiter.getBytes("UTF-8");
        if (split instanceof FileSplit) {
            fileName = split.getPath().getName();
        }

        Path file = split.getPath();
        FileSystem fs = file.getFileSystem(job);

        start = split.getStart();
        currentPosition = start;


        CompressionCodecFactory compressionCodecs = new CompressionCodecFactory(job);
        final CompressionCodec codec = compressionCodecs.getCodec(file);

        // For .gz the end offset is start plus the uncompressed size read from the gzip trailer;
        // for other codecs it is Long.MAX_VALUE, so reading stops only at end of stream.
        if (codec != null) {
            fsin = new DataInputStream(codec.createInputStream(fs.open(file)));
            if (file.toString().trim().endsWith(".gz")) {
                end = start + Helper.originalSize(file, fs);
            } else {
                end = Long.MAX_VALUE;
            }
        } else {
            FSDataInputStream fileIn = fs.open(file);
            fileIn.seek(start);
            fsin = fileIn;
            end = start + split.getLength();
        }
    }

    @Override
    public void close() throws IOException {
        fsin.close();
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
        return currentPosition;
    }

    @Override
    public float getProgress() throws IOException {
        // E.g. start 100, end 300 and currentPosition 150 give 50 / 200 = 0.25.
        long panjang = (end - start);
        long pointer = currentPosition - start;
        return (float) pointer / panjang;
    }

    @Override
    public boolean next(LongWritable key, Text value) throws IOException {
        if (readUntilMatch(endTag)) {
            try {
                key.set(currentPosition);
                value.set(buffer.getData(), 0, buffer.getLength());
            } finally {
                buffer.reset();
            }
            return true;
        }
        return false;
    }

    /**
     * i is how many leading bytes of match the latest bytes end with; after a mismatch
     * matchedAfter keeps any shorter start that still fits, so with match "aab" the input "aaab"
     * is found: the third 'a' leaves i at 2 and 'b' completes it.
     */
    private boolean readUntilMatch(byte[] match) throws IOException {
        int i = 0;
        if (finished) {
            return false;
        }
        while (true) {
            int b = fsin.read();
            currentPosition++;
            // end of file:
            if (b == -1) {
                // End of file returns true once to flush any buffered bytes.
                finished = true;
                return buffer.getLength() > 0;
            }
            // match:
            buffer.write(b);
            if ((byte) b == match[i]) {
                i++;
                if (i >= match.length) {
                    // finished is set only once the end offset is reached, so the next call either
                    // keeps reading the split or returns false when it is used up.
                    finished = currentPosition >= end;
                    return true;
                }
            } else {
                i = Helper.matchedAfter(match, i, b);
            }
            // see if we've passed the stop point:
            if (currentPosition >= end) {
                finished = true;
                return true;
            }
        }
    }
}
