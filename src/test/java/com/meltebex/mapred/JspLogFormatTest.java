/*
 * Checks JspLogInputFormat on ten log records, some of them followed by an indented continuation
 * line. Each record must come back whole and once for every split size from 20 to 40 bytes,
 * getSplits must leave no file descriptors open, and a configured record delegator must be applied
 * to each record.
 */
package com.meltebex.mapred;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.hadoop.fs.Path;
import org.apache.hadoop.mapred.FileInputFormat;
import org.apache.hadoop.mapred.JobConf;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.meltebex.TestSupport;
import com.meltebex.mapred.test.MMSCProcess;

public class JspLogFormatTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Each string is one expected record. Records whose first line ends in text such as "error at:
     * ", "<div>", "a>>" or "b:: " carry their indented continuation line with them.
     */
    private static final List<String> RECORDS = Arrays.asList("L01 page loaded\n", "L02 error at: \n  cont-a\n",
            "L03 <div>\n  cont-b\n", "L04 done\n", "L05 <p>\n  cont-c\n", "L06 end\n",
            "L07 a>>\n  cont-d\n", "L08 b:: \n  cont-e\n", "L09 c: : \n  cont-f\n", "L10 end\n");

    @Test
    public void everySplitSizeKeepsEachRecordAndItsContinuationsWholeOnce() throws Exception {
        File file = TestSupport.write(tmp.newFile(), String.join("", RECORDS));
        // Stepping the size one byte at a time moves the split boundaries through every position
        // in the records, including inside continuation lines.
        for (int size = 20; size <= 40; size++) {
            JobConf conf = new JobConf();
            conf.set("solusi247.split.size", "" + size);
            JspLogInputFormat format = new JspLogInputFormat();
            assertEquals("split size " + size, RECORDS, TestSupport.readOld(format, conf, file, false));
            // Confirms that each size really cut the file into more than two splits.
            assertTrue(format.getSplits(conf, 1).length > 2);
        }
    }

    @Test
    public void getSplitsClosesTheFilesItScans() throws Exception {
        JobConf conf = new JobConf();
        conf.set("solusi247.split.size", "30");
        FileInputFormat.setInputPaths(conf, new Path(TestSupport.write(tmp.newFile(), String.join("", RECORDS)).toURI()));
        JspLogInputFormat format = new JspLogInputFormat();
        // Descriptors are counted only after one call, so anything that first call opens and keeps
        // is not counted against the next five calls.
        format.getSplits(conf, 1);
        // /proc/self/fd lists this process's open descriptors, so the test needs a Linux-style
        // /proc.
        File fds = new File("/proc/self/fd");
        int open = fds.list().length;
        for (int i = 0; i < 5; i++) {
            format.getSplits(conf, 1);
        }
        // Five more calls must not raise the count of open descriptors.
        assertTrue(fds.list().length <= open);
    }

    @Test
    public void delegatorTransformsEachRecord() throws Exception {
        JobConf conf = new JobConf();
        conf.set("solusi247.record.delegator", MMSCProcess.class.getName());
        List<String> expected = new ArrayList<String>();
        for (String record : RECORDS) {
            // The expected output is built by calling the delegator directly; every item of each
            // returned list becomes its own record, in order.
            expected.addAll(new MMSCProcess().transformRecord(record));
        }
        assertEquals(expected, TestSupport.readOld(new JspLogInputFormat(), conf,
                TestSupport.write(tmp.newFile(), String.join("", RECORDS)), false));
    }
}
