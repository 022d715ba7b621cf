/*
 * Runs a map-only Hadoop job that copies each input record's value to the output and drops its
 * key. The given input format class decides which API is used: a class that implements the old
 * mapred InputFormat is run through JobConf and JobClient, and any other class is handed to a
 * new-API Job. Each path uses its own API's mapper, file input and output path helpers, and
 * default TextOutputFormat. ToolRunner applies "-D" options to getConf() before run sees the
 * remaining arguments.
 */
package com.meltebex.example;

import java.io.IOException;

import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapred.JobClient;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.MapReduceBase;
import org.apache.hadoop.mapred.OutputCollector;
import org.apache.hadoop.mapred.Reporter;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

/**
 * Runs a map-only job in Hadoop's local mode that reads INPUT_PATH with the given input format and
 * writes each record's value, with a NullWritable key, to OUTPUT_DIR through the given output
 * format (by default TextOutputFormat of the same API).
 * Usage: FormatJob [-D key=value ...] INPUT_FORMAT_CLASS INPUT_PATH OUTPUT_DIR [OUTPUT_FORMAT_CLASS]
 */
public class FormatJob extends Configured implements Tool {

    /**
     * Emits the value under the NullWritable singleton. TextOutputFormat then writes only the
     * value and no key separator.
     */
    public static class OldValueMapper extends MapReduceBase
            implements org.apache.hadoop.mapred.Mapper<Object, Object, NullWritable, Object> {
        public void map(Object key, Object value, OutputCollector<NullWritable, Object> output,
                Reporter reporter) throws IOException {
            output.collect(NullWritable.get(), value);
        }
    }

    /**
     * New-API twin of OldValueMapper: the key is dropped in the same way, so both paths write the
     * same lines.
     */
    public static class NewValueMapper extends Mapper<Object, Object, NullWritable, Object> {
        protected void map(Object key, Object value, Context context)
                throws IOException, InterruptedException {
            context.write(NullWritable.get(), value);
        }
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    public int run(String[] args) throws Exception {
        // With fewer than three positional arguments, the usage text is printed, no job is built,
        // and the exit code is 2.
        if (args.length < 3) {
            System.err.println("Usage: FormatJob [-D key=value ...] INPUT_FORMAT_CLASS INPUT_PATH OUTPUT_DIR [OUTPUT_FORMAT_CLASS]");
            return 2;
        }
        // An unknown class name throws ClassNotFoundException out of run, so ToolRunner and main
        // fail without running a job.
        Class<?> inputFormat = Class.forName(args[0]);
        // The optional fourth argument replaces the default TextOutputFormat; null keeps the
        // default of whichever API is chosen below.
        Class<?> outputFormat = args.length > 3 ? Class.forName(args[3]) : null;
        // Only old-API input formats take this branch. For example,
        // org.apache.hadoop.mapred.TextInputFormat runs here, while
        // org.apache.hadoop.mapreduce.lib.input.TextInputFormat falls through to the Job below.
        if (org.apache.hadoop.mapred.InputFormat.class.isAssignableFrom(inputFormat)) {
            JobConf conf = new JobConf(getConf(), FormatJob.class);
            conf.setJobName("FormatJob " + inputFormat.getSimpleName());
            conf.setInputFormat((Class) inputFormat);
            conf.setMapperClass(OldValueMapper.class);
            // With zero reducers, map output goes straight to the output format, one part file per
            // map task.
            conf.setNumReduceTasks(0);
            conf.setOutputKeyClass(NullWritable.class);
            conf.setOutputValueClass(Text.class);
            conf.setOutputFormat(outputFormat != null ? (Class) outputFormat
                    : org.apache.hadoop.mapred.TextOutputFormat.class);
            org.apache.hadoop.mapred.FileInputFormat.setInputPaths(conf, new Path(args[1]));
            org.apache.hadoop.mapred.FileOutputFormat.setOutputPath(conf, new Path(args[2]));
            // runJob blocks until the job ends. Success maps to exit code 0 and anything else to
            // 1.
            return JobClient.runJob(conf).isSuccessful() ? 0 : 1;
        }
        Job job = Job.getInstance(getConf(), "FormatJob " + inputFormat.getSimpleName());
        job.setJarByClass(FormatJob.class);
        job.setInputFormatClass((Class) inputFormat);
        job.setMapperClass(NewValueMapper.class);
        job.setNumReduceTasks(0);
        job.setOutputKeyClass(NullWritable.class);
        job.setOutputValueClass(Text.class);
        job.setOutputFormatClass(outputFormat != null ? (Class) outputFormat
                : org.apache.hadoop.mapreduce.lib.output.TextOutputFormat.class);
        org.apache.hadoop.mapreduce.lib.input.FileInputFormat.setInputPaths(job, new Path(args[1]));
        org.apache.hadoop.mapreduce.lib.output.FileOutputFormat.setOutputPath(job, new Path(args[2]));
        // waitForCompletion(true) blocks and prints progress. It maps the result to 0 or 1 like
        // the old-API branch.
        return job.waitForCompletion(true) ? 0 : 1;
    }

    /**
     * run's return value, including the 2 for bad usage, becomes the process exit status.
     */
    public static void main(String[] args) throws Exception {
        System.exit(ToolRunner.run(new FormatJob(), args));
    }
}
