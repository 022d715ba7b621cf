/*
 * Checks JSONInputFormat, which reads JSON objects from a file and is configured through the
 * solusi247.json.* keys. The member key selects objects holding that member. The fields and
 * separator keys reshape each value. The second test re-reads one file at every split size and
 * requires the same records as a single whole-file read.
 */
package com.meltebex.mapreduce.json;

import static com.meltebex.TestSupport.readNew;
import static com.meltebex.TestSupport.write;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.meltebex.mapred.json.JsonFormatsTest;

public class JsonInputFormatTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void readsObjectsHoldingTheMember() throws Exception {
		File file = write(tmp.newFile("f.json"), JsonFormatsTest.OBJECTS);
		Configuration conf = new Configuration();
		// Only objects holding "id" are returned. The quoted "}{" inside the first object's string
		// must not end that object early.
		conf.set("solusi247.json.member", "id");
		assertEquals(Arrays.asList("0\t{\"id\":1,\"s\":\"}{ \\\"q\\\"\"}\u00D2f.json",
				"29\t{\"id\":2,\"n\":\"b\"}\u00D2f.json"), readNew(new JSONInputFormat(), conf, file, true));
		// With listed fields, the value becomes those fields joined by the separator. The first
		// object has no "n", so its first field is empty. Passing false to readNew drops the
		// offset key.
		conf.set("solusi247.json.fields", "n:id");
		conf.set("solusi247.json.fieldsparator", "|");
		assertEquals(Arrays.asList("|1 \u00D2f.json", "b |2 \u00D2f.json"),
				readNew(new JSONInputFormat(), conf, file, false));
		// An empty file with default settings yields no records.
		assertEquals(Collections.emptyList(),
				readNew(new JSONInputFormat(), new Configuration(), tmp.newFile("e.json"), false));
	}

	@Test
	public void everySplitSizeGivesEachObjectOnce() throws Exception {
		// A pretty-printed object spread over several lines, with a non-ASCII character and a "{"
		// inside a string value.
		String pretty = "{\n  \"a\": \"\u00e91\",\n  \"b\": \"{\"\n}\n";
		// The same object appears bare and again inside an array, next to an object that nests
		// another "id" object.
		String data = JsonFormatsTest.OBJECTS + pretty + "[" + pretty + ",{\"id\":5,\"c\":{\"id\":6}}]";
		File file = write(tmp.newFile("f.json"), data);
		for (String member : new String[] { "", "id" }) {
			Configuration conf = new Configuration();
			conf.set("solusi247.json.member", member);
			List<String> whole = readNew(new JSONInputFormat(), conf, file, true);
			// with "id", {"id":6} and not the object around it
			assertEquals(member.isEmpty() ? 6 : 3, whole.size());
			// Every maximum split size from 1 up to the text length must return exactly the
			// whole-file list. This covers objects that would be lost or read twice where a split
			// boundary cuts through them.
			for (int size = 1; size < data.length() + 1; size++) {
				conf.setLong("mapreduce.input.fileinputformat.split.maxsize", size);
				assertEquals("split size " + size, whole, readNew(new JSONInputFormat(), conf, file, true));
			}
		}
	}
}
