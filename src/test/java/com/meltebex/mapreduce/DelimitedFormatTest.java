/*
 * Checks the new-API CustomDelimiterRecordInputFormat with several delimiters over 25-byte blocks.
 * It also reads a gzip file larger than a block, uses a delegator that returns null for some
 * records, and has the new-API XMLOutputFormat write delimited records as elements. Records come
 * back with their delimiter still on the end.
 */
package com.meltebex.mapreduce;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.Deflater;
import java.util.zip.GZIPOutputStream;

import org.apache.hadoop.conf.Configuration;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.meltebex.TestSupport;
import com.meltebex.mapred.RecordDelegator;
import com.meltebex.mapreduce.xml.XMLOutputFormat;

public class DelimitedFormatTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void cutAtDelimitersKeepsEveryRecordWholeOnce() throws Exception {
        // Delimiters of one and two characters and one non-ASCII character. Ten records of about
        // ten bytes with 25-byte blocks put boundaries inside records and inside the delimiters.
        for (String delim : new String[] { "\n", "##", "\r\n", "\u00a6" }) {
            List<String> expected = new ArrayList<String>();
            for (int i = 0; i < 10; i++) {
                expected.add("rec" + i + "-abc" + delim);
            }
            Configuration conf = new Configuration();
            conf.set("solusi247.record.delimiter", delim);
            conf.set("fs.local.block.size", "25");
            conf.set("fs.file.impl.disable.cache", "true");
            assertEquals(delim, expected, TestSupport.readNew(new CustomDelimiterRecordInputFormat(), conf,
                    TestSupport.write(tmp.newFile(), String.join("", expected)), false));
        }
    }

    /** Gives no list for a record that starts with "x". */
    public static class NoListForX extends RecordDelegator {
        @Override
        public ArrayList<String> transformRecord(String record) {
            // Any other record is handled by RecordDelegator's own transformRecord.
            return record.startsWith("x") ? null : super.transformRecord(record);
        }
    }

    /** A gzip file larger than a block is read once; a record the delegator gives no list for is empty, later ones follow. */
    @Test
    public void gzipFileAndDelegatorWithNoList() throws Exception {
        List<String> records = new ArrayList<String>();
        for (int i = 0; i < 10; i++) {
            // Only record 3 starts with "x".
            records.add((i == 3 ? "x" : "rec") + i + "-abc\n");
        }
        File gz = tmp.newFile("r.gz");
        // Stored, not deflated, so the file holds the delimiters that its split scan looks for.
        try (OutputStream out = new GZIPOutputStream(new FileOutputStream(gz)) {
            {
                // The instance initializer runs after GZIPOutputStream's constructor has created
                // def, so the level holds for all data written afterwards.
                def.setLevel(Deflater.NO_COMPRESSION);
            }
        }) {
            out.write(String.join("", records).getBytes(StandardCharsets.UTF_8));
        }
        // A null list leaves an empty string in that record's place, and the records after it
        // still follow.
        records.replaceAll(r -> r.startsWith("x") ? "" : r);
        Configuration conf = new Configuration();
        conf.set("solusi247.record.delegator", NoListForX.class.getName());
        conf.set("fs.local.block.size", "25");
        conf.set("fs.file.impl.disable.cache", "true");
        assertEquals(records, TestSupport.readNew(new CustomDelimiterRecordInputFormat(), conf, gz, false));
    }

    @Test
    public void xmlOutputFormatWritesTabSeparatedFieldsAsElements() throws Exception {
        // The "<" in the second value must come out escaped as &lt;.
        File in = TestSupport.write(tmp.newFile(), "k1\tv1;k2\ta<b;"), out = new File(tmp.getRoot(), "out");
        TestSupport.runFormatJob(out, "-D", "solusi247.record.delimiter=;", "-D", "xmlStart.tag=rows", "-D",
                "xmlTag.start=row", "-D", "xml.outputFields=key,val", CustomDelimiterRecordInputFormat.class.getName(),
                in.getPath(), out.getPath(), XMLOutputFormat.class.getName());
        assertEquals(Arrays.asList("<?xml version=\"1.0\" encoding=\"UTF-8\"?>", "<rows>", "  <row>", "    <key>k1</key>",
                "    <val>v1;</val>", "  </row>", "  <row>", "    <key>k2</key>", "    <val>a&lt;b;</val>", "  </row>",
                "</rows>"), Files.readAllLines(new File(out, "hgrid247-00000").toPath()));
    }
}
