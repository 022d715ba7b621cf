package com.meltebex.mapreduce;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.meltebex.TestSupport;
import com.meltebex.mapreduce.xml.XMLOutputFormat;

public class DelimitedFormatTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void cutAtDelimitersKeepsEveryRecordWholeOnce() throws Exception {
        for (String delim : new String[] { "\n", "##", "\r\n" }) {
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

    @Test
    public void xmlOutputFormatWritesTabSeparatedFieldsAsElements() throws Exception {
        File in = TestSupport.write(tmp.newFile(), "k1\tv1;k2\ta<b;"), out = new File(tmp.getRoot(), "out");
        TestSupport.runFormatJob(out, "-D", "solusi247.record.delimiter=;", "-D", "xmlStart.tag=rows", "-D",
                "xmlTag.start=row", "-D", "xml.outputFields=key,val", CustomDelimiterRecordInputFormat.class.getName(),
                in.getPath(), out.getPath(), XMLOutputFormat.class.getName());
        assertEquals(Arrays.asList("<?xml version=\"1.0\" encoding=\"UTF-8\"?>", "<rows>", "  <row>", "    <key>k1</key>",
                "    <val>v1;</val>", "  </row>", "  <row>", "    <key>k2</key>", "    <val>a&lt;b;</val>", "  </row>",
                "</rows>"), Files.readAllLines(new File(out, "hgrid247-00000").toPath()));
    }
}
