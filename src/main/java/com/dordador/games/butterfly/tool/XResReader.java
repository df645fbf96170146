package com.dordador.games.butterfly.tool;

import com.dordador.games.butterfly.start.MainBtf;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the table of a pak file:
 * int32 count, then count times (uint16 name length, UTF-8 name,
 * int32 offset, int32 size), then the bodies, every byte XOR 0x5A.
 * All integers big-endian; offsets from the start of the pak.
 */
public class XResReader {
	/**
	 * XOR with the same key undoes itself, so one routine serves both ways.
	 */
	public static final int KEY = 0x5A;

	public static String pakPath = null;

	public static FileEntry[] fileTable = new FileEntry[0];

	/** the names of fileTable, same order */
	public static List<String> tableNames = new ArrayList<String>();

	/**
	 * Offset and size are in bytes, with the offset counted from the start of the pak.
	 */
	public static class FileEntry {
		private int offSet;
		private int size;

		public FileEntry(int offSet, int size) {
			this.offSet = offSet;
			this.size = size;
		}

		public int getOffSet() {
			return offSet;
		}

		public int getSize() {
			return size;
		}
	}

	/**
	 * indexes the pak at pakPath; the index is empty when there is no such file
	 */
	public static void init() {
		// Cleared first, so a missing or unreadable pak leaves an empty index rather than the
		// previous one.
		destroy();
		File file = new File(pakPath);
		if (!file.exists()) {
			return;
		}
		try {
			InputStream is = new BufferedInputStream(new FileInputStream(file));
			try {
				readTable(is);
			} finally {
				is.close();
			}
		} catch (IOException e) {
			LogHelper.D.e("pak err:" + pakPath, e);
			destroy();
		}
	}

	/**
	 * indexes assets/btfs.pak
	 */
	public static void initData() throws IOException {
		destroy();
		InputStream is = MainBtf.getInstance().getAssets().open("btfs.pak");
		readTable(is);
		is.close();
	}

	private static void readTable(InputStream is) throws IOException {
		DataInputStream in = new DataInputStream(is);
		int count = in.readInt();
		FileEntry[] table = new FileEntry[count];
		List<String> names = new ArrayList<String>(count);
		for (int i = 0; i < count; i++) {
			// The name length is unsigned, 0..65535. An entry named "a.png" takes 2 + 5 + 4 + 4 =
			// 15 bytes of table.
			byte[] name = new byte[in.readUnsignedShort()];
			in.readFully(name);
			names.add(new String(name, "UTF-8"));
			int offSet = in.readInt();
			int size = in.readInt();
			table[i] = new FileEntry(offSet, size);
		}
		// Both fields are set only after the whole table is read, so a truncated table
		// (EOFException) never publishes half an index.
		fileTable = table;
		tableNames = names;
	}

	/**
	 * undoes the byte transform of buf[0..len) in place
	 */
	public static void makeBuffer(byte[] buf, int len) {
		// Only buf[0..len) is changed; len must not exceed buf.length.
		for (int i = 0; i < len; i++) {
			buf[i] ^= KEY;
		}
	}

	public static void destroy() {
		fileTable = new FileEntry[0];
		tableNames = new ArrayList<String>();
	}
}
