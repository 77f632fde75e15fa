/*
 * Removal edit covering a start and end position, with a time value. toBytes writes a one-byte
 * type marker and then start, end and time as longs, 25 bytes in all. read takes only the three
 * longs, so the caller must consume the marker before calling it.
 */
package tuba.tools.files.edit;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import tuba.tools.files.BlockException;

public class RemoveBlock extends Block {

	public RemoveBlock(long offset, long end, long time) {
		super(offset, end, time);
	}
	
	public static RemoveBlock read(InputStream in) throws IOException{
		DataInputStream input = new DataInputStream(in);
		// Read order must match the write order in toBytes, after the marker.
		long startPos = input.readLong();
		long endPos = input.readLong();
		long time = input.readLong();
		return new RemoveBlock(startPos, endPos, time);
	}

	@Override
	public byte[] toBytes() throws BlockException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataOutputStream stream = new DataOutputStream(out);
		try {
			// block type marker
			stream.writeByte(-14);
			stream.writeLong(getStartPosition());
			stream.writeLong(getEndPosition());
			stream.writeLong(getTime());
			
		} catch (IOException e) {
			// IOException is rethrown as BlockException with the same message.
			throw new BlockException(e.getMessage());
		}
		return out.toByteArray();
	}

	@Override
	public String toString() {
		// The time value is not included in the text.
		String str = "Block type     : REMOVE\n";
		String start = "start position : " + getStartPosition() + "\n";
		String end = "end position   : " + getEndPosition() + "\n";
		return str + start + end;
	}

}
