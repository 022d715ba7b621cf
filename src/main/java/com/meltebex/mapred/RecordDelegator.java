/*
 * Passes a record through unchanged as the single element of a new list.
 */
package com.meltebex.mapred;

import java.util.ArrayList;

/**
 * delegator untuk transform record.
 */
public class RecordDelegator {
	public ArrayList<String> transformRecord(String record)
	{
		ArrayList<String> result = new ArrayList<String>();
		result.add(record);
		return result;
	}
}
