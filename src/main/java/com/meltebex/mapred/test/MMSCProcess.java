/*
 * Turns one fixed-width text record into a pipe-delimited line. The record is padded with spaces
 * to 232 characters, cut at fixed column offsets into 14 fields, and returned together with the
 * untouched original; doCompleteWord does the padding.
 */
package com.meltebex.mapred.test;

import com.meltebex.mapred.RecordDelegator;

import java.util.ArrayList;

public class MMSCProcess extends RecordDelegator{
	private static String DELIMITER = "|";
	private static String ADD_CHAR = " ";
	@Override
	public ArrayList<String> transformRecord(String record) {
		ArrayList<String> list = new ArrayList<String>();
		String inputString = record;
		StringBuffer sb = new StringBuffer();
		// Padding keeps every substring below in range. A record longer than 232 characters keeps
		// only its first 232 in the delimited form.
		if ( 232 > inputString.length() ) {
	    	inputString = doCompleteWord(inputString, 232 - inputString.length() );
	    }
		try {
			sb.append(inputString.substring(0,3));
			sb.append(DELIMITER);
			sb.append(inputString.substring(3,24));
			sb.append(DELIMITER);
			sb.append(inputString.substring(24,56));
			sb.append(DELIMITER);
			sb.append(inputString.substring(56,88));
			sb.append(DELIMITER);
			sb.append(inputString.substring(88,102));
			sb.append(DELIMITER);
			sb.append(inputString.substring(102,109));
			sb.append(DELIMITER);
			sb.append(inputString.substring(109,112));
			sb.append(DELIMITER);
			sb.append(inputString.substring(112,152));
			sb.append(DELIMITER);
			sb.append(inputString.substring(152,157));
			sb.append(DELIMITER);
			sb.append(inputString.substring(157,160));
			sb.append(DELIMITER);
			sb.append(inputString.substring(160,192));
			sb.append(DELIMITER);
			sb.append(inputString.substring(192,197));
			sb.append(DELIMITER);
			sb.append(inputString.substring(197,200));
			sb.append(DELIMITER);
			sb.append(inputString.substring(200,232));
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		// The delimited form comes first and the original record second, so a caller that emits
		// each entry gets both, in that order.
		list.add(sb.toString());
		list.add(record);
		return list;
	}

	/**
	 * Appends count copies of ADD_CHAR, so ("ab", 3) gives "ab   ". A count of zero or less
	 * returns the input unchanged.
	 */
	public static String doCompleteWord( String inputString, int count ) {
        StringBuilder sb = new StringBuilder( inputString );
        for ( int i = 0; i < count; i++ ) {
            sb.append( ADD_CHAR );
        }

        return sb.toString();
    }
}
