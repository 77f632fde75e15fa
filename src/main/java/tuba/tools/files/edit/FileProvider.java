/*
 * Keeps a document as a piece table: a list of runs that point either into the source file or into
 * a block's byte array. pieces() builds that list lazily from the source length and the blocks,
 * apply updates it for each new block, and read walks it; undo, write and applyDiff drop it so it
 * is rebuilt. replace records edits, save and write copy the read result to disk in CHUNK steps,
 * and saveDiff and applyDiff move the blocks to and from a record file. Most public methods lock
 * on the object; write holds the lock only per read and for the final swap.
 */
package tuba.tools.files.edit;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.util.ArrayList;

import tuba.tools.files.BlockException;

/**
 * A document: a file with the edits made since it was opened or last saved. Every edit removes a
 * section (RemoveBlock) and puts new bytes in its place (ReplaceBlock); reading applies the edits,
 * in order, over the file's bytes. The file itself is only written by save() and write().
 */
public class FileProvider implements Serializable {

	public interface ProgressListener {
		void onProgress(int progress);
	}

	private static final int CHUNK = 64 * 1024;

	/** The file the document is named by and written to. */
	private File file;

	/** The file whose bytes the edits apply to; it differs from file only after setFile. */
	private File source;

	/**
	 * Applied in order; each replace adds a RemoveBlock then a ReplaceBlock, and the positions of
	 * a later block refer to the document after the earlier ones.
	 */
	private final ArrayList<Block> blocks = new ArrayList<Block>();

	/**
	 * Also raised by applyDiff to the newest record's time, so edits made after loading a diff
	 * stay apart from its records.
	 */
	private long lastTime;

	/**
	 * Opened on source; close and deserialization leave it null, and read then opens it again.
	 */
	private transient RandomAccessFile input;

	/** The document as runs of bytes, built from source and blocks when first needed. */
	private transient ArrayList<Piece> pieces;

	/**
	 * Edited length in bytes; valid only once pieces() has run, which getSize, read and replace
	 * ensure.
	 */
	private transient long size;

	private transient ProgressListener listener;

	/**
	 * Written by cancel from another thread while write loops, hence volatile.
	 */
	private transient volatile boolean cancelled;

	public FileProvider(File file) throws IOException {
		this.file = file;
		source = file;
		input = new RandomAccessFile(file, "r");
	}

	/**
	 * A copy of the document with its edits, reading the same file.
	 */
	public FileProvider(FileProvider other) throws IOException {
		// Locks the other document so its file, blocks and time are copied as one state; the Block
		// objects themselves are shared.
		synchronized (other) {
			file = other.file;
			source = other.source;
			blocks.addAll(other.blocks);
			lastTime = other.lastTime;
			listener = other.listener;
		}
		// A separate RandomAccessFile, so the two copies don't move each other's file pointer.
		input = new RandomAccessFile(source, "r");
	}

	public void setFile(File file) {
		this.file = file;
	}

	public String getFileName() {
		return file.getPath();
	}

	public synchronized long getSize() {
		pieces();
		return size;
	}

	public synchronized void close() {
		if (input != null) {
			try {
				input.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			input = null;
		}
	}

	/**
	 * The edited bytes from offset on: fewer than length at the end of the document.
	 */
	public synchronized byte[] read(long offset, int length) throws IOException {
		pieces();
		// Clamped to what is left: with size 100, read(95, 10) gives 5 bytes; an offset at or past
		// the end gives an empty array.
		byte[] result = new byte[(int) Math.max(0, Math.min(length, size - offset))];
		int done = 0;
		long start = 0;
		for (int i = 0; i < pieces.size() && done < result.length; i++) {
			Piece piece = pieces.get(i);
			// Position inside this piece; pieces wholly before offset give a value at or above
			// their length and are skipped, and once copying has begun the next piece starts at 0.
			long from = offset + done - start;
			if (from < piece.length) {
				int count = (int) Math.min(result.length - done, piece.length - from);
				// A piece with null data is a run of the source file read from disk; the others
				// copy from a block's array.
				if (piece.data == null) {
					if (input == null)
						input = new RandomAccessFile(source, "r");
					input.seek(piece.offset + from);
					input.readFully(result, done, count);
				} else {
					System.arraycopy(piece.data, (int) (piece.offset + from), result, done, count);
				}
				done += count;
			}
			start += piece.length;
		}
		return result;
	}

	/**
	 * One edit: the length bytes at offset (as far as the document goes) are replaced by data.
	 */
	public synchronized void replace(long offset, long length, byte[] data) {
		pieces();
		// Clamps the removal to the end: with size 100, replace(98, 5, data) removes 2 bytes.
		length = Math.min(length, size - offset);
		// Both blocks carry the edit's time, kept later than the last edit's so undo tells them apart.
		lastTime = Math.max(System.currentTimeMillis(), lastTime + 1);
		// A pure insertion adds no RemoveBlock and an empty array no ReplaceBlock, so one edit
		// leaves one or two blocks, none when both are empty.
		if (length > 0)
			add(new RemoveBlock(offset, offset + length, lastTime));
		// The array is cloned, so later changes to the caller's array don't alter the document.
		if (data.length > 0)
			add(new ReplaceBlock(offset, data.clone(), lastTime));
	}

	/**
	 * Undoes the last edit; returns the section it gave back its old bytes, null without edits.
	 */
	public synchronized SkipBlock undo() {
		if (blocks.isEmpty())
			return null;
		// The newest block's time marks the edit to undo.
		long time = blocks.get(blocks.size() - 1).getTime();
		long start = Long.MAX_VALUE;
		long end = 0;
		while (!blocks.isEmpty() && blocks.get(blocks.size() - 1).getTime() == time) {
			Block block = blocks.remove(blocks.size() - 1);
			// Example: replace(10, 3, five bytes) left RemoveBlock 10-13 and ReplaceBlock 10-15;
			// undo takes both and returns 10-13, where the three old bytes are back. A pure
			// insertion has no RemoveBlock, so end stays 0 and the section is empty at its start.
			start = Math.min(start, block.getStartPosition());
			if (block instanceof RemoveBlock)
				end = Math.max(end, block.getEndPosition());
		}
		// Pieces can't be taken back one block at a time, so they are rebuilt from source and the
		// remaining blocks on next use.
		pieces = null;
		return new SkipBlock(start, Math.max(start, end));
	}

	public synchronized boolean hasUnsavedData() {
		return !blocks.isEmpty();
	}

	public synchronized boolean hasDiff() {
		return !blocks.isEmpty();
	}

	public void setProgressListener(ProgressListener listener) {
		this.listener = listener;
	}

	/**
	 * Stops a running save or write, which then leaves the file as it was.
	 */
	public void cancel() {
		cancelled = true;
	}

	public void save() throws BlockException {
		try {
			write();
		} catch (IOException e) {
			throw new BlockException(e.getMessage());
		}
	}

	/**
	 * Writes the edited document to its file, through a temporary file beside it that then takes
	 * the file's place; afterwards the document is that file, without edits. Progress goes from 0
	 * to 100. When cancelled (or its thread interrupted) it stops and the file stays as it was.
	 */
	public void write() throws IOException {
		// Reset per call, so a cancel aimed at an earlier write doesn't stop this one.
		cancelled = false;
		File target = file.getAbsoluteFile();
		// The temporary file is made in the target's own folder, so renameTo only renames within
		// that folder.
		File temp = File.createTempFile("." + target.getName() + ".", ".tmp", target.getParentFile());
		boolean written = false;
		try (OutputStream out = new BufferedOutputStream(new FileOutputStream(temp))) {
			long total = getSize();
			int progress = 0;
			report(progress);
			// An empty document skips the loop, so the percentage below never divides by zero; 0
			// and then 100 are reported.
			for (long position = 0; position < total; ) {
				// A cancelled or interrupted write returns without an exception; written stays
				// false and finally deletes the temporary file.
				if (cancelled || Thread.currentThread().isInterrupted())
					return;
				byte[] chunk = read(position, CHUNK);
				out.write(chunk);
				position += chunk.length;
				// Reports only when the whole percent goes up: with 1,000,000 bytes, 6 is reported
				// after the first 65,536 bytes and 13 after the next.
				if (position * 100 / total > progress) {
					progress = (int) (position * 100 / total);
					report(progress);
				}
			}
			written = true;
		} finally {
			if (!written)
				temp.delete();
		}
		// Locked so no read or edit runs while the file is swapped and the blocks dropped.
		synchronized (this) {
			// Releases the handle on the old source before the rename; read opens the new one when
			// next needed.
			close();
			if (!temp.renameTo(target)) {
				temp.delete();
				throw new IOException("Can't write " + target);
			}
			// The written file holds every edit, so it becomes the source and the blocks are
			// dropped; after setFile this is where source moves to the new name.
			source = file;
			blocks.clear();
			pieces = null;
		}
		report(100);
	}

	/**
	 * Writes every edit's record, in order.
	 */
	public synchronized void saveDiff(File diff) throws BlockException {
		try (OutputStream out = new BufferedOutputStream(new FileOutputStream(diff))) {
			for (Block block : blocks)
				out.write(block.toBytes());
		} catch (IOException e) {
			throw new BlockException(e.getMessage());
		}
	}

	/**
	 * Reads the records of a diff (made over the saved file) and makes them the document's edits,
	 * in place of the unsaved ones. A file that isn't such a diff leaves the document as it was.
	 */
	public void applyDiff(File diff) throws BlockException {
		ArrayList<Block> records = new ArrayList<Block>();
		try (InputStream in = new BufferedInputStream(new FileInputStream(diff))) {
			// One marker byte per record, then the matching block's reader takes its fields; any
			// other marker ends the load with a BlockException.
			for (int marker = in.read(); marker != -1; marker = in.read()) {
				if ((byte) marker == -13)
					records.add(ReplaceBlock.read(in));
				else if ((byte) marker == -14)
					records.add(RemoveBlock.read(in));
				else
					throw new BlockException("Unknown block type: " + (byte) marker);
			}
		} catch (IOException | RuntimeException e) {
			// RuntimeExceptions thrown by the readers become BlockException too, so a damaged
			// record reaches the caller as the checked exception.
			throw new BlockException(e.getMessage());
		}
		synchronized (this) {
			// Checks every record against the length the document has at that point: a removal
			// must lie inside it, an insertion may start at the end. Example: for a 100-byte file,
			// Remove 90-100 leaves 90, so a following Replace at 95 fails.
			long length = source.length();
			for (Block block : records) {
				long start = block.getStartPosition();
				boolean remove = block instanceof RemoveBlock;
				if (start < 0 || start > length || (remove && block.getEndPosition() > length) || block.getEndPosition() < start)
					throw new BlockException("Block outside the file:\n" + block);
				length += remove ? start - block.getEndPosition() : block.getEndPosition() - start;
			}
			// Only after every record has passed are the old edits dropped; the pieces are rebuilt
			// from the source alone and each record applied over them.
			blocks.clear();
			pieces = null;
			pieces();
			for (Block block : records) {
				add(block);
				lastTime = Math.max(lastTime, block.getTime());
			}
		}
	}

	private void add(Block block) {
		blocks.add(block);
		apply(block);
	}

	/**
	 * Built only when null: one piece covering the whole source, none for an empty file, then
	 * every block applied in order.
	 */
	private ArrayList<Piece> pieces() {
		if (pieces == null) {
			pieces = new ArrayList<Piece>();
			size = source.length();
			if (size > 0)
				pieces.add(new Piece(null, 0, size));
			for (Block block : blocks)
				apply(block);
		}
		return pieces;
	}

	private void apply(Block block) {
		// Cuts the pieces at the block's start; an insertion goes in at that index, pushing what
		// follows back.
		int index = split(block.getStartPosition());
		if (block instanceof DataBlock) {
			byte[] data = ((DataBlock) block).data;
			pieces.add(index, new Piece(data, 0, data.length));
			size += data.length;
		} else {
			// A removal also cuts at its end and drops the pieces in between. Example: one file
			// piece 0-100, remove 10-20: split(10) gives 0-10 and 10-100 and index 1; split(20)
			// gives 10-20 and 20-100 and index 2; piece 1 is dropped.
			pieces.subList(index, split(block.getEndPosition())).clear();
			size -= block.getEndPosition() - block.getStartPosition();
		}
	}

	/**
	 * Cuts the pieces at position; returns the index of the piece that starts there.
	 */
	private int split(long position) {
		long start = 0;
		for (int i = 0; i < pieces.size(); i++) {
			Piece piece = pieces.get(i);
			if (position == start)
				return i;
			if (position < start + piece.length) {
				long head = position - start;
				pieces.set(i, new Piece(piece.data, piece.offset, head));
				pieces.add(i + 1, new Piece(piece.data, piece.offset + head, piece.length - head));
				return i + 1;
			}
			start += piece.length;
		}
		// A position at or past the end returns the list's size, so an insertion there appends.
		return pieces.size();
	}

	private void report(int progress) {
		ProgressListener l = listener;
		if (l != null)
			l.onProgress(progress);
	}

	/** A run of the document: length bytes from offset in data, or in the file when data is null. */
	private static class Piece {

		final byte[] data;

		final long offset;

		final long length;

		Piece(byte[] data, long offset, long length) {
			this.data = data;
			this.offset = offset;
			this.length = length;
		}
	}
}
