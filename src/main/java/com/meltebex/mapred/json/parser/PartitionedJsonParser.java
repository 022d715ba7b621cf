package com.meltebex.mapred.json.parser;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Scans a JSON byte stream for whole objects: the next object that has a given member among its
 * own keys (the innermost one, so an object around one returned is not returned), or with an
 * empty member the next outermost object (at top level, or an element of a top-level array).
 * Braces and quotes inside strings do not count; the text is decoded as UTF-8.
 *
 * The stream may begin anywhere in a file (a split's start). The parser first tells from the bytes
 * ahead whether it begins inside a string, and it returns only objects whose opening brace it has
 * read itself, so an object that began before the stream is left to the split it began in. What
 * encloses the stream's start is unknown: an object there is taken for an outermost one unless
 * the bytes around it show it is inside an object (a member value, or the last element of an
 * array in an object); an element followed by more elements cannot be told from one of a
 * top-level array.
 */
public class PartitionedJsonParser {

	private final InputStream source;
	private InputStream in;
	/**
	 * Bytes taken from the stream so far; bytesRead is moved up to it only when an object is
	 * returned or the stream ends.
	 */
	private long consumed = 0;
	private long bytesRead = 0;
	private boolean inString = false;
	private boolean escape = false;
	// last byte outside strings that is not white space
	private int previous = 0;
	// open objects (offset of their brace in the text) and arrays (-1 at top level, -2 nested)
	private int[] open = new int[32];
	/**
	 * For each open container, whether it is to be returned when it closes.
	 */
	private boolean[] wanted = new boolean[32];
	private int depth = 0;
	/**
	 * Number of open objects; text collects bytes only while this is above zero.
	 */
	private int objects = 0;
	// the depth of the last object returned, while the objects around it are open
	private int returnedIn = 0;
	/**
	 * Offset in text of the current string's first byte when that string is a key, else -1.
	 */
	private int keyStart = -1;
	private final Text text = new Text();
	// an outermost object found, kept until the next bytes show whether it is inside an object
	private String found;
	/**
	 * The consumed count just after the found object's closing brace.
	 */
	private long foundEnd;
	/**
	 * 1 right after the found object, 2 after a ',', 3 after ',' and a string, 4 after ']'.
	 */
	private int foundWait;

	public PartitionedJsonParser(InputStream is) {
		source = is;
	}

	/**
	 * Returns the text of the next object holding the member as one of its own keys (the empty
	 * member: the next outermost object), or null at the end of the stream.
	 */
	public String nextObjectContainingMember(String member) throws IOException {
		if (in == null)
			resynchronise();
		byte[] name = member.getBytes(StandardCharsets.UTF_8);
		int b;
		while (true) {
			// Marks one byte so a byte that settles a pending found object can be pushed back and
			// read again by the next call.
			in.mark(1);
			if ((b = in.read()) == -1)
				break;
			consumed++;
			if (objects > 0)
				text.write(b);
			if (inString) {
				if (escape)
					escape = false;
				else if (b == '\\')
					escape = true;
				else if (b == '"') {
					inString = false;
					previous = b;
					// keyStart is set only inside an object, so depth - 1 is that object. Key
					// bytes are compared raw, escapes and all.
					if (keyStart >= 0 && name.length > 0 && text.holds(keyStart, name))
						wanted[depth - 1] = true;
				}
				continue;
			}
			if (found != null && b > ' ') {
				// '}', or ',' then a key, or ']' then ',', '}' or ']' after it show that it is
				// inside an object that began before the stream
				if (foundWait == 1 && b == ',' || foundWait == 2 && b == '"')
					foundWait++;
				else if (foundWait == 1 && b == ']')
					foundWait = 4;
				else if (foundWait == 1 && b == '}' || foundWait == 3 && b == ':'
						|| foundWait == 4 && ",}]".indexOf(b) >= 0)
					found = null;
				else {
					// This byte shows the found object is outermost. It is pushed back and
					// consumed drops with it, so the next call rescans it.
					in.reset();
					consumed--;
					return taken();
				}
			}
			switch (b) {
			case '"':
				inString = true;
				// a string right after '{' or ',' in an object is a key
				keyStart = objects > 0 && open[depth - 1] >= 0
						&& (previous == '{' || previous == ',') ? text.size() : -1;
				break;
			case '{':
			case '[':
				// Doubles both stacks together, 32 to 64 to 128, so they always have the same
				// length.
				if (depth == open.length) {
					open = Arrays.copyOf(open, depth * 2);
					wanted = Arrays.copyOf(wanted, depth * 2);
				}
				if (b == '[') {
					// A '[' that starts the stream's outermost text and is not a member value
					// counts as a top-level array.
					open[depth] = depth == 0 && previous != ':' ? -1 : -2;
					wanted[depth] = false;
				} else {
					// Empty-member mode wants an object only when no object is open, it is not a
					// member value, and it is at top level or directly in a top-level array.
					wanted[depth] = name.length == 0 && objects == 0 && previous != ':'
							&& (depth == 0 || depth == 1 && open[0] == -1);
					// The first open object restarts the buffer, so every offset in open counts
					// from its brace.
					if (objects++ == 0) {
						text.reset();
						text.write(b);
					}
					open[depth] = text.size() - 1;
				}
				depth++;
				break;
			case '}':
			case ']':
				// a closing bracket with nothing open closes what began before the stream
				if (depth == 0)
					break;
				// an object around one returned is not returned itself
				boolean around = --depth < returnedIn;
				if (around)
					returnedIn = depth;
				// Arrays are stored as negative values, so only closing objects lower the count.
				if (open[depth] >= 0)
					objects--;
				if (wanted[depth] && !around) {
					if (name.length == 0) {
						// Held back, not returned: the next non-blank bytes decide whether it is
						// outermost.
						found = text.from(open[depth]);
						foundEnd = consumed;
						foundWait = 1;
					} else {
						returnedIn = depth;
						previous = b;
						bytesRead = consumed;
						return text.from(open[depth]);
					}
				}
				break;
			}
			if (b > ' ')
				previous = b;
		}
		// At end of stream no byte can show an enclosing object, so the pending object is
		// returned.
		if (found != null)
			return taken();
		bytesRead = consumed;
		return null;
	}

	private String taken() {
		String object = found;
		found = null;
		bytesRead = foundEnd;
		return object;
	}

	/** Bytes taken from the stream up to the end of the last returned object. */
	public long getBytesRead() {
		return bytesRead;
	}

	/**
	 * Reads ahead until it is clear whether the stream starts outside a string, inside one, or
	 * inside one just after a backslash: each guess is dropped at the first byte that would make
	 * the JSON invalid under it, and guesses that reach the same state can no longer be told apart.
	 * The bytes read ahead are then scanned again from the start under the guess left.
	 */
	private void resynchronise() throws IOException {
		// Each row is {in string, after backslash, last byte outside strings}. The rows start
		// outside a string, inside one, and inside one right after a backslash.
		int[][] guess = { { 0, 0, 0 }, { 1, 0, '"' }, { 1, 1, '"' } };
		boolean[] alive = { true, true, true };
		int left = 3;
		ByteArrayOutputStream ahead = new ByteArrayOutputStream();
		int b;
		// Stops once one guess is left, or at end of stream with several still alive.
		while (left > 1 && (b = source.read()) != -1) {
			ahead.write(b);
			for (int i = 0; i < 3; i++)
				if (alive[i] && !valid(guess[i], b))
					alive[i] = false;
			left = 0;
			for (int i = 0; i < 3; i++) {
				// Two guesses in the same state will agree from here on, so the later one is
				// dropped.
				for (int j = 0; j < i; j++)
					if (alive[i] && alive[j] && Arrays.equals(guess[i], guess[j]))
						alive[i] = false;
				if (alive[i])
					left++;
			}
		}
		// Outside a string wins whenever it is still alive. If every guess died, scanning also
		// starts outside a string.
		inString = !alive[0] && (alive[1] || alive[2]);
		escape = inString && !alive[1];
		in = new BufferedInputStream(new SequenceInputStream(
				new ByteArrayInputStream(ahead.toByteArray()), source));
	}

	/** Takes one byte under a guess {in string, after backslash, last byte outside strings}. */
	private static boolean valid(int[] g, int b) {
		if (g[0] == 1) {
			if (g[1] == 1)
				g[1] = 0;
			else if (b == '\\')
				g[1] = 1;
			else if (b == '"') {
				g[0] = 0;
				g[2] = b;
			} else if (b < ' ')
				return false;
			return true;
		}
		if (b == ' ' || b == '\t' || b == '\r' || b == '\n')
			return true;
		// after a string comes ':', ',', '}' or ']'; before one '{', '[', ',' or ':'
		if (g[2] == '"' && ":,}]".indexOf(b) < 0)
			return false;
		if (b == '"') {
			// At the start the previous byte is unknown (0), so a quote is allowed there.
			if (g[2] != 0 && "{[,:".indexOf(g[2]) < 0)
				return false;
			g[0] = 1;
		} else if (b < 0x80 && "{}[]:,-+.0123456789truefalsnE".indexOf(b) < 0)
			return false;
		g[2] = b;
		return true;
	}

	/** The bytes of the open objects. */
	private static class Text extends ByteArrayOutputStream {
		boolean holds(int from, byte[] name) {
			// count - 1 leaves out the closing quote that was just written.
			return Arrays.equals(buf, from, count - 1, name, 0, name.length);
		}

		String from(int from) {
			// Runs from the opening brace to the end of the buffer, which is the closing brace
			// just written.
			return new String(buf, from, count - from, StandardCharsets.UTF_8);
		}
	}
}
