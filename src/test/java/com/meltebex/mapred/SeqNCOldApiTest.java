/*
 * Runs old-API formats that read SequenceFile bundles of entry-name and entry-content pairs, and
 * old-API ASN.1 input parsed with BerRowReader. bundle writes such a file and returns each entry's
 * start offset. job runs a format through TestSupport.runFormatJob with the local block size equal
 * to the second entry's start, so a split boundary falls where that entry begins. It can also
 * compare the checksum files the run writes with MD5 digests of the uncompressed contents. Each
 * output line is a content line or item, then Ò, then the entry name.
 */
package com.meltebex.mapred;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.MD5Hash;
import org.apache.hadoop.io.SequenceFile;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapred.FileSplit;
import org.apache.hadoop.mapred.InputFormat;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.RecordReader;
import org.apache.hadoop.mapred.Reporter;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.meltebex.BerRowReader;
import com.meltebex.TestSupport;
import com.meltebex.mapred.asn1.Asn1InputFormat;
import com.meltebex.mapred.asn1.Asn1SeqNCInputFormat;

/** Old-API SequenceFile bundle formats and ASN.1 input, each run as a FormatJob. */
public class SeqNCOldApiTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Pairs of name and content; f1's last line has no newline and empty.txt is empty. OUT lists
	 * the expected lines, none of which come from the empty entry.
	 */
	static final String[] LINES = { "f1.txt", "l1a\nl1b", "f2.txt", "l2a\n", "empty.txt", "", "f4.txt", "l4a\nl4b\n" };
	static final List<String> OUT = Arrays.asList("l1aÒf1.txt", "l1bÒf1.txt", "l2aÒf2.txt", "l4aÒf4.txt", "l4bÒf4.txt");

	static byte[] gzip(byte[] b) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// Closing the stream in the try block writes the gzip trailer before the bytes are taken.
		try (GZIPOutputStream gz = new GZIPOutputStream(bos)) {
			gz.write(b);
		}
		return bos.toByteArray();
	}

	/** Writes a bundle of (name, content) pairs, ".gz" entries gzipped; gives each entry's start. */
	static long[] bundle(File f, Class<?> valueClass, String... entries) throws IOException {
		long[] starts = new long[entries.length / 2];
		try (SequenceFile.Writer w = SequenceFile.createWriter(new Configuration(),
				SequenceFile.Writer.file(new Path(f.toURI())), SequenceFile.Writer.keyClass(Text.class),
				SequenceFile.Writer.valueClass(valueClass))) {
			for (int i = 0; i < entries.length; i += 2) {
				// ISO_8859_1 maps each char below 256 to one byte, so strings holding raw BER
				// bytes round-trip unchanged.
				byte[] b = entries[i + 1].getBytes(ISO_8859_1);
				// Only ".gz" names are compressed; checksums are still expected over the
				// uncompressed content.
				b = entries[i].endsWith(".gz") ? gzip(b) : b;
				// The writer's length before append is the offset at which this entry's record
				// begins.
				starts[i / 2] = w.getLength();
				// Text.class selects Text values; any other class gives BytesWritable.
				w.append(new Text(entries[i]), valueClass == Text.class ? new Text(b) : new BytesWritable(b));
			}
		}
		return starts;
	}

	/** Runs the format over the bundle with a split boundary on entry 2's start; checks lines and checksums. */
	void job(Class<?> format, Class<?> valueClass, List<String> expected, boolean cs, String... entries)
			throws Exception {
		// A new folder per call lets one test run job more than once.
		File d = tmp.newFolder(), in = new File(d, "bundle.seq"), out = new File(d, "out"), csDir = new File(d, "cs");
		long[] starts = bundle(in, valueClass, entries);
		// The block size equal to entry 2's start makes the local file system split exactly there.
		// The disabled cache makes a new local FileSystem pick up that size. The XML tag and ASN.1
		// reader class are set on every run.
		assertEquals(expected, TestSupport.runFormatJob(out, "-D", "fs.local.block.size=" + starts[1], "-D",
				"fs.file.impl.disable.cache=true", "-D", "mapreduce.job.maps=1", "-D", "solusi247.file.checksum=yes",
				"-D", "solusi247.file.checksumpath=" + csDir, "-D", "solusi247.xml.tag=r", "-D",
				"solusi247.asn1.readerClass=" + BerRowReader.class.getName(), format.getName(), in.getPath(),
				out.getPath()));
		if (!cs)
			return;
		List<String> sums = new ArrayList<String>(), want = new ArrayList<String>();
		// Sorting the .cs files by name fixes the order in which their lines are joined.
		File[] files = csDir.listFiles((dir, name) -> name.endsWith(".cs"));
		Arrays.sort(files);
		for (File f : files)
			sums.addAll(Files.readAllLines(f.toPath()));
		for (int i = 0; i < entries.length; i += 2)
			want.add(entries[i] + "\t" + MD5Hash.digest(entries[i + 1].getBytes(ISO_8859_1)));
		assertEquals(want, sums);
	}

	static List<String> plus(List<String> a, String... b) {
		List<String> l = new ArrayList<String>(a);
		l.addAll(Arrays.asList(b));
		return l;
	}

	static String[] plus(String[] a, String... b) {
		List<String> l = new ArrayList<String>(Arrays.asList(a));
		l.addAll(Arrays.asList(b));
		return l.toArray(new String[0]);
	}

	@Test
	public void seqNC() throws Exception {
		job(SeqNCInputFormat.class, Text.class, OUT, true, LINES);
		// With BytesWritable values a gzipped entry works too: g5.gz is unzipped and its line is
		// tagged with the name g5.gz.
		job(SeqNCInputFormat.class, BytesWritable.class, plus(OUT, "g5aÒg5.gz"), true, plus(LINES, "g5.gz", "g5a\n"));
	}

	@Test
	public void oldSeqNC() throws Exception {
		job(OldSeqNCInputFormat.class, BytesWritable.class, plus(OUT, "g5aÒg5.gz"), true, plus(LINES, "g5.gz", "g5a\n"));
	}

	@Test
	public void seqNCXml() throws Exception {
		// Each <r> element becomes a line; the empty x3 entry gives none, and checksums are not
		// checked.
		job(SeqNC_XMLInputFormat.class, BytesWritable.class, Arrays.asList("<r>a</r>Òx1", "<r>b</r>Òx2", "<r>c</r>Òx4"),
				false, "x1", "<r>a</r>", "x2", "<r>b</r>", "x3", "", "x4", "<r>c</r>");
	}

	@Test
	public void seqNCXmlFindsATagWithANonAsciiName() throws Exception {
		File in = tmp.newFile("x.seq");
		// tag holds the UTF-8 bytes of "ré" as ISO_8859_1 chars, so bundle writes them unchanged,
		// while the configured tag is the plain string. The format must therefore match the UTF-8
		// form of the tag.
		String tag = new String("r\u00e9".getBytes(UTF_8), ISO_8859_1);
		bundle(in, BytesWritable.class, "x1", "<" + tag + ">a</" + tag + ">");
		JobConf conf = new JobConf();
		conf.set("solusi247.xml.tag", "r\u00e9");
		assertEquals(Arrays.asList("<r\u00e9>a</r\u00e9>\u00d2x1"), TestSupport.readOld(new SeqNC_XMLInputFormat(), conf, in, false));
	}

	@Test
	public void asn1SeqNC() throws Exception {
		// BER items are turned into strings through ISO_8859_1 so they can pass through bundle's
		// String entries.
		String r1 = new String(BerRowReader.item("r1"), ISO_8859_1), r2 = new String(BerRowReader.item("r2"), ISO_8859_1);
		// a1 holds two items and gives two lines; the empty entry gives no line but still gets a
		// checksum line.
		job(Asn1SeqNCInputFormat.class, BytesWritable.class, Arrays.asList("r1Òa1", "r2Òa1", "r1Òa2", "r2Òa4.gz"),
				true, "a1", r1 + r2, "a2", r1, "a4.gz", r2, "empty", "");
	}

	@Test
	public void asn1() throws Exception {
		// The input directory holds a plain file, a gzipped file with the items in reverse order,
		// and an empty file.
		File dir = tmp.newFolder("in"), out = new File(tmp.getRoot(), "out");
		byte[] r1 = BerRowReader.item("r1"), r2 = BerRowReader.item("r2");
		Files.write(new File(dir, "rows").toPath(), plus(r1, r2));
		Files.write(new File(dir, "rows.gz").toPath(), gzip(plus(r2, r1)));
		Files.write(new File(dir, "empty").toPath(), new byte[0]);
		// A block size of 3 bytes cuts the plain file into many splits that begin and end inside
		// items; each item must still come out once.
		List<String> lines = TestSupport.runFormatJob(out, "-D", "fs.local.block.size=3", "-D",
				"fs.file.impl.disable.cache=true", "-D", "solusi247.asn1.readerClass=" + BerRowReader.class.getName(),
				Asn1InputFormat.class.getName(), dir.getPath(), out.getPath());
		// Files and splits may finish in any order, so lines are sorted before comparing.
		Collections.sort(lines);
		assertEquals(Arrays.asList("r1Òrows", "r1Òrows.gz", "r2Òrows", "r2Òrows.gz"), lines);
	}

	static byte[] plus(byte[] a, byte[] b) {
		byte[] c = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, c, a.length, b.length);
		return c;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Test
	public void splitWithoutEntryStart() throws Exception {
		File none = tmp.newFile("none.seq"), in = tmp.newFile("in.seq");
		// A bundle with no entries at all.
		bundle(none, BytesWritable.class);
		// One BER item whose payload holds an <r> element, so the same content feeds the XML and
		// the ASN.1 formats.
		String x = new String(BerRowReader.item("<r>x</r>"), ISO_8859_1);
		long[] starts = bundle(in, BytesWritable.class, "a1", x, "a2", x);
		JobConf conf = new JobConf();
		conf.set("solusi247.xml.tag", "r");
		conf.set("solusi247.asn1.readerClass", BerRowReader.class.getName());
		for (InputFormat f : new InputFormat[] { new SeqNCInputFormat(), new OldSeqNCInputFormat(),
				new SeqNC_XMLInputFormat(), new Asn1SeqNCInputFormat() }) {
			assertEquals(Collections.emptyList(), TestSupport.readOld(f, conf, none, false));
			// no entry starts in this split; entry a2 starts where it ends
			RecordReader r = f.getRecordReader(new FileSplit(new Path(in.toURI()), starts[1] - 1, 1, (String[]) null),
					conf, Reporter.NULL);
			// The format's simple name labels the failure.
			assertFalse(f.getClass().getSimpleName(), r.next(r.createKey(), r.createValue()));
		}
	}

	@SuppressWarnings("rawtypes")
	@Test
	public void aFileThatIsNoSequenceFileFailsWithItsIOException() throws Exception {
		// A plain text file that only has a .seq name.
		File text = TestSupport.write(tmp.newFile("text.seq"), "no sequence file\n");
		JobConf conf = new JobConf();
		conf.set("solusi247.xml.tag", "r");
		conf.set("solusi247.asn1.readerClass", BerRowReader.class.getName());
		FileSplit split = new FileSplit(new Path(text.toURI()), 0, text.length(), (String[]) null);
		for (InputFormat f : new InputFormat[] { new SeqNC_XMLInputFormat(), new SeqNCInputFormat(), new Asn1SeqNCInputFormat() }) {
			// Opening the reader must throw an IOException for each format listed.
			assertThrows(IOException.class, () -> f.getRecordReader(split, conf, Reporter.NULL));
		}
	}
}
