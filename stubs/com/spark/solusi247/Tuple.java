package com.spark.solusi247;

/**
 * Stand-in for the Spark tuple of another product, which no package registry serves. It only
 * holds its values, for the JSON record writers (size and getObject are all they call).
 */
public class Tuple {

	private final Object[] values;

	public Tuple(Object... values) {
		this.values = values;
	}

	public int size() {
		return values.length;
	}

	public Object getObject(int index) {
		return values[index];
	}
}
