/*
 * Derives the end from the data's length: 3 bytes at offset 10 cover 10 up to 13.
 */
package tuba.tools.files.edit;

/**
 * A block that carries bytes: they take the section from offset to offset + data length.
 */
public abstract class DataBlock extends Block {

	protected byte[] data;

	public DataBlock(long offset, byte[] data, long time) {
		super(offset, offset + data.length, time);
		this.data = data;
	}

	public int getDataLength() {
		return data.length;
	}
}
