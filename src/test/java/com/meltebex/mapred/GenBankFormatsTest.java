/*
 * Checks two GenBank input formats, the one in the bio package and the one in the genbank package,
 * on a five-record file with the split-size setting at 100 bytes. write builds that file and fills
 * all and comments with the output expected for each record. read runs an old-API format through
 * TestSupport.readOld and requires at least three splits for a non-empty file. The bio format is
 * also run end to end through TestSupport.runFormatJob. A third test covers a repeated tag and a
 * missing input file for both formats.
 */
package com.meltebex.mapred;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.hadoop.fs.Path;
import org.apache.hadoop.mapred.FileSplit;
import org.apache.hadoop.mapred.InputFormat;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.Reporter;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.meltebex.TestSupport;

/** Both GenBank formats over a file cut into several splits: each record once, whole, with its tags. */
public class GenBankFormatsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * TAGS is the semicolon-separated list given as the selected-tag setting; URL is record 2's
     * COMMENT as it must come out, its two lines joined by a newline and the continuation's
     * indentation gone.
     */
    static final String TAGS = "LOCUS;COMMENT;ORIGIN", URL = "see http://x\nand more.";

    /**
     * Set by write, so each test that reads it calls write first.
     */
    File file;
    /**
     * all holds one expected line per record: the LOCUS value, a tab, the COMMENT text or "COMMENT
     * not found", a tab, then the sequence with its position number and spaces removed; comments
     * holds only the COMMENT column.
     */
    List<String> all = new ArrayList<String>(), comments = new ArrayList<String>();

    // Five records; only record 2 has a COMMENT, holding a URL with "//" in it; from record 3 a
    // blank line precedes "//"; record 4's ORIGIN has no trailing space.
    File write() throws Exception {
        StringBuilder sb = new StringBuilder();
        for (int n = 1; n <= 5; n++) {
            // The COMMENT block is two lines, the second indented as a continuation of the first.
            String c = n == 2 ? "COMMENT     see http://x\n            and more.\n" : "";
            // The sequence line ends in the record number, so for n = 3 the line "        1
            // acgtacgtac gtacgtacg3" must come out as "acgtacgtacgtacgtacg3".
            sb.append("LOCUS       R" + n + " 20 bp DNA\nDEFINITION  Sample " + n + ".\n" + c
                    + "ORIGIN" + (n == 4 ? "" : "      ") + "\n        1 acgtacgtac gtacgtacg" + n + (n > 2 ? "\n\n//\n" : "\n//\n"));
            // Record 2's expected line holds a newline inside URL, so it spans two output lines.
            all.add("R" + n + " 20 bp DNA\t" + (n == 2 ? URL : "COMMENT not found") + "\tacgtacgtacgtacgtacg" + n);
            comments.add(n == 2 ? URL : "COMMENT not found");
        }
        // Returns the file and also keeps it in the field used by the tests.
        return file = TestSupport.write(tmp.newFile("g.gb"), sb.toString());
    }

    List<String> read(InputFormat format, String splitKey, String tags, File f) throws Exception {
        JobConf conf = new JobConf();
        // Each format reads its split size from its own key, so the caller passes the key.
        conf.set(splitKey, "100");
        conf.set("solusi247.genbank.selected.tag", tags);
        List<String> records = TestSupport.readOld(format, conf, f, false);
        // An empty file may give no splits at all, so the split count is only checked when the
        // file has bytes.
        assertTrue(f.length() == 0 || format.getSplits(conf, 1).length >= 3);
        return records;
    }

    @Test
    public void bioRecordsWholeOverSplits() throws Exception {
        write();
        // The bio format's split-size key; the genbank format uses a different one.
        String key = "solusi247.genbank.split.size";
        File out = new File(tmp.getRoot(), "out");
        // Arguments are -D settings, the input format class, the input and the output directory.
        List<String> lines = TestSupport.runFormatJob(out, "-D", key + "=100", "-D",
                "solusi247.genbank.selected.tag=" + TAGS, com.meltebex.mapred.bio.GenBankInputFormat.class.getName(),
                file.getPath(), out.getPath());
        // Joining and re-splitting on newlines turns record 2's entry into its two separate output
        // lines.
        List<String> expected = Arrays.asList(String.join("\n", all).split("\n"));
        // The job runs the largest split first, so compare the lines in sorted order.
        Collections.sort(lines);
        Collections.sort(expected);
        assertEquals(expected, lines);
        // With only COMMENT selected, each record gives just its COMMENT text, in file order.
        assertEquals(comments, read(new com.meltebex.mapred.bio.GenBankInputFormat(), key, "COMMENT", file));
        // An empty file yields no records.
        assertEquals(0, read(new com.meltebex.mapred.bio.GenBankInputFormat(), key, TAGS, tmp.newFile()).size());
    }

    @Test
    public void genbankRecordsWholeOverSplits() throws Exception {
        write();
        String key = "solusi247.split.size";
        // readOld returns records in file order, so the result is compared without sorting.
        assertEquals(all, read(new com.meltebex.mapred.genbank.GenBankInputFormat(), key, TAGS, file));
        assertEquals(comments, read(new com.meltebex.mapred.genbank.GenBankInputFormat(), key, "COMMENT", file));
        assertEquals(0, read(new com.meltebex.mapred.genbank.GenBankInputFormat(), key, TAGS, tmp.newFile()).size());
    }

    /** Both formats: a tag that comes twice in a record keeps the lines of both; a reader on a missing file fails. */
    @Test
    public void repeatedTagKeptAndMissingFileFails() throws Exception {
        // REFERENCE comes twice. The expected "R1\t1\n2" keeps both REFERENCE values joined by a
        // newline, without the indented AUTHORS line.
        File f = TestSupport.write(tmp.newFile("r.gb"), "LOCUS       R1\nREFERENCE   1\n  AUTHORS   A.\nREFERENCE   2\n//\n");
        // A nine-byte split on a path that was never created.
        FileSplit gone = new FileSplit(new Path(new File(tmp.getRoot(), "gone.gb").toURI()), 0, 9, (String[]) null);
        JobConf conf = new JobConf();
        conf.set("solusi247.genbank.selected.tag", "LOCUS;REFERENCE");
        for (InputFormat format : new InputFormat[] { new com.meltebex.mapred.bio.GenBankInputFormat(),
                new com.meltebex.mapred.genbank.GenBankInputFormat() }) {
            assertEquals(Arrays.asList("R1\t1\n2"), TestSupport.readOld(format, conf, f, false));
            try {
                // Opening a reader must throw FileNotFoundException; reaching fail() means it did
                // not.
                format.getRecordReader(gone, conf, Reporter.NULL);
                fail();
            } catch (FileNotFoundException expected) {
            }
        }
    }
}
