/*
 * Writes each output value as a pretty-printed JSON object followed by a newline in UTF-8. A value
 * is broken into columns (tab-separated text or tuple elements), and each column is keyed by the
 * configured field name at the same position and passed through addToJSonObject, which may expand
 * it into a nested array. The class of the first value written picks the conversion for every
 * later write. When a root field is configured, the object is wrapped under that single key.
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

public class JSONRecordWriter implements RecordWriter<NullWritable, Object> {

	public static final String JSON_FIELDS = "solusi247.json.fields";
	public static final String JSON_ROOT_FIELDS = "solusi247.json.rootfield";
	public static final int TEXT_TYPE = 0;
	public static final int SPARK_TUPLE_TYPE = 1;
	public static final int HGRID_TUPLE_TYPE = 2;
	/**
	 * A value of any other class is written from its toString() by the default branch of the
	 * switch in write.
	 */
	public static final int STRING_TYPE = 3;
	
	/**
	 * True until the first write. That call records the value's class in valueType, and every
	 * later value is cast to the same type.
	 */
	boolean start = true;

	private FSDataOutputStream writer;
	String[] fields;
	String rootField;
	int valueType = TEXT_TYPE;

	/**
	 * Field names come from a colon-separated setting, which must be present: "id:name:tags" gives
	 * three names. The root setting may be absent, which leaves rootField null and the objects
	 * unwrapped.
	 */
	public JSONRecordWriter(JobConf job, FSDataOutputStream out) {

		this.writer = out;

		this.fields = job.get(JSON_FIELDS).toString().split(":");
		this.rootField = job.get(JSON_ROOT_FIELDS);

	}

	/**
	 * Text is split on tabs, and column i is keyed by fields[i]. With fields id:name, "7\tAnn"
	 * becomes {"id":"7","name":"Ann"}, or {"rec":{...}} when the root is rec. String.split drops
	 * trailing empty columns, so "7\t" yields only id.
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
	 * This is the same conversion as the Text version, applied to the value's toString() for the
	 * STRING_TYPE case.
	 */
	private void writeText(String text) throws IOException {
		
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
	 * Each tuple element is written through its toString(), so numbers and other types end up as
	 * JSON strings.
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

	void addToJSonObject(JSONObject jo, String field, String value) {
		// A value with a colon and an "=" is read as name:k=v,k=v;k=v. For example "items:a=1,b=2;a=3"
		// gives {"items":[{"a":"1","b":"2"},{"a":"3"}]}. Any text after a second colon is dropped.
		String[] arr = value.split(":");
		
		// A value with no colon, or with a colon but no '=', is stored as a plain string, so
		// "12:30" stays "12:30".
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

			// The array is held under its own name inside another object, so the field maps to
			// {"items":[...]} and not to the bare array.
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
		// Types are matched by exact class name, so a subclass of Text falls to STRING_TYPE and is
		// written from its toString().
		if(start) {
			start = false;
			String className = value.getClass().getName();
			if(className.equals("org.apache.hadoop.io.Text")) {
				valueType = TEXT_TYPE;
			}
			else if(className.equals("cascading.tuple.Tuple")) {				
				valueType = HGRID_TUPLE_TYPE;
			}
			else if(className.equals("com.spark.solusi247.Tuple")) {				
				valueType = SPARK_TUPLE_TYPE;
			}
			else
				valueType = STRING_TYPE;
		}
		
		switch(valueType) {
		case TEXT_TYPE:
			writeText((Text) value);
			break;
		case SPARK_TUPLE_TYPE:
			writeSparkTuple((com.spark.solusi247.Tuple) value);
			break;
		case HGRID_TUPLE_TYPE:
			writeTuple((Tuple) value);
			break;
		default:
			writeText(value.toString());
			break;
			
		}
	}
}
