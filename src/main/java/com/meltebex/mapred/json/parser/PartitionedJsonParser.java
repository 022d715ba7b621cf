package com.meltebex.mapred.json.parser;

import java.io.IOException;
import java.io.InputStream;

// TEMPORARY compile skeleton, replaced by the real parser before this work lands.
public class PartitionedJsonParser {
	public PartitionedJsonParser(InputStream is) {
	}

	public String nextObjectContainingMember(String member) throws IOException {
		throw new UnsupportedOperationException();
	}

	public long getBytesRead() {
		throw new UnsupportedOperationException();
	}
}
