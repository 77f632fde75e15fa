/*
 * Edit that writes replacement bytes at an offset. toBytes writes a type marker byte, the position
 * as a long, the data length as an int, the data and the time as a long, so 4 data bytes give
 * 1+8+4+4+8 = 25 bytes. read mirrors this without the marker, which the caller must consume first.
 */
package tuba.tools.files.edit;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import tuba.tools.files.BlockException;

public class ReplaceBlock extends DataBlock {

	public ReplaceBlock(long offset, byte[] data, long time) {
		super(offset, data, time);
	}
	
	public static ReplaceBlock read (InputStream in) throws IOException{
		DataInputStream input = new DataInputStream(in);
		long pos = input.readLong();
		// The length prefix sizes the array; readFully throws EOFException if the stream ends
		// early.
		byte[] data = new byte[input.readInt()];
		input.readFully(data);
		long time = input.readLong();
		return new ReplaceBlock(pos, data, time);
	}

	@Override
	public byte[] toBytes() throws BlockException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataOutputStream stream = new DataOutputStream(out);
		try {
			// block type marker
			stream.writeByte(-13);
			stream.writeLong(getStartPosition());
			// The length is written before the data so read can size its buffer.
			stream.writeInt(data.length);
			stream.write(data);
			stream.writeLong(getTime());
			
		} catch (IOException e) {
			throw new BlockException(e.getMessage());
		}
		return out.toByteArray();
	}

	
	@Override
	public String toString() {
		String str = "Block type     : REPLACE\n";
		String start = "start position : " + getStartPosition() + "\n";
		String length = "data length    : " + getDataLength() + "\n";
		return str + start + length;
	}
}
