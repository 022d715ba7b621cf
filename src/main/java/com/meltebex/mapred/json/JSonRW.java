/*
 * Converts output values into pretty-printed JSON objects, one per write followed by a newline. It
 * uses the same column-to-field mapping, nested-array expansion and optional root wrapping as
 * JSONRecordWriter. Unlike that writer, it picks the conversion for each value with instanceof, so
 * values of different types can be mixed and subclasses are accepted. Exceptions thrown while
 * converting tuples reach the caller as IOException.
 */
package com.meltebex.mapred.json;

import cascading.tuple.Tuple;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;

import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.RecordWriter;
import org.apache.hadoop.mapred.Reporter;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class JSonRW implements RecordWriter<NullWritable, Object> {

	public static final String JSON_FIELDS = "solusi247.json.fields";
	public static final String JSON_ROOT_FIELDS = "solusi247.json.rootfield";

	private FSDataOutputStream writer;
	String[] fields;
	String rootField;

	/**
	 * Field names are the colon-separated fields setting, which must be present. A missing root
	 * setting leaves the objects unwrapped.
	 */
	public JSonRW(JobConf job, FSDataOutputStream out) {

		this.writer = out;

		this.fields = job.get(JSON_FIELDS).toString().split(":");
		this.rootField = job.get(JSON_ROOT_FIELDS);

	}

	/**
	 * Tab-separated columns are keyed by position: with fields a:b, "x\ty" becomes
	 * {"a":"x","b":"y"}, and with root r it becomes {"r":{"a":"x","b":"y"}}.
	 */
	private void writeText(Text text) throws IOException {
		Gson gson = new GsonBuilder().setPrettyPrinting().create();
		String[] tuple = text.toString().split("\t");
		JSONObject jsonObj = new JSONObject();

		for (int i = 0; i < tuple.length; i++) {
			String value = tuple[i];
			String field = fields[i];
			addToJSonObject(jsonObj, field, value);
		}
		if (this.rootField == null) {
			String output = gson.toJson(jsonObj);
			writer.write((output + "\n").getBytes("UTF-8"));
		}else{
			JSONObject utama = new JSONObject();
			utama.put(this.rootField, jsonObj);
			String output = gson.toJson(utama);
			writer.write((output + "\n").getBytes("UTF-8"));
		}

	}
	
	/**
	 * Tuple elements are turned into strings with toString() before being mapped, so every JSON
	 * value is a string.
	 */
	private void writeTuple(cascading.tuple.Tuple tuple) throws IOException {
		Gson gson = new GsonBuilder().setPrettyPrinting().create();
		JSONObject jsonObj = new JSONObject();

		for (int i = 0; i < tuple.size(); i++) {
			String value = tuple.getObject(i).toString();
			String field = fields[i];
			addToJSonObject(jsonObj, field, value);
		}
		if (this.rootField == null) {
			String output = gson.toJson(jsonObj);
			writer.write((output + "\n").getBytes("UTF-8"));
		}else{
			JSONObject utama = new JSONObject();
			utama.put(this.rootField, jsonObj);
			String output = gson.toJson(utama);
			writer.write((output + "\n").getBytes("UTF-8"));
		}

	}
	
	private void writeSparkTuple(com.spark.solusi247.Tuple tuple) throws IOException {
		Gson gson = new GsonBuilder().setPrettyPrinting().create();
		JSONObject jsonObj = new JSONObject();

		for (int i = 0; i < tuple.size(); i++) {
			String value = tuple.getObject(i).toString();
			String field = fields[i];
			addToJSonObject(jsonObj, field, value);
		}
		if (this.rootField == null) {
			String output = gson.toJson(jsonObj);
			writer.write((output + "\n").getBytes("UTF-8"));
		}else{
			JSONObject utama = new JSONObject();
			utama.put(this.rootField, jsonObj);
			String output = gson.toJson(utama);
			writer.write((output + "\n").getBytes("UTF-8"));
		}

	}

	/**
	 * Expands name:k=v,k=v;k=v into a named array of objects, so "items:a=1;a=2" gives
	 * {"items":[{"a":"1"},{"a":"2"}]}. A value without both a colon and an '=' is stored as it is,
	 * and text after a second colon is ignored.
	 */
	void addToJSonObject(JSONObject jo, String field, String value) {
		String[] arr = value.split(":");
		
		if (arr.length == 1 || value.indexOf('=') < 0) {
			jo.put(field, value);
		} else {
			JSONArray jsonArray = new JSONArray();
			String arrName = arr[0];
			String arrVal[] = arr[1].split(";");

			for (int i = 0; i < arrVal.length; i++) {
				String keyVals = arrVal[i];
				String arrKeyVal[] = keyVals.split(",");
				JSONObject jsonObj = new JSONObject();
				for (int j = 0; j < arrKeyVal.length; j++) {
					String keyVal[] = arrKeyVal[j].split("=");
					jsonObj.put(keyVal[0], keyVal[1]);
				}
				jsonArray.add(jsonObj);
			}

			JSONObject obj = new JSONObject();
			obj.put(arrName, jsonArray);
			jo.put(field, obj);
		}
	}

	public void close(Reporter reporter) throws IOException {
		writer.close();

	}

	@Override
	public void write(NullWritable key, Object value) throws IOException {
		// A value of any other type is dropped without being written.
		if (value instanceof Text) {
			this.writeText((Text) value);
		} else {
			// Only the tuple branches are wrapped, so any runtime exception they throw becomes an
			// IOException, while errors from Text conversion propagate unchanged.
			try{
				if (value instanceof Tuple) {
					this.writeTuple((Tuple) value);
				} else if (value instanceof com.spark.solusi247.Tuple) {
					this.writeSparkTuple((com.spark.solusi247.Tuple) value);
				}
			}catch(Exception ex) {
				throw new IOException(ex);
			}
		}
	}
}
