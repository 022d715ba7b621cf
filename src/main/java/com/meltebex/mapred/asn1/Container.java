/*
 * Result of one decodeRow call: the decoded row text, which may be null, and the byte count that
 * readRow returns as the reader's position.
 */
package com.meltebex.mapred.asn1;

import java.io.Serializable;

public class Container implements Serializable {

	String content;
	int bytesRead;
		
	
	
	public int getBytesRead() {
		return bytesRead;
	}
	public void setBytesRead(int bytesRead) {
		this.bytesRead = bytesRead;
	}
	public String getContent() {
		return content;
	}
	public void setContent(String content) {
		this.content = content;
	}
	public Container(String content, int bytesRead) {

		this.content = content;
		this.bytesRead = bytesRead;
		
	}
	public Container() {

	}
	
}
