/*
 * Reads a split as log records, each ending at a newline that does not end ">\n" or ": \n";
 * JspLogInputFormat cuts splits by the same rule. Each record's text goes to a RecordDelegator
 * whose class name comes from the job configuration, and the delegator returns a list of strings.
 * next() hands these out one per call, all with the same key, before reading the next record. A
 * plain file is read from the split start to the split end, and a file matching a compression
 * codec is decompressed from its beginning.
 */
package com.meltebex.mapred;

import java.io.DataInputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;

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

public class JspLogRecordReader implements RecordReader<LongWritable, Text> {

    private String fileName = "";
    private long end;
    long currentPosition = 0;
    private final DataOutputBuffer buffer = new DataOutputBuffer();
    boolean finished = false;
    private DataInputStream fsin;
    long start = 0;
    private byte[] endTag = null;
    private byte[] notEndTag = null;
    private byte[] notEndTag2 = null;
    String recordDelimiter = "\n";
    String notDelimiter = ">\n";
    String notDelimiter2 = ": \n";
    Class myClass = null;
    String delegatorClass;
    ArrayList<String> recordList = new ArrayList<String>();
    RecordDelegator delegator;
    int listCounter = 0;

    public JspLogRecordReader(FileSplit split, Configuration job) throws IOException {

        endTag = recordDelimiter.getBytes("UTF-8");
        notEndTag = notDelimiter.getBytes("UTF-8");
        notEndTag2 = notDelimiter2.getBytes("UTF-8");

        if (split instanceof FileSplit) {
            fileName = split.getPath().getName();
        }

        // Without a configured name the RecordDelegator class itself is used. The class needs a
        // public no-argument constructor and must be a RecordDelegator, or the constructor here
        // throws a RuntimeException.
        delegatorClass = job.get("solusi247.record.delegator");
        if (delegatorClass == null) {
            delegatorClass = "com.meltebex.mapred.RecordDelegator";
        }
        try {
            myClass = Class.forName(delegatorClass);

            Constructor delegatorConstructor = myClass.getConstructor();
            delegator = (RecordDelegator) createObject(delegatorConstructor);

        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }

        Path file = split.getPath();
        FileSystem fs = file.getFileSystem(job);

        start = split.getStart();
        currentPosition = start;


        CompressionCodecFactory compressionCodecs = new CompressionCodecFactory(job);
        final CompressionCodec codec = compressionCodecs.getCodec(file);

        if (codec != null) {
            fsin = new DataInputStream(codec.createInputStream(fs.open(file)));
            // JspLogInputFormat gives a compressed file one split starting at 0, so for .gz end is
            // the uncompressed size from the gzip trailer; for other codecs it is Long.MAX_VALUE.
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
        // E.g. start 0, end 400 and currentPosition 100 give 0.25; with end at Long.MAX_VALUE the
        // result stays near 0.
        long panjang = (end - start);
        long pointer = currentPosition - start;
        return (float) pointer / panjang;
    }

    @Override
    public boolean next(LongWritable key, Text value) throws IOException {
        // Values the delegator made from the last record are returned first, all with the same key.
        if (recordList != null && listCounter < recordList.size()) {
            key.set(currentPosition);
            value.set(recordList.get(listCounter));
            listCounter++;
            return true;
        }
        // The buffer is cleared before reading, so the new record never carries bytes from an
        // earlier one.
        buffer.reset();

        if (readUntilMatch(endTag, notEndTag, notEndTag2)) {

            try {
                Text myText = new Text();
                myText.set(buffer.getData(), 0, buffer.getLength());
                String tmp = myText.toString();
                // listCounter is reset before the new list replaces the old one, so the values
                // from the next calls begin at the new list's first entry.
                listCounter = 0;
                recordList = delegator.transformRecord(tmp);
                // The key is the stream position just after the record, and it is the same for
                // every value made from that record.
                key.set(currentPosition);
                if (recordList != null && recordList.size() > 0) {
                    value.set(recordList.get(listCounter));
                    listCounter++;
                } else {
                    value.set("");
                }
            } finally {
                buffer.reset();
            }

            return true;
        }

        return false;
    }

    /**
     * Collects bytes until match, the end offset or end of stream. Any mismatch restarts matching
     * at 0, and end of stream returns true even with nothing buffered.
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
                finished = true;
                return true;
            }
            // match:
            buffer.write(b);
            if (b == match[i]) {
                i++;
                if (i >= match.length) {
                    return true;
                }
            } else {
                i = 0;
            }
            // see if we've passed the stop point:
            if (currentPosition >= end) {
                finished = true;
                return true;
            }
        }
    }

    /**
     * Ends a record at match unless the same byte also completes unmatch. There is no end-offset
     * check, so reading goes on to the next accepted match or end of stream.
     */
    private boolean readUntilMatch(byte[] match, byte[] unmatch) throws IOException {
        int i = 0;
        int j = 0;
        boolean endsUnmatch = false;
        if (finished) {
            return false;
        }
        while (true) {

            int b = fsin.read();
            currentPosition++;
            // end of file:
            if (b == -1) {
                finished = true;
                return true;
            }

            buffer.write(b);

            if (b == unmatch[j]) {
                j++;
                if (j >= unmatch.length) {
                    endsUnmatch = true;
                    j = 0;
                } else {
                    endsUnmatch = false;
                }
            } else {
                endsUnmatch = false;
                j = (b == unmatch[0]) ? 1 : 0;
            }

            // match:
            if (b == match[i]) {
                i++;
                if (i >= match.length) {
                    if (!endsUnmatch) {
                        return true;
                    } else {
                        i = 0;
                    }
                }
            } else {
                i = 0;
            }
        }
    }

    /**
     * The record kept in buffer includes its closing newline. For example, "<tag>\n" and "key: \n"
     * do not end a record, while "done\n" does.
     */
    private boolean readUntilMatch(byte[] match, byte[] unmatch, byte[] unmatch2) throws IOException {
        int i = 0;
        int j = 0;
        int k = 0;
        boolean endsUnmatch = false;
        boolean endsUnmatch2 = false;
        if (finished) {
            return false;
        }
        while (true) {
            int b = fsin.read();
            currentPosition++;
            // end of file:
            if (b == -1) {
                finished = true;
                // Returning false when nothing is buffered keeps a file that ends right after a
                // record from producing an empty trailing record.
                return buffer.getLength() > 0;
            }
            buffer.write(b);

            if (b == unmatch[j]) {
                j++;
                if (j >= unmatch.length) {
                    endsUnmatch = true;
                    j = 0;
                } else {
                    endsUnmatch = false;
                }
            } else {
                endsUnmatch = false;
                j = (b == unmatch[0]) ? 1 : 0;
            }

            if (b == unmatch2[k]) {
                k++;
                if (k >= unmatch2.length) {
                    endsUnmatch2 = true;
                    k = 0;
                } else {
                    endsUnmatch2 = false;
                }
            } else {
                endsUnmatch2 = false;
                k = (b == unmatch2[0]) ? 1 : 0;
            }
            // match:
            if (b == match[i]) {
                i++;
                if (i >= match.length) {
                    if (!endsUnmatch && !endsUnmatch2) {
                        // JspLogInputFormat ends each uncompressed split right after an accepted
                        // newline, so the split's last record normally ends here exactly at end,
                        // and finished then stops the next call.
                        finished = currentPosition >= end;
                        return true;
                    } else {
                        i = 0;
                    }
                }
            } else {
                i = 0;
            }
            // see if we've passed the stop point:
            if (currentPosition >= end) {
                finished = true;
                return true;
            }
        }
    }

    /**
     * Calls the no-argument constructor and wraps any reflection failure in a RuntimeException
     * that keeps the cause.
     */
    public static Object createObject(Constructor constructor) {
        Object object = null;
        try {
            object = constructor.newInstance();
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

        return object;
    }
}
