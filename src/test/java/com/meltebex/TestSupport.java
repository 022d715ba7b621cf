package com.meltebex;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.JobConfigurable;
import org.apache.hadoop.mapred.Reporter;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.TaskAttemptID;
import org.apache.hadoop.mapreduce.task.TaskAttemptContextImpl;
import org.apache.hadoop.util.ToolRunner;

import com.meltebex.example.FormatJob;

/** Shared test helpers: write a file, read every record of a format over all its splits, run FormatJob. */
public final class TestSupport {

    private TestSupport() {
    }

    /**
     * Writes content as UTF-8, replacing whatever the file held, and returns the same file so the
     * call can be nested inside an argument list.
     */
    public static File write(File file, String content) throws IOException {
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /** Every record of an old-API format over all splits of the file, as the framework reads them; "key\tvalue" when withKeys. */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public static List<String> readOld(org.apache.hadoop.mapred.InputFormat format, JobConf conf, File file,
            boolean withKeys) throws IOException {
        // This replaces the input paths on the caller's conf, so the file becomes its only input
        // and the change stays on that conf after the call.
        org.apache.hadoop.mapred.FileInputFormat.setInputPaths(conf, new Path(file.toURI()));
        // Formats that read their settings in configure() would see none of them unless it is
        // called here, as the framework would do.
        if (format instanceof JobConfigurable) {
            ((JobConfigurable) format).configure(conf);
        }
        List<String> records = new ArrayList<String>();
        // numSplits is only a hint. With 1, the split size comes from the block size or the
        // format's own split setting, so callers shrink those to get several splits.
        for (org.apache.hadoop.mapred.InputSplit split : format.getSplits(conf, 1)) {
            org.apache.hadoop.mapred.RecordReader reader = format.getRecordReader(split, conf, Reporter.NULL);
            // next() refills the same key and value objects, so each record is turned into a
            // string before the next call.
            Object key = reader.createKey();
            Object value = reader.createValue();
            while (reader.next(key, value)) {
                records.add(withKeys ? key + "\t" + value : value.toString());
            }
            reader.close();
        }
        return records;
    }

    /** Every record of a new-API format over all splits of the file; "key\tvalue" when withKeys. */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public static List<String> readNew(org.apache.hadoop.mapreduce.InputFormat format, Configuration conf, File file,
            boolean withKeys) throws IOException, InterruptedException {
        // Job.getInstance copies conf, so the input path set on the job does not reach the
        // caller's conf.
        Job job = Job.getInstance(conf);
        org.apache.hadoop.mapreduce.lib.input.FileInputFormat.setInputPaths(job, new Path(file.toURI()));
        List<String> records = new ArrayList<String>();
        for (InputSplit split : (List<InputSplit>) format.getSplits(job)) {
            // Each split gets a fresh context with a default attempt id, which is enough for
            // readers run outside a task.
            TaskAttemptContext context = new TaskAttemptContextImpl(job.getConfiguration(), new TaskAttemptID());
            RecordReader reader = format.createRecordReader(split, context);
            // createRecordReader leaves the reader uninitialized; initialize must run before the
            // first nextKeyValue.
            reader.initialize(split, context);
            while (reader.nextKeyValue()) {
                records.add(withKeys ? reader.getCurrentKey() + "\t" + reader.getCurrentValue()
                        : reader.getCurrentValue().toString());
            }
            reader.close();
        }
        return records;
    }

    /** Runs FormatJob with these arguments and gives the lines of the output files in outputDir. */
    public static List<String> runFormatJob(File outputDir, String... args) throws Exception {
        // A nonzero exit status fails here, before any output is read.
        assertEquals(0, ToolRunner.run(new Configuration(), new FormatJob(), args));
        List<String> lines = new ArrayList<String>();
        // Skips files whose names start with "_" or ".", such as _SUCCESS and the hidden .crc
        // files, so only part files are read.
        File[] parts = outputDir.listFiles((d, name) -> !name.startsWith("_") && !name.startsWith("."));
        // listFiles gives no fixed order; sorting by name keeps the part files in order.
        Arrays.sort(parts);
        for (File part : parts) {
            lines.addAll(Files.readAllLines(part.toPath(), StandardCharsets.UTF_8));
        }
        return lines;
    }
}
