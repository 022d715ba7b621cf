/*
 * Exercises the mapred delimited-record readers, mostly through TestSupport.readOld. Formats read
 * a file split in several parts with several delimiters. Record delegators reshape or drop chunks.
 * Readers are run over hand-made splits that start or end inside a delimiter. Empty files are read
 * through several input formats.
 */
package com.meltebex.mapred;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapred.FileInputFormat;
import org.apache.hadoop.mapred.FileSplit;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.RecordReader;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.meltebex.TestSupport;

public class DelimitedFormatsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * One key and value pair is reused across next() calls, so each value is copied to a String
     * before the next read. The reader is closed before returning.
     */
    static List<String> drain(RecordReader<LongWritable, Text> reader) throws Exception {
        List<String> values = new ArrayList<String>();
        LongWritable key = reader.createKey();
        Text value = reader.createValue();
        while (reader.next(key, value)) {
            values.add(value.toString());
        }
        reader.close();
        return values;
    }

    @Test
    public void bothFormatsCutAtDelimitersAndKeepEveryRecordWholeOnce() throws Exception {
        for (String delim : new String[] { "\n", "##", "\r\n", "\u00a6" }) {
            List<String> expected = new ArrayList<String>();
            for (int i = 0; i < 10; i++) {
                expected.add("rec" + i + "-abc" + delim);
            }
            File file = TestSupport.write(tmp.newFile(), String.join("", expected));
            JobConf conf = new JobConf();
            conf.set("solusi247.record.delimiter", delim);
            // A 25-byte split and block size forces several splits, so records cross split
            // boundaries. For example, ten "recN-abc\n" records are 90 bytes. Disabling the
            // FileSystem cache makes the block size setting reach a fresh local FileSystem.
            conf.set("solusi247.split.size", "25");
            conf.set("fs.local.block.size", "25");
            conf.set("fs.file.impl.disable.cache", "true");
            for (FileInputFormat<LongWritable, Text> format : Arrays.asList(new CustomDelimiterRecordInputFormat(),
                    new CustomDelimiterRecordInputFormatR0())) {
                // Each record must come back exactly once with its delimiter kept, whichever split
                // holds its start.
                assertEquals(delim, expected, TestSupport.readOld(format, conf, file, false));
                assertTrue(format.getSplits(conf, 1).length > 2);
            }
        }
    }

    @Test
    public void delegatorCutsA232CharacterRecordIntoFields() throws Exception {
        // The widths add up to 232 characters: 3+21+32+32+14+7+3+40+5+3+32+5+3+32.
        int[] widths = { 3, 21, 32, 32, 14, 7, 3, 40, 5, 3, 32, 5, 3, 32 };
        List<String> fields = new ArrayList<String>();
        for (int i = 0; i < widths.length; i++) {
            fields.add(String.valueOf((char) ('a' + i)).repeat(widths[i]));
        }
        String raw = String.join("", fields) + "\n", piped = String.join("|", fields);
        JobConf conf = new JobConf();
        conf.set("solusi247.record.delegator", "com.meltebex.mapred.test.MMSCProcess");
        // For each newline-ended record, the MMSCProcess delegator is expected to give the
        // "|"-joined fields and then the raw line.
        assertEquals(Arrays.asList(piped, raw, piped, raw), TestSupport.readOld(
                new CustomDelimiterRecordInputFormat(), conf, TestSupport.write(tmp.newFile(), raw + raw), false));
    }

    /** Gives no records for a chunk that starts with "skip". */
    public static class SkippingDelegator extends RecordDelegator {
        /**
         * Returning null tells the reader this chunk has no records.
         */
        public ArrayList<String> transformRecord(String record) {
            return record.startsWith("skip") ? null : super.transformRecord(record);
        }
    }

    @Test
    public void delegatorGivingNullForAChunkYieldsAnEmptyValueAndReadingGoesOn() throws Exception {
        JobConf conf = new JobConf();
        conf.set("solusi247.record.delegator", SkippingDelegator.class.getName());
        // The skipped chunk is expected to yield an empty value, and the records before and after
        // it stay unchanged.
        assertEquals(Arrays.asList("a\n", "", "b\n"), TestSupport.readOld(new CustomDelimiterRecordInputFormat(), conf,
                TestSupport.write(tmp.newFile(), "a\nskip\nb\n"), false));
    }

    @Test
    public void lineJoiningReaderOverSplitsCutInsideADelimiterLine() throws Exception {
        // Bytes 0-8 hold "a1\na2\n//\n", 9-14 hold "b1\n//\n" and 15-23 hold "c1\nc2\n//\n". The
        // first split covers 0-6 and ends inside the first "//" line.
        File file = TestSupport.write(tmp.newFile(), "a1\na2\n//\nb1\n//\nc1\nc2\n//\n");
        Path path = new Path(file.toURI());
        JobConf conf = new JobConf();
        // The first reader must finish record a past its split end, and the second, starting at
        // byte 7, must not give it again. Values join a record's lines without the "//" line or a
        // trailing newline.
        List<String> values = drain(new CustomDelimiterRecordReader(new FileSplit(path, 0, 7, new String[0]), conf));
        values.addAll(drain(new CustomDelimiterRecordReader(new FileSplit(path, 7, 17, new String[0]), conf)));
        assertEquals(Arrays.asList("a1\na2", "b1", "c1\nc2"), values);
    }

    @Test
    public void r0ReaderStopsAtTheEndOfItsSplit() throws Exception {
        File file = TestSupport.write(tmp.newFile(), "rec1//rec2//rec3//");
        // "rec1//" fills bytes 0-5 and "rec2//" bytes 6-11, so this split holds exactly the second
        // record, which is expected with its delimiter.
        FileSplit middle = new FileSplit(new Path(file.toURI()), 6, 6, new String[0]);
        assertEquals(Arrays.asList("rec2//"), drain(new CustomDelimiterTextRecordReaderR0(middle, new JobConf())));
    }

    @Test
    public void emptyFileGivesNoRecords() throws Exception {
        File empty = tmp.newFile();
        JobConf conf = new JobConf();
        // XMLInputFormat reads its tags from these keys; the same conf is passed to every format
        // below.
        conf.set(XMLInputFormat.START_TAG_KEY, "<rec>");
        conf.set(XMLInputFormat.END_TAG_KEY, "</rec>");
        // A zero-byte file must give an empty list from each format, not one empty record.
        assertEquals(Collections.emptyList(), TestSupport.readOld(new CustomDelimiterRecordInputFormat(), conf, empty, false));
        assertEquals(Collections.emptyList(), TestSupport.readNew(
                new com.meltebex.mapreduce.CustomDelimiterRecordInputFormat(), conf, empty, false));
        assertEquals(Collections.emptyList(), TestSupport.readOld(new JspLogInputFormat(), conf, empty, false));
        assertEquals(Collections.emptyList(), TestSupport.readOld(new XMLInputFormat(), conf, empty, false));
        assertEquals(Collections.emptyList(), TestSupport.readOld(new ZipNameContentInputFormat(), conf, empty, false));
    }
}
