package com.meltebex.mapred.json;

import com.meltebex.mapred.json.parser.PartitionedJsonParser;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.compress.CompressionCodec;
import org.apache.hadoop.io.compress.CompressionCodecFactory;
import org.apache.hadoop.mapred.FileSplit;
import org.apache.hadoop.mapred.InputSplit;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.RecordReader;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Reads the JSON objects in one split. An object belongs to a split when it starts before the end
 * offset, so an object that crosses the boundary is read whole by the split it starts in.
 */
public class JSONRecordReader implements RecordReader<LongWritable, Text> {

	// the logger
	private static final Log log = LogFactory.getLog(JSONRecordReader.class);

	private CompressionCodecFactory compressionCodecs = null;
	private long start;
	private long pos;
	private long end;
	private int maxObjectLength;
	private InputStream is;
	private PartitionedJsonParser parser;
	private final String jsonMemberName;
	private String jsonFields[];
	String fldDelim = "|";

	private String fileName = "";

	@Override
	public LongWritable createKey() {
		return new LongWritable();
	}

	// create an object of Text and return it
	@Override
	public Text createValue() {
		return new Text();
	}

	public JSONRecordReader(String jsonMemberName_, InputSplit genericSplit,
			JobConf jobConf) throws IOException {
		jsonMemberName = jsonMemberName_;

		// cast the generic split to a FileSplit
		FileSplit split = (FileSplit) genericSplit;

		// With no limit set, every object passes the length check.
		maxObjectLength = jobConf.getInt("solusi247.json.maxlength",
				Integer.MAX_VALUE);

		String tmpFld = jobConf
				.get("solusi247.json.fields");
		
		if (tmpFld != null) {
			// When fields are set, the value holds only those members, in this order, joined by
			// fldDelim. For example, "a:b" with ";" gives "1 ;2 ".
			jsonFields = tmpFld.split(":");
		}
		
		fldDelim  = jobConf.get("solusi247.json.fieldsparator");
		if (fldDelim == null)
			fldDelim = ";";

		// get the starting byte position
		start = split.getStart();

		end = start + split.getLength();
		final Path file = split.getPath();

		fileName = file.getName();

		// open the file
		compressionCodecs = new CompressionCodecFactory(jobConf);
		final CompressionCodec codec = compressionCodecs.getCodec(file);

		FileSystem fs = file.getFileSystem(jobConf);
		FSDataInputStream fileIn = fs.open(split.getPath());
		// Compressed input is read as a single split from the beginning, so the byte range is
		// widened to cover the whole stream.
		if (codec != null) {
			is = codec.createInputStream(fileIn);
			start = 0;
			end = Long.MAX_VALUE;
		} else {
			// An uncompressed split may begin mid-file; the parser then resynchronises on the next
			// object.
			if (start != 0) {
				fileIn.seek(start);
			}
			is = fileIn;
		}

		// create JSON parser
		parser = new PartitionedJsonParser(is);
		
		// init position
		pos = start;

	}

	@Override
	public boolean next(LongWritable key, Text value) throws IOException {
		String json;
		
		if (pos >= end) {
			key = null;
			value = null;
			return false;
		}
		
		while (pos < end) {

			// read the next object containing the member, keeping track of
			// the position
			json = parser.nextObjectContainingMember(jsonMemberName);
			// Bytes read are counted from where the stream began, so start is added to turn the
			// count into a file offset.
			pos = start + parser.getBytesRead();

			if (json == null) {
				// work completed
				key = null;
				value = null;
				return false;
			} else {

				// The object's length in bytes, so the offset holds for multibyte text too.
				long jsonStart = pos - json.getBytes("UTF-8").length;

				// An object that starts at or after end belongs to the next split, so reading
				// stops here.
				if (jsonStart >= end) {
					key = null;
					value = null;
					return false;
				}
				// An oversized object is skipped, and the loop reads the next one.
				if (json.length() > maxObjectLength) {
					// skip objects that are too long

				} else {
					
					if(jsonFields == null){
						// set the key to the start offset of the object
						key.set(jsonStart);

						// set the value (the JSON) followed by the file name
						value.set(json + "\u00D2" + fileName);
					}else{
						
						value.set("");
						
						StringBuilder sb =new StringBuilder();
						
						try{
							JSONParser parser=new JSONParser();
							JSONObject jsonObject = (JSONObject) parser.parse(json);
							
							int i = 0;
							for(i=0; i< jsonFields.length;i++){
								Object content = jsonObject.get(jsonFields[i]);
								if(content!=null){
									// A missing member adds nothing, but its delimiter is still
									// written, so field positions stay aligned.
									sb.append(content.toString() +" ");
								}else{
									sb.append("");
								}
								
								if(i < jsonFields.length - 1)
									sb.append(fldDelim);
							}
						}catch(Exception e){
							throw new IOException(e);
						}
						

						// set the key to the start offset of the object
						key.set(jsonStart);

						// set the selected fields followed by the file name
						value.set(sb.toString() + "\u00D2" + fileName);
					}
					return true;
				}
			}
		}

		key = null;
		value = null;
		return false;

	}

	// method to return the position
	@Override
	public long getPos() throws IOException {
		return pos;
	}

	// close the inputStream
	@Override
	public synchronized void close() throws IOException {
		if (is != null) {
			is.close();
		}
	}

	// get the progress
	@Override
	public float getProgress() throws IOException {
		if (start == end) {
			return 0.0f;
		} else {
			// This is clamped to 1 because the last object may run past end.
			return Math.min(1.0f, (pos - start) / (float) (end - start));
		}
	}
}
