package com.meltebex.mapred;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.DataOutputBuffer;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.SequenceFile;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.mapred.FileSplit;
import org.apache.hadoop.mapred.InputSplit;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.RecordReader;
import org.apache.hadoop.mapred.Reporter;
import org.apache.hadoop.mapred.TextInputFormat;
import org.apache.hadoop.util.ReflectionUtils;

public class SeqNC_XMLInputFormat extends TextInputFormat {
    public static final String START_TAG_KEY = "solusi247.xml.tag";
  
    @Override
    public RecordReader<LongWritable, Text> getRecordReader(InputSplit split, JobConf job, Reporter reporter) throws IOException {
        try {
            return new SeqNC_XMLRecordReader((FileSplit) split, job);
        } catch (IOException ioe) {
            throw ioe;
        }
    }

    /** 
     * Reads the values of a sequence file and outputs the xml blocks enclosed by the configured tag as records,
     * each followed by the delimiter and the key of the sequence file record
     * 
     */
    public static class SeqNC_XMLRecordReader implements RecordReader<LongWritable, Text> {
        private final byte[] startTag;
        private final byte[] endTag;
        private long start = 0;
        private long end;
        private long pos = 0;
        private InputStream fsin=null;
        private DataOutputBuffer buffer = new DataOutputBuffer();
        SequenceFile.Reader reader = null;
        Text oldKey = new Text("");
        Writable kunci = null;
        Writable nilai = null;
        /**
         * Separator placed between the extracted XML block and the sequence file key in each
         * output value.
         */
        String delim = "Ò";
        boolean mulai = true;
        long splitEnd = 0;
        long splitStart = 0;
        
        /**
         * Open the sequence file
         */
        public SeqNC_XMLRecordReader(FileSplit split, JobConf conf) throws IOException {
            // Get the xml tag
            String theTag = conf.get(SeqNC_XMLInputFormat.START_TAG_KEY);
            //verify and initialize the start and end tag
            if (theTag == null){
                throw new RuntimeException("XML Tag not defined");
            }
            startTag = ("<" + theTag.trim() + ">").getBytes("UTF-8");
            endTag = ("</" + theTag.trim() + ">").getBytes("UTF-8");
            //get the file of the split
            Path file = split.getPath();
            FileSystem fs = file.getFileSystem(conf);
            reader = new SequenceFile.Reader(fs, file, conf);
            //compute the start and end of each split
            end = split.getLength();
            kunci = (Writable)ReflectionUtils.newInstance(reader.getKeyClass(), conf);
            nilai = (Writable)ReflectionUtils.newInstance(reader.getValueClass(), conf);
            start = split.getStart();
            splitStart = split.getStart();
            splitEnd = splitStart + split.getLength();
        }
        /**
         * Read the next key value pair, if available.
         * @return true if a key/value pair was read
         */
        @Override
        public boolean next(LongWritable key, Text value) throws IOException {
            byte[] buf=null;
            if(mulai){
                // On the first call, skip records that begin before this split so each record is
                // handled by one split only.
                while(reader.getPosition() < splitStart){
                    reader.next(kunci,nilai);
                }
                // A reader at or past the split end means the record belongs to the next split.
                if (reader.getPosition() >= splitEnd) {
                    return false;
                }
                if (!reader.next(kunci,nilai)) {
                    return false;
                }
                // From here positions are offsets into the current value's bytes, not into the
                // file.
                start=0;
                // only the valid part of the reused backing array
                if(nilai instanceof BytesWritable){
                    // Only the first getLength() bytes of the backing array are valid, so copy
                    // just those.
                    buf = Arrays.copyOf(((BytesWritable)nilai).getBytes(), ((BytesWritable)nilai).getLength());
                }else if(nilai instanceof Text){
                    buf = Arrays.copyOf(((Text)nilai).getBytes(), ((Text)nilai).getLength());
                }else
                    buf = nilai.toString().getBytes("UTF-8");
                // Find the content
                end=buf.length;
                pos=start;
                fsin = new ByteArrayInputStream(buf);
                mulai=false;
            }
            // Scan the current value for a start tag; if none is found, move on to the next
            // sequence file record.
            if (pos-1< end && readUntilMatch(startTag, false)) {
                try {
                    buffer.write(startTag);
                    if (readUntilMatch(endTag, true)) {
                        // The key is the offset just past the end tag inside the value, so keys
                        // restart for every sequence file record.
                        key.set(pos);
                        value.set(buffer.getData(), 0, buffer.getLength());
                        // Append the delimiter and the current sequence file key to the block
                        // text.
                        value.set(value.toString()+delim+kunci.toString());
                        return true;
                    }
                }finally {
                    // Reset the buffer after every attempt so that bytes from a block with no end
                    // tag are not carried into the next record.
                    buffer.reset();
                }
            }else{
                // Stop once the reader has reached the end of this split.
                if (reader.getPosition() >= splitEnd) {
                    return false;
                }
                if (!reader.next(kunci,nilai)) {
                    key=null;
                    value=null;
                    return false;
                }
                start=0;
                //get the bytes
                if(nilai instanceof BytesWritable){
                    buf = Arrays.copyOf(((BytesWritable)nilai).getBytes(), ((BytesWritable)nilai).getLength());
                }else if(nilai instanceof Text){
                    buf = Arrays.copyOf(((Text)nilai).getBytes(), ((Text)nilai).getLength());
                }else
                    buf = nilai.toString().getBytes("UTF-8");
                // Find the content
                end=buf.length;
                pos=start;
                fsin = new ByteArrayInputStream(buf);
                // Only the first block of a new value is tried here; later blocks come from the
                // next calls through the branch above.
                if (pos-1< end && readUntilMatch(startTag, false)) {
                    try {
                        buffer.write(startTag);
                        if (readUntilMatch(endTag, true)) {
                            key.set(pos);
                            value.set(buffer.getData(), 0, buffer.getLength());
                            value.set(value.toString()+delim+kunci.toString());
                            return true;
                        }
                    } finally {
                        buffer.reset();
                    }
                }
            }
            // No (further) whole block in this value; reading goes on with the next sequence
            // file record.
            return next(key, value);
        }
        @Override
        public void close() throws IOException {
            reader.close();
            if(fsin!=null)fsin.close();
        }
        @Override
        public float getProgress() throws IOException {
            long pos = reader.getPosition();
            // Divides an absolute reader position by the absolute split end, so the result is not
            // measured from the split start.
            return (float) pos/splitEnd;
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
            return reader.getPosition();
        }

        /**
         * Read from the stream until we match 'match'. 
         * @return true if we successfully matched false if we did not (i.e. EOF)
         */
        private boolean readUntilMatch(byte[] match, boolean withinBlock) throws IOException {
            int i = 0;
            while(true){
                int b = fsin.read();
                // Increment position (bytes consumed)
                pos=pos+1;
                // Position is advanced before the end check, so pos ends one past the last byte
                // when input runs out.
                if (b == -1) return false;

                // Save to buffer ?
                if (withinBlock) buffer.write(b);

                // Check if we are matching
                if((byte) b == match[i]){
                    i++;
                    if (i >= match.length) return true;
                } else i = 0;
                // see if we've passed the stop point:
                if (!withinBlock && i == 0 && pos >= end) return false;
            }
        }
    }
}
