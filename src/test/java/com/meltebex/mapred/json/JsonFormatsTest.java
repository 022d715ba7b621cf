/*
 * Checks JSONInputFormat, which picks objects holding a configured member out of a text file. Also
 * checks JSONOutputFormat and JSonOF, which write values as JSON objects under configured field
 * names. out opens a format's writer for one task, writes the values, closes it and returns the
 * file text with all white space removed, so the expected strings contain no spaces.
 */
package com.meltebex.mapred.json;

import static com.meltebex.TestSupport.readOld;
import static com.meltebex.TestSupport.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.stream.Stream;

import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapred.FileOutputFormat;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.OutputFormat;
import org.apache.hadoop.mapred.RecordWriter;
import org.apache.hadoop.mapred.Reporter;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JsonFormatsTest {

	/** Objects on lines; only the first one and the one inside the second have "id". */
	public static final String OBJECTS = "{\"id\":1,\"s\":\"}{ \\\"q\\\"\"}\n"
			+ "{\"x\":{\"id\":2,\"n\":\"b\"},\"a\":[1,\"]\"]}\n{\"t\":\"no\\\\\"}\n";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void inputFormatReadsObjectsHoldingTheMember() throws Exception {
		File file = write(tmp.newFile("f.json"), OBJECTS);
		JobConf job = new JobConf();
		job.set("solusi247.json.member", "id");
		assertEquals(Arrays.asList("0\t{\"id\":1,\"s\":\"}{ \\\"q\\\"\"}\u00D2f.json",
				"29\t{\"id\":2,\"n\":\"b\"}\u00D2f.json"), readOld(new JSONInputFormat(), job, file, true));
		// With fields set, each match gives its field values, each followed by a space and joined
		// by ";"; the first object has no "n", so that field is empty.
		job.set("solusi247.json.fields", "id:n");
		assertEquals(Arrays.asList("1 ;\u00D2f.json", "2 ;b \u00D2f.json"),
				readOld(new JSONInputFormat(), job, file, false));
		// An empty file gives no records.
		assertEquals(Collections.emptyList(),
				readOld(new JSONInputFormat(), new JobConf(), tmp.newFile("e.json"), false));
	}

	@Test
	public void outputFormatsWriteTextAndTuples() throws Exception {
		Text text = new Text("1\tZo\u00eb \u6771\u4eac");
		cascading.tuple.Tuple tuple = new cascading.tuple.Tuple("2", "y");
		com.spark.solusi247.Tuple spark = new com.spark.solusi247.Tuple("3", "z");
		// The space inside the value is gone because out strips white space, not because the
		// format drops it.
		assertEquals("{\"a\":\"1\",\"b\":\"Zo\u00eb\u6771\u4eac\"}", out(new JSONOutputFormat(), text));
		assertEquals("{\"a\":\"2\",\"b\":\"y\"}", out(new JSONOutputFormat(), tuple));
		assertEquals("{\"a\":\"3\",\"b\":\"z\"}", out(new JSONOutputFormat(), spark));
		// A plain String with a tab is split into fields the same way as Text.
		assertEquals("{\"a\":\"4\",\"b\":\"w\"}", out(new JSONOutputFormat(), "4\tw"));
		// JSonOF writes all three values into one file, one object after another.
		assertEquals("{\"a\":\"1\",\"b\":\"Zo\u00eb\u6771\u4eac\"}{\"a\":\"2\",\"b\":\"y\"}{\"a\":\"3\",\"b\":\"z\"}",
				out(new JSonOF(), text, tuple, spark));
	}

	/** A value with a colon but no "=" is written as it is; a tuple with more columns than fields fails the write. */
	@Test
	public void outputFormatsKeepColonValuesAndFailOnExtraColumns() throws Exception {
		Text text = new Text("5\t12:30");
		assertEquals("{\"a\":\"5\",\"b\":\"12:30\"}", out(new JSONOutputFormat(), text));
		assertEquals("{\"a\":\"5\",\"b\":\"12:30\"}", out(new JSonOF(), text));
		try {
			// Three columns against the two fields "a:b" must make the write throw an IOException.
			out(new JSonOF(), new cascading.tuple.Tuple("6", "x", "y"));
			fail();
		} catch (IOException expected) {
		}
	}

	/** Writes the values through the format's writer for task part-00000; the output without white space. */
	private String out(OutputFormat<NullWritable, Object> format, Object... values) throws Exception {
		JobConf job = new JobConf();
		job.set("solusi247.json.fields", "a:b");
		// A task attempt id is set so the file output format can place the task's files.
		job.set("mapreduce.task.attempt.id", "attempt_1_0001_m_000000_0");
		File dir = tmp.newFolder();
		FileOutputFormat.setOutputPath(job, new org.apache.hadoop.fs.Path(dir.toURI()));
		RecordWriter<NullWritable, Object> writer = format.getRecordWriter(FileSystem.getLocal(job), job,
				"part-00000", Reporter.NULL);
		for (Object value : values)
			writer.write(NullWritable.get(), value);
		writer.close(Reporter.NULL);
		// The tree is walked because the file sits somewhere beneath the output directory, and its
		// name differs from the name passed to getRecordWriter.
		try (Stream<Path> files = Files.walk(dir.toPath())) {
			Path out = files.filter(p -> p.endsWith("hgrid247-00000")).findFirst().get();
			return new String(Files.readAllBytes(out), StandardCharsets.UTF_8).replaceAll("\\s", "");
		}
	}
}
