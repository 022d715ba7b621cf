/*
 * initialize opens the file from byte 0 and never seeks to the split's start, decompressing when a
 * codec matches the file name. Each nextKeyValue call reads four lines through the LineReader and
 * advances pos by the bytes consumed. getProgress compares pos with the split length.
 */
package com.meltebex.mapreduce.bio;

import java.io.IOException;
import java.io.InputStream;

import org.apache.hadoop.conf.Configuration;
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
import org.apache.hadoop.util.LineReader;

/**
 * Reads a whole FASTQ file, four lines (@id, sequence, +, quality) per record. The key is the byte
 * offset of the record's @ line, the value its four lines joined by tabs.
 */
public class FastqRecordReader extends RecordReader<LongWritable, Text> {

    private LineReader in;
    /**
     * Counts bytes consumed by readLine, line terminators included. For compressed input these are
     * decompressed bytes.
     */
    private long pos = 0;
    /**
     * The split's length in the file as stored; used only by getProgress.
     */
    private long length;
    private LongWritable key = null;
    private Text value = null;

    public void initialize(InputSplit genericSplit, TaskAttemptContext context) throws IOException {
        FileSplit split = (FileSplit) genericSplit;
        Configuration conf = context.getConfiguration();
        Path file = split.getPath();
        FileSystem fs = file.getFileSystem(conf);
        length = split.getLength();
        InputStream is = fs.open(file);
        // The codec is chosen from the file name's extension, for example ".gz". Null means the
        // bytes are read as they are.
        CompressionCodec codec = new CompressionCodecFactory(conf).getCodec(file);
        if (codec != null) {
            is = codec.createInputStream(is);
        }
        in = new LineReader(is, conf);
    }

    public boolean nextKeyValue() throws IOException {
        // The key is pos before the record's first line, which is the offset of its @ line.
        long recordStart = pos;
        StringBuilder sb = new StringBuilder();
        Text line = new Text();
        for (int i = 0; i < 4; i++) {
            int read = in.readLine(line);
            // readLine returns 0 at end of input. If the file ends inside a record, the lines read
            // so far are dropped and false is returned. For example, six lines give one record and
            // then false on the second call.
            if (read == 0) {
                return false;
            }
            // Example: "@r1\n" (4), "ACGT\n" (5), "+\n" (2) and "IIII\n" (5) bring pos to 16,
            // which becomes the next record's key.
            pos += read;
            if (i > 0) sb.append("\t");
            sb.append(line.toString());
        }
        // New objects are made on each call, so a key or value the caller kept from the previous
        // record is not overwritten.
        key = new LongWritable(recordStart);
        value = new Text(sb.toString());
        return true;
    }

    public LongWritable getCurrentKey() {
        return key;
    }

    public Text getCurrentValue() {
        return value;
    }

    public float getProgress() {
        // An empty split reports 1.0. The min caps the ratio, because decompressed pos can exceed
        // the compressed split length.
        return length == 0 ? 1.0f : Math.min(1.0f, pos / (float) length);
    }

    public void close() throws IOException {
        if (in != null) {
            in.close();
        }
    }
}
