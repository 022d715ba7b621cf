/*
 * Checks new-API SequenceFile bundle formats and ASN.1 input. bundle writes name and content
 * pairs, gzipping ".gz" entries, and returns each entry's start offset. read reads a bundle twice
 * through TestSupport.readNew: first with the maximum split size equal to the second entry's
 * start, then with no such limit and with checksums on. Both reads must give the same records, and
 * one .cs file must hold name and MD5 hex per entry. checkLines derives expected lines from the
 * entries; ber builds BER content with BerRowReader.item.
 */
package com.meltebex.mapreduce;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.SequenceFile;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.InputFormat;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.meltebex.BerRowReader;
import com.meltebex.TestSupport;
import com.meltebex.mapreduce.asn1.Asn1InputFormat;
import com.meltebex.mapreduce.asn1.Asn1SeqNCInputFormat;

public class SeqNCNewApiTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    // The second entry of each bundle starts on a split boundary; an empty entry comes before others.
    static final String[] TEXT = { "f1.txt", "l1a\nl1b", "f2.txt", "l2a\nl2b\n", "e.txt", "", "f4.txt", "l4a\n",
            "f5.txt", "l5a\n" };
    /**
     * Mixes gzipped and plain entries, empty entries of both kinds, and p3 without a final
     * newline.
     */
    static final String[] BYTES = { "g1.gz", "g1a\ng1b\n", "p2.txt", "p2a\np2b\n", "e.gz", "", "p3.txt", "p3a",
            "e.txt", "", "g4.gz", "g4a\n", "p5.txt", "p5a\n" };

    /** Writes a bundle (name, content, ...), ".gz" entries gzipped; gives each entry's start offset. */
    static long[] bundle(File f, boolean bytes, String... entries) throws Exception {
        long[] starts = new long[entries.length / 2];
        try (SequenceFile.Writer w = SequenceFile.createWriter(new Configuration(),
                SequenceFile.Writer.file(new Path(f.toURI())), SequenceFile.Writer.keyClass(Text.class),
                SequenceFile.Writer.valueClass(bytes ? BytesWritable.class : Text.class))) {
            for (int i = 0; i < entries.length; i += 2) {
                // ISO_8859_1 turns each char below 256 into one byte, so BER strings round-trip.
                byte[] b = entries[i + 1].getBytes(ISO_8859_1);
                if (entries[i].endsWith(".gz")) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    try (GZIPOutputStream gz = new GZIPOutputStream(out)) {
                        gz.write(b);
                    }
                    b = out.toByteArray();
                }
                // The writer's length before append is the offset where this entry's record
                // starts.
                starts[i / 2] = w.getLength();
                w.append(new Text(entries[i]), bytes ? new BytesWritable(b) : new Text(b));
            }
        }
        return starts;
    }

    /** Reads the bundle split at its second entry's start, then whole with checksums on (checked). */
    private List<String> read(InputFormat<?, ?> format, boolean bytes, String... entries) throws Exception {
        File f = tmp.newFile("b.seq");
        Configuration conf = new Configuration();
        conf.set("solusi247.asn1.readerClass", BerRowReader.class.getName());
        // The maximum split size equal to entry 2's start makes the second split begin exactly
        // there.
        conf.setLong("mapreduce.input.fileinputformat.split.maxsize", bundle(f, bytes, entries)[1]);
        List<String> records = TestSupport.readNew(format, conf, f, false);
        File cs = tmp.newFolder();
        // Drops the limit for the second read, which must return the same records.
        conf.unset("mapreduce.input.fileinputformat.split.maxsize");
        conf.set("solusi247.file.checksum", "true");
        conf.set("solusi247.file.checksumpath", cs.getPath());
        assertEquals(records, TestSupport.readNew(format, conf, f, false));
        List<String> want = new ArrayList<>();
        for (int i = 0; i < entries.length; i += 2) {
            byte[] md5 = MessageDigest.getInstance("MD5").digest(entries[i + 1].getBytes(ISO_8859_1));
            // %032x pads to 32 hex digits, since BigInteger drops leading zeros; a digest starting
            // with byte 0x0a prints "0a…", not "a…".
            want.add(entries[i] + "\t" + String.format("%032x", new BigInteger(1, md5)));
        }
        File[] files = cs.listFiles((d, n) -> n.endsWith(".cs"));
        // Exactly one checksum file is expected.
        assertEquals(1, files.length);
        assertEquals(want, Files.readAllLines(files[0].toPath()));
        // Deleting the bundle lets the next call create "b.seq" again; TemporaryFolder.newFile
        // fails on an existing name.
        f.delete();
        return records;
    }

    private void checkLines(InputFormat<?, ?> format) throws Exception {
        for (String[] entries : Arrays.asList(TEXT, BYTES)) {
            List<String> want = new ArrayList<>();
            for (int i = 0; i < entries.length; i += 2) {
                // split drops trailing empty strings, but "" splits into one empty string, which
                // the emptiness check skips.
                for (String line : entries[i + 1].split("\n")) {
                    if (!line.isEmpty()) {
                        want.add(line + "\u00d2" + entries[i]);
                    }
                }
            }
            // The reference comparison picks BytesWritable values for BYTES and Text values for
            // TEXT.
            assertEquals(want, read(format, entries == BYTES, entries));
        }
    }

    @Test
    public void seqNC() throws Exception {
        checkLines(new SeqNCInputFormat());
    }

    @Test
    public void oldSeqNC() throws Exception {
        checkLines(new OldSeqNCInputFormat());
    }

    static String ber(String... rows) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (String row : rows) {
            out.writeBytes(BerRowReader.item(row));
        }
        // ISO_8859_1 keeps each byte as one char, so bundle turns the string back into the same
        // bytes.
        return out.toString(ISO_8859_1);
    }

    @Test
    public void asn1SeqNC() throws Exception {
        // The empty e.ber entry gives no line; gzipped entries give their items under their own
        // names.
        assertEquals(Arrays.asList("r1\u00d2a1.ber", "r2\u00d2a1.ber", "r3\u00d2a2.gz", "r4\u00d2a4.ber",
                "r5\u00d2a5.gz", "r6\u00d2a5.gz"),
                read(new Asn1SeqNCInputFormat(), true, "a1.ber", ber("r1", "r2"), "a2.gz", ber("r3"), "e.ber", "",
                        "a4.ber", ber("r4"), "a5.gz", ber("r5", "r6")));
    }

    @Test
    public void asn1() throws Exception {
        Configuration conf = new Configuration();
        conf.set("solusi247.asn1.readerClass", BerRowReader.class.getName());
        // A 5-byte maximum split size makes splits that begin and end inside items; each item must
        // still come out once, in order.
        conf.setLong("mapreduce.input.fileinputformat.split.maxsize", 5);
        File f = TestSupport.write(tmp.newFile("a.ber"), ber("r1", "r2", "r3", "r4", "r5", "r6"));
        assertEquals(Arrays.asList("r1\u00d2a.ber", "r2\u00d2a.ber", "r3\u00d2a.ber", "r4\u00d2a.ber",
                "r5\u00d2a.ber", "r6\u00d2a.ber"), TestSupport.readNew(new Asn1InputFormat(), conf, f, false));
        assertEquals(Collections.emptyList(),
                TestSupport.readNew(new Asn1InputFormat(), conf, tmp.newFile("empty.ber"), false));
    }

    /** A reader class without the (InputStream, boolean) constructor fails the read instead of leaving no reader. */
    @Test
    public void asn1ReaderClassWithoutConstructor() throws Exception {
        Configuration conf = new Configuration();
        // String names a class that has no (InputStream, boolean) constructor.
        conf.set("solusi247.asn1.readerClass", String.class.getName());
        File f = TestSupport.write(tmp.newFile("a.ber"), ber("r1")), seq = tmp.newFile("b.seq");
        bundle(seq, true, "a1.ber", ber("r1"));
        // Both ASN.1 formats must throw an IOException for such a reader class.
        assertThrows(IOException.class, () -> TestSupport.readNew(new Asn1InputFormat(), conf, f, false));
        assertThrows(IOException.class, () -> TestSupport.readNew(new Asn1SeqNCInputFormat(), conf, seq, false));
    }
}
