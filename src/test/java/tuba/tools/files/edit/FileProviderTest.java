/*
 * Tests FileProvider with no Android runtime: replace edits of any length, undo, reading past the
 * end, diffs saved and applied, save with progress and cancel, save-as through a copy, and Java
 * serialization. Every test writes ORIGINAL, ten bytes 0 to 9, into a new file of a temporary
 * folder and asserts byte for byte.
 */
package tuba.tools.files.edit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import tuba.tools.files.BlockException;

public class FileProviderTest {

	private static final byte[] ORIGINAL = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9};

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private File file(String name, byte[] bytes) throws Exception {
		File file = folder.newFile(name);
		Files.write(file.toPath(), bytes);
		return file;
	}

	private static byte[] all(FileProvider provider) throws Exception {
		// Asks for five bytes more than the size; the read stops at the end, so this returns
		// exactly the current content.
		return provider.read(0, (int) provider.getSize() + 5);
	}

	/** Overwrite, grow, shrink, then undo one edit at a time, each marking its section. */
	@Test
	public void editsOfAnyLengthAndTheirUndo() throws Exception {
		FileProvider provider = new FileProvider(file("a.bin", ORIGINAL));
		provider.replace(1, 1, new byte[] {11});
		// Bytes 3 and 4 become four bytes, growing the content to 12; the next replace then takes
		// 6, 7, 8 at positions 8 to 10 down to one byte.
		provider.replace(3, 2, new byte[] {33, 33, 33, 33});
		provider.replace(8, 3, new byte[] {88});
		assertArrayEquals(new byte[] {0, 11, 2, 33, 33, 33, 33, 5, 88, 9}, all(provider));
		assertArrayEquals(new byte[] {33, 5}, provider.read(6, 2));
		// A read starting at the end returns an empty array.
		assertEquals(0, provider.read(10, 4).length);

		SkipBlock undone = provider.undo();
		assertEquals(8, undone.getStartPosition());
		// The section runs from start to start plus the replaced length, 8 + 3 = 11, in the
		// restored content.
		assertEquals(11, undone.getEndPosition());
		assertArrayEquals(new byte[] {0, 11, 2, 33, 33, 33, 33, 5, 6, 7, 8, 9}, all(provider));
		undone = provider.undo();
		assertEquals(3, undone.getStartPosition());
		assertEquals(5, undone.getEndPosition());
		assertEquals(10, provider.getSize());
		provider.undo();
		assertArrayEquals(ORIGINAL, all(provider));
		// Undoing every edit returns to an unedited state, not only to equal bytes.
		assertFalse(provider.hasUnsavedData());
		assertFalse(provider.hasDiff());
		// An empty history gives null.
		assertNull(provider.undo());
	}

	/** A diff applied to a copy of the original, over its own unsaved edit, gives the edited bytes. */
	@Test
	public void diffAppliedToCopyGivesEditedBytes() throws Exception {
		FileProvider provider = new FileProvider(file("a.bin", ORIGINAL));
		provider.replace(0, 2, new byte[] {10, 11, 12});
		provider.replace(5, 3, new byte[0]);
		// After the first two edits the content is 10,11,12,2,3,7,8,9, so position 6 is the 8 that
		// becomes 66.
		provider.replace(6, 1, new byte[] {66});
		File diff = new File(folder.getRoot(), "a.bin.diff");
		provider.saveDiff(diff);

		FileProvider copy = new FileProvider(file("b.bin", ORIGINAL));
		copy.replace(0, 1, new byte[] {99});
		// The copy's own 99 at position 0 is overwritten by the diff's first record, so both end
		// equal.
		copy.applyDiff(diff);
		assertArrayEquals(all(provider), all(copy));
		assertTrue(copy.hasDiff());
		copy.undo();
		// One undo takes back only the diff's last record, the 66.
		assertArrayEquals(new byte[] {10, 11, 12, 2, 3, 7, 8, 9}, all(copy));
		// Applying changes the content only; the copy's file keeps ORIGINAL.
		assertArrayEquals(ORIGINAL, Files.readAllBytes(new File(folder.getRoot(), "b.bin").toPath()));
	}

	@Test
	public void badDiffIsBlockExceptionAndChangesNothing() throws Exception {
		FileProvider provider = new FileProvider(file("a.bin", ORIGINAL));
		provider.replace(0, 1, new byte[] {1});
		provider.saveDiff(new File(folder.getRoot(), "good.diff"));
		byte[] good = Files.readAllBytes(new File(folder.getRoot(), "good.diff").toPath());
		// An unsaved edit after the save, so the check below proves a failed apply leaves it too.
		provider.replace(4, 1, new byte[] {44});
		byte[] before = all(provider);

		byte[] truncated = new byte[good.length - 1];
		System.arraycopy(good, 0, truncated, 0, truncated.length);
		byte[] outside = good.clone();
		outside[1] = 1; // the start position is then past the end of the file
		for (byte[] bad : new byte[][] {{0}, truncated, outside}) {
			try {
				// Names hold the length and first byte so each bad file gets a name newFile has
				// not used.
				provider.applyDiff(file("bad" + bad.length + bad[0] + ".diff", bad));
				fail();
			} catch (BlockException expected) {
			}
			assertArrayEquals(before, all(provider));
		}
		try {
			provider.applyDiff(new File(folder.getRoot(), "missing.diff"));
			fail();
		} catch (BlockException expected) {
		}
	}

	/** A replace record comes whole from a stream that hands out one byte a read. */
	@Test
	public void replaceRecordReadFromAShortReadingStream() throws Exception {
		byte[] record = new ReplaceBlock(3, new byte[] {7, 8, 9}, 42).toBytes();
		// The stream starts one byte into the record, so read takes it from the second byte on;
		// the override hands out at most one byte per call, so read must keep reading until it has
		// every byte.
		ReplaceBlock block = ReplaceBlock.read(new ByteArrayInputStream(record, 1, record.length - 1) {
			@Override
			public synchronized int read(byte[] b, int off, int len) {
				return super.read(b, off, Math.min(len, 1));
			}
		});
		assertArrayEquals(record, block.toBytes());
	}

	@Test
	public void saveWritesTheFileWithProgress() throws Exception {
		File file = file("a.bin", ORIGINAL);
		FileProvider provider = new FileProvider(file);
		provider.replace(2, 1, new byte[] {22, 22});
		List<Integer> progress = new ArrayList<Integer>();
		provider.setProgressListener(progress::add);
		provider.save();

		byte[] saved = {0, 1, 22, 22, 3, 4, 5, 6, 7, 8, 9};
		assertArrayEquals(saved, Files.readAllBytes(file.toPath()));
		assertEquals(0, (int) progress.get(0));
		assertEquals(100, (int) progress.get(progress.size() - 1));
		assertFalse(provider.hasUnsavedData());
		// Saving clears the undo history, so nothing is left to undo.
		assertNull(provider.undo());
		assertArrayEquals(saved, all(provider));
		// Only a.bin remains in the folder: no working file is left behind.
		assertEquals(1, folder.getRoot().list().length);
	}

	@Test
	public void cancelledSaveLeavesTheFile() throws Exception {
		File file = file("a.bin", ORIGINAL);
		FileProvider provider = new FileProvider(file);
		provider.replace(2, 1, new byte[] {22, 22});
		// Cancels at the very first progress report.
		provider.setProgressListener(p -> provider.cancel());
		provider.save();

		assertArrayEquals(ORIGINAL, Files.readAllBytes(file.toPath()));
		assertTrue(provider.hasUnsavedData());
		// The cancelled save also leaves no other file.
		assertEquals(1, folder.getRoot().list().length);
	}

	/** Save as: a copy pointed at another file writes there; the document keeps its file and edits. */
	@Test
	public void saveAsLeavesTheDocument() throws Exception {
		File file = file("a.bin", ORIGINAL);
		FileProvider provider = new FileProvider(file);
		provider.replace(9, 1, new byte[] {99, 99});
		byte[] edited = all(provider);
		File target = new File(folder.getRoot(), "b.bin");

		// The copy constructor leaves the document to itself: the new target and write() affect
		// only the copy.
		FileProvider copy = new FileProvider(provider);
		copy.setFile(target);
		copy.write();
		assertArrayEquals(edited, Files.readAllBytes(target.toPath()));
		assertArrayEquals(ORIGINAL, Files.readAllBytes(file.toPath()));
		assertEquals(file.getPath(), provider.getFileName());
		assertTrue(provider.hasUnsavedData());
		assertArrayEquals(edited, all(provider));
	}

	/** Open files survive recreation: the provider goes through serialization with its edits. */
	@Test
	public void serializedWithItsEdits() throws Exception {
		FileProvider provider = new FileProvider(file("a.bin", ORIGINAL));
		provider.replace(0, 1, new byte[] {5, 5});
		// A read before serializing, so the provider goes through after serving data.
		provider.read(0, 4);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		new ObjectOutputStream(bytes).writeObject(provider);
		FileProvider restored = (FileProvider) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
		assertArrayEquals(all(provider), all(restored));
		// The edit history survives too.
		assertTrue(restored.undo() != null);
		assertArrayEquals(ORIGINAL, all(restored));
	}
}
