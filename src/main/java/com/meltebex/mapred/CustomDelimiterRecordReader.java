/*
 * Joins consecutive lines from a LineRecordReader into one record. A line that begins with the
 * configured marker (default "//") ends the current record. next keeps reading lines and joins
 * them with newlines until it meets a marker line or the input ends. The marker line itself is
 * consumed and its text dropped.
 */
package com.meltebex.mapred;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapred.FileSplit;
import org.apache.hadoop.mapred.LineRecordReader;
import org.apache.hadoop.mapred.RecordReader;

public class CustomDelimiterRecordReader implements RecordReader<LongWritable,Text> {
	private LineRecordReader reader;
	private String fileName = "";
	String recordDelimiter = "//";

    public CustomDelimiterRecordReader(FileSplit split, Configuration job) throws IOException
    {
	 recordDelimiter = job.get("solusi247.record.delimiter");
	 if ( recordDelimiter==null )
		 recordDelimiter = "//";
	 recordDelimiter = recordDelimiter.replace("\\s", " ");
	 
        reader = new LineRecordReader(job, split);

           if (split instanceof FileSplit) {
                this.fileName = split.getPath().getName();
            }

    }

    public void close() throws IOException { reader.close(); }

    public LongWritable createKey() {
        return new LongWritable();
    }
    
    
	public Text createValue() {
		return new Text();
	}
	
	public long getPos() throws IOException { return reader.getPos(); }

	public float getProgress() throws IOException {
		return reader.getProgress();
	}

	public boolean next(LongWritable newk , Text newv)
	throws IOException {
			// Example: lines "a", "b", "//x", "c" give "a\nb" on the first call, keyed by the
			// offset of "//x", and "c" on the second. A marker line read first yields an empty
			// record, because true is returned whenever any line was read.
			boolean hasil = false;
			boolean loop = true;
			StringBuilder sb = new StringBuilder();
			int counter=0;
			while ( loop )
			{
				LongWritable k = new LongWritable();
				Text v = new Text();
				if (reader.next(k, v)) {
					hasil=true;
					String line = v.toString();
					newk.set(k.get());
					if (!line.startsWith( recordDelimiter )) {
						if ( counter > 0 )
						{
							sb.append("\n");	
						}
						 sb.append(line);
					}else
					{
						//merupakan record baru tapi pointer belum dipindahkan.
						loop = false;
					}
				}else
				{
					//record habis
					loop = false;
				}
				counter++;
			}
			if ( hasil )
			{
				newv.set(sb.toString());
			}
			return hasil;

	}
}
