/*
 * Exercises FileLib's handle-based calls the way the engine uses them. fileOpen returns a long
 * handle, or 0 on failure, and reads, writes, seeks, size and close all take that handle. Mode 0
 * reads, 1 appends and 2 creates or empties a file for writing. "data/greeting.txt" opens as an
 * asset, while other relative names and directories resolve under the activity's private "storage"
 * directory.
 */
package com.king.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import com.king.core.activityhelper.ActivityHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class FileLibTest {
	private File storage;

	@Before
	public void setUp() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ActivityHelper.getInstance().init(activity);
		storage = activity.getDir("storage", Context.MODE_PRIVATE);
	}

	private static String read(long handle, int size) {
		byte[] b = new byte[size];
		// fileRead returns the number of bytes it read, so the string takes exactly that many. At
		// the end it returns 0, giving "".
		return new String(b, 0, FileLib.fileRead(handle, b));
	}

	private static void write(String path, int mode, String text) {
		long handle = FileLib.fileOpen(path, mode);
		assertEquals(text.length(), FileLib.fileWrite(handle, text.getBytes()));
		FileLib.flush(handle);
		FileLib.fileClose(handle);
	}

	@Test
	public void engineReadsAnAssetInPiecesWithSeekAndSize() {
		long handle = FileLib.fileOpen("data/greeting.txt", 0);
		// Asset handles start at 10000.
		assertTrue(handle >= 10000);
		// The asset is 40 bytes. After two 8-byte reads, seeking to 24 and reading 8 reaches 32,
		// so a 16-byte request returns only the last 8.
		assertEquals(40, FileLib.fileGetSize(handle));
		assertEquals("Hero RPG", read(handle, 8));
		assertEquals(" Tactics", read(handle, 8));
		assertTrue(FileLib.fileSeek(handle, 24));
		assertEquals("read in ", read(handle, 8));
		// the last piece is clipped at the asset's end
		assertEquals("pieces.\n", read(handle, 16));
		FileLib.fileClose(handle);
		assertEquals(0, FileLib.fileGetSize(handle));
	}

	@Test
	public void engineWritesAppendsReadsAndRemovesStorageFiles() {
		String path = new File(storage, "save.dat").getAbsolutePath();
		write(path, 2, "gold=1");
		write(path, 1, ";xp=9");
		long handle = FileLib.fileOpen(path, 0);
		// "gold=1" (6 bytes) plus the appended ";xp=9" (5 bytes) makes 11. Seeking to 7 skips
		// "gold=1;", so a 64-byte read gets just the 4 bytes left.
		assertEquals(11, FileLib.fileGetSize(handle));
		assertEquals("gold", read(handle, 4));
		assertTrue(FileLib.fileSeek(handle, 7));
		assertEquals("xp=9", read(handle, 64));
		assertEquals("", read(handle, 64));
		FileLib.fileClose(handle);

		// create-write empties what was there
		write(path, 2, "new");
		assertEquals("new", read(FileLib.fileOpen(path, 0), 64));

		assertTrue(FileLib.fileRemove(path));
		assertFalse(FileLib.fileRemove(path));
		// Opening a removed file for reading gives handle 0.
		assertEquals(0, FileLib.fileOpen(path, 0));
	}

	@Test
	public void readOnWriteHandleAndWriteOnReadHandleAreRefused() {
		String path = new File(storage, "log.txt").getAbsolutePath();
		long writer = FileLib.fileOpen(path, 2);
		// A mode-2 handle refuses reads and seeks, returning 0 and false. Read handles and asset
		// handles refuse writes, and a closed handle writes nothing.
		assertEquals(0, FileLib.fileRead(writer, new byte[4]));
		assertFalse(FileLib.fileSeek(writer, 0));
		long reader = FileLib.fileOpen(path, 0);
		assertEquals(0, FileLib.fileWrite(reader, "x".getBytes()));
		assertEquals(0, FileLib.fileWrite(FileLib.fileOpen("data/greeting.txt", 0), "x".getBytes()));
		FileLib.fileClose(writer);
		assertEquals(0, FileLib.fileWrite(writer, "x".getBytes()));
	}

	@Test
	public void directoriesLiveUnderThePrivateStorage() {
		assertTrue(FileLib.directoryCreate("saves"));
		assertTrue(new File(storage, "saves").isDirectory());
		// Creating an existing directory fails, as does a nested path whose parent is missing. A
		// directory that still holds a file cannot be removed.
		assertFalse(FileLib.directoryCreate("saves"));
		assertFalse(FileLib.directoryCreate("maps/world"));
		write(new File(storage, "saves/slot1").getAbsolutePath(), 2, "1");
		assertFalse(FileLib.directoryRemove("saves"));
		assertTrue(FileLib.fileRemove("saves/slot1"));
		assertTrue(FileLib.directoryRemove("saves"));
		assertFalse(new File(storage, "saves").exists());
		// so do relative file names
		write("notes.txt", 2, "hi");
		assertTrue(new File(storage, "notes.txt").isFile());
		assertTrue(FileLib.fileRemove("notes.txt"));
	}
}
