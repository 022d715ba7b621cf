/*
 * Checks that FastqInputFormat turns FASTQ text into one record per four-line read, for a plain
 * file, a gzip-compressed file and an empty file. Each test writes a temporary file, reads it
 * through TestSupport.readNew with a fresh Configuration, and compares the result with fixed
 * expected strings.
 */
package com.meltebex.mapreduce.bio;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.zip.GZIPOutputStream;

import org.apache.hadoop.conf.Configuration;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.meltebex.TestSupport;

public class FastqInputFormatTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    static final String FASTQ = "@r1\nACGT\n+\nIIII\n@r2 x\nGG\n+\n!!\n@r3\nT\n+\n#\n";
    static final java.util.List<String> RECORDS = Arrays.asList("0\t@r1\tACGT\t+\tIIII",
            "16\t@r2 x\tGG\t+\t!!", "30\t@r3\tT\t+\t#");

    @Test
    public void threeRecords() throws Exception {
        File f = TestSupport.write(tmp.newFile("a.fastq"), FASTQ);
        assertEquals(RECORDS, TestSupport.readNew(new FastqInputFormat(), new Configuration(), f, true));
    }

    @Test
    public void gzipped() throws Exception {
        File f = tmp.newFile("a.fastq.gz");
        // The test expects the same offsets as the plain file, so the records must be counted over
        // the decompressed text.
        try (OutputStream out = new GZIPOutputStream(new FileOutputStream(f))) {
            out.write(FASTQ.getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(RECORDS, TestSupport.readNew(new FastqInputFormat(), new Configuration(), f, true));
    }

    @Test
    public void emptyFile() throws Exception {
        // An empty file must give no records.
        File f = TestSupport.write(tmp.newFile("e.fastq"), "");
        assertEquals(Collections.emptyList(), TestSupport.readNew(new FastqInputFormat(), new Configuration(), f, true));
    }
}
