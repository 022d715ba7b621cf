/*
 * Checks XMLInputFormat on a document cut into 50-byte blocks and on tags with non-ASCII names. A
 * third test has MyXMLOutputFormat write tab-separated records, read by
 * CustomDelimiterRecordInputFormat in a job, as XML elements.
 */
package com.meltebex.mapred;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.hadoop.mapred.JobConf;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.meltebex.TestSupport;
import com.meltebex.mapred.xml.MyXMLOutputFormat;

public class XmlFormatsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void xmlInputCutAfterEndTagsKeepsEveryRecordOnceAndDropsAnUnfinishedLastOne() throws Exception {
        List<String> expected = new ArrayList<String>();
        for (int i = 1; i <= 8; i++) {
            expected.add("<rec>r" + i + "</rec>");
        }
        // r9 has a start tag but no end tag before </root>, so it yields nothing.
        File file = TestSupport.write(tmp.newFile(), "<root>" + String.join("", expected) + "<rec>r9</root>");
        JobConf conf = new JobConf();
        conf.set(XMLInputFormat.START_TAG_KEY, "<rec>");
        conf.set(XMLInputFormat.END_TAG_KEY, "</rec>");
        // Each "<rec>rN</rec>" is 13 bytes, so the file is 6 + 8 × 13 + 14 = 124 bytes and 50-byte
        // blocks give three splits. Disabling the cache makes the local FileSystem see this block
        // size.
        conf.set("fs.local.block.size", "50");
        conf.set("fs.file.impl.disable.cache", "true");
        XMLInputFormat format = new XMLInputFormat();
        assertEquals(expected, TestSupport.readOld(format, conf, file, false));
        assertTrue(format.getSplits(conf, 1).length > 2);
    }

    @Test
    public void xmlInputFindsTagsWithNonAsciiNames() throws Exception {
        JobConf conf = new JobConf();
        conf.set(XMLInputFormat.START_TAG_KEY, "<r\u00e9>");
        conf.set(XMLInputFormat.END_TAG_KEY, "</r\u00e9>");
        assertEquals(Arrays.asList("<r\u00e9>1</r\u00e9>", "<r\u00e9>2</r\u00e9>"), TestSupport.readOld(new XMLInputFormat(), conf,
                TestSupport.write(tmp.newFile(), "<a><r\u00e9>1</r\u00e9><r\u00e9>2</r\u00e9></a>"), false));
    }

    @Test
    public void myXmlOutputFormatWritesTabSeparatedFieldsAsElements() throws Exception {
        // Records are cut at ";" and keep it, which is why the values end in ";". The "&<b>" text
        // must come out escaped.
        File in = TestSupport.write(tmp.newFile(), "k1\tv1;k2\ta&<b>;"), out = new File(tmp.getRoot(), "out");
        TestSupport.runFormatJob(out, "-D", "solusi247.record.delimiter=;", "-D", "xmlStart.tag=rows", "-D",
                "xmlTag.start=row", "-D", "xml.outputFields=key,val", CustomDelimiterRecordInputFormat.class.getName(),
                in.getPath(), out.getPath(), MyXMLOutputFormat.class.getName());
        // The single output file is named hgrid247-00000.
        assertEquals(Arrays.asList("<?xml version=\"1.0\" encoding=\"UTF-8\"?>", "<rows>", "  <row>", "    <key>k1</key>",
                "    <val>v1;</val>", "  </row>", "  <row>", "    <key>k2</key>", "    <val>a&amp;&lt;b&gt;;</val>", "  </row>",
                "</rows>"), Files.readAllLines(new File(out, "hgrid247-00000").toPath()));
    }
}
