/*
 * Builds a zip holding a text entry, an empty entry, a directory entry, a file inside that
 * directory and an entry with non-ASCII UTF-8 text. It runs ZipNameContentInputFormat with
 * BaseOutputFormat247 and expects one "name, tab, line" per content line, with nothing from the
 * empty or directory entries.
 */
package com.meltebex.mapred;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.meltebex.TestSupport;

public class ZipFormatTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void emptyAndDirectoryEntriesAreSkippedAndBaseOutputFormatWritesEachValue() throws Exception {
        File zip = tmp.newFile("in.zip"), out = new File(tmp.getRoot(), "out");
        // c.txt has no final newline and still gives one line.
        String[] entries = { "a.txt", "a1\na2\n", "empty.txt", "", "sub/", "", "sub/b.txt", "b1\n", "c.txt",
                "c1 caf\u00e9 \u20ac" };
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zip))) {
            for (int i = 0; i < entries.length; i += 2) {
                zos.putNextEntry(new ZipEntry(entries[i]));
                zos.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        TestSupport.runFormatJob(out, ZipNameContentInputFormat.class.getName(), zip.getPath(), out.getPath(),
                BaseOutputFormat247.class.getName());
        assertEquals(Arrays.asList("a.txt\ta1", "a.txt\ta2", "sub/b.txt\tb1", "c.txt\tc1 caf\u00e9 \u20ac"),
                Files.readAllLines(new File(out, "hgrid247-00000").toPath()));
    }
}
