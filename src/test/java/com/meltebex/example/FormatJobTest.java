/*
 * Runs FormatJob on the same two-line text file, first with the old-API and then with the new-API
 * TextInputFormat. Each run must write the lines unchanged, because the byte-offset keys are
 * dropped by the mapper.
 */
package com.meltebex.example;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.meltebex.TestSupport;

public class FormatJobTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void copiesEveryRecordValueThroughOldAndNewApiJobs() throws Exception {
        File in = TestSupport.write(tmp.newFile("in.txt"), "a|b|c\nd|e|f\n");
        File oldOut = new File(tmp.getRoot(), "old");
        // An old-API class name routes FormatJob through JobConf and JobClient.
        assertEquals(Arrays.asList("a|b|c", "d|e|f"), TestSupport.runFormatJob(oldOut,
                "org.apache.hadoop.mapred.TextInputFormat", in.getPath(), oldOut.getPath()));
        File newOut = new File(tmp.getRoot(), "new");
        // A new-API class name routes the same input through Job, with a separate output
        // directory.
        assertEquals(Arrays.asList("a|b|c", "d|e|f"), TestSupport.runFormatJob(newOut,
                "org.apache.hadoop.mapreduce.lib.input.TextInputFormat", in.getPath(), newOut.getPath()));
    }
}
