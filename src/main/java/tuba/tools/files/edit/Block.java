/*
 * Base of the edit records FileProvider keeps: positions are byte offsets into the document as it
 * stands when the block is applied, and subclasses add the payload and the record format written
 * by toBytes. The no-argument constructor leaves start, end and time at zero.
 */
package tuba.tools.files.edit;

import java.io.Serializable;

import tuba.tools.files.BlockException;

/**
 * A section of a document, from its start position up to (not including) its end position,
 * stamped with the time of the edit it belongs to: the blocks of one edit share it.
 */
public abstract class Block implements Serializable {

	private long start;

	private long end;

	/**
	 * FileProvider.undo takes all trailing blocks with the same time off together as one edit.
	 */
	private long time;

	public Block() {

	}

	public Block(long start, long end, long time) {
		this.start = start;
		this.end = end;
		this.time = time;
	}

	public long getStartPosition() {
		return start;
	}

	public long getEndPosition() {
		return end;
	}

	public long getTime() {
		return time;
	}

	/**
	 * The block as a diff record: its type marker first, then its fields.
	 */
	public abstract byte[] toBytes() throws BlockException;
}
