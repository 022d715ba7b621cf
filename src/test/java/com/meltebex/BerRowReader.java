package com.meltebex;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import com.meltebex.mapred.asn1.Asn1Reader;
import com.meltebex.mapred.asn1.Container;

/**
 * The caller's ASN.1 decoder that the tests bring: one BER item (tag byte, short-form length byte,
 * content) per row, the content read as text; any other tag fails. At the end of the stream it
 * gives no content and a position one past the bytes read, so the readers stop.
 */
public class BerRowReader extends Asn1Reader {

	private int bytesRead = 0;

	public BerRowReader(InputStream in, boolean detail) {
		super(in, detail);
	}

	/** One item per row, as a test writes it. */
	public static byte[] item(String content) {
		byte[] data = content.getBytes(StandardCharsets.UTF_8);
		byte[] item = new byte[data.length + 2];
		// Universal tag 4 is OCTET STRING in BER.
		item[0] = 0x04;
		// A short-form length holds at most 127, so content must be 127 UTF-8 bytes or fewer.
		item[1] = (byte) data.length;
		System.arraycopy(data, 0, item, 2, data.length);
		return item;
	}

	@Override
	public Container decodeRow() throws IOException {
		InputStream in = getInputStram();
		int tag = in.read();
		int length = in.read();
		if (tag < 0 || length < 0) {
			// End of stream: no content and a position one past the bytes read.
			return new Container(null, bytesRead + 1);
		}
		if (tag != 0x04) {
			throw new IOException("no row at byte " + (bytesRead + 1) + ": tag " + tag);
		}
		byte[] content = new byte[length];
		int off = 0;
		// read may return fewer bytes than asked, so it loops until the content is full.
		while (off < length) {
			int n = in.read(content, off, length - off);
			if (n < 0) {
				return new Container(null, bytesRead + 1);
			}
			off += n;
		}
		// Two header bytes plus content: "ab" moves the position by 4.
		bytesRead += 2 + length;
		return new Container(new String(content, StandardCharsets.UTF_8), bytesRead);
	}
}
