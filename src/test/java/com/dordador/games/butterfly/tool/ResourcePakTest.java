/*
 * Builds a pak in a temporary folder and checks how XResReader indexes it and XResMgr reads from
 * it. With a text entry and a PNG, the PNG is found by name with its size, the text's bytes come
 * back through makeBuffer, and an unknown name gives null. With no file at the path, the index and
 * buffer are empty.
 */
package com.dordador.games.butterfly.tool;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The pak of the handbook's icons as XResReader indexes it and XResMgr decodes it. */
@RunWith(RobolectricTestRunner.class)
public class ResourcePakTest {
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	/** a pak in the documented format: the table, then the bodies XOR 0x5A */
	private File pak(String[] names, byte[][] bodies) throws IOException {
		ByteArrayOutputStream table = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(table);
		// Bodies start after the 4-byte count and the table: each entry takes writeUTF's 2-byte
		// length, the name's bytes and two 4-byte ints. With "notes.txt" (9 bytes) and "380.png"
		// (7 bytes) that is 4 + 19 + 17 = 40, where the first body begins.
		int offset = 4;
		for (String name : names) {
			offset += 2 + name.getBytes("UTF-8").length + 8;
		}
		out.writeInt(names.length);
		for (int i = 0; i < names.length; i++) {
			out.writeUTF(names[i]);
			out.writeInt(offset);
			out.writeInt(bodies[i].length);
			offset += bodies[i].length;
		}
		for (byte[] body : bodies) {
			for (byte b : body) {
				out.write(b ^ 0x5A);
			}
		}
		File file = dir.newFile("butterfly.pak");
		try (FileOutputStream f = new FileOutputStream(file)) {
			f.write(table.toByteArray());
		}
		return file;
	}

	@Test
	public void iconsAreFoundByNameAndUnknownOnesAreNull() throws IOException {
		Bitmap icon = Bitmap.createBitmap(12, 7, Bitmap.Config.ARGB_8888);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		icon.compress(Bitmap.CompressFormat.PNG, 100, png);
		byte[] text = "star".getBytes("UTF-8");
		XResReader.pakPath = pak(new String[] { "notes.txt", "380.png" }, new byte[][] { text, png.toByteArray() })
				.getPath();

		XResReader.init();
		assertEquals(1, XResReader.tableNames.indexOf("380.png"));
		byte[] first = new byte[text.length];
		XResMgr mgr = new XResMgr();
		// The first entry's bytes are copied out of fileBuff at the offset the table gave, and the
		// assert below expects makeBuffer to turn them back into the text in the same array.
		System.arraycopy(mgr.fileBuff, XResReader.fileTable[0].getOffSet(), first, 0, first.length);
		XResReader.makeBuffer(first, first.length);
		assertArrayEquals(text, first);
		Bitmap got = mgr.getImg("380.png");
		assertEquals(12, got.getWidth());
		assertEquals(7, got.getHeight());
		assertNull(mgr.getImg("381.png"));
	}

	@Test
	public void withoutThePackNothingIsIndexed() {
		XResReader.pakPath = new File(dir.getRoot(), "missing.pak").getPath();
		XResReader.init();
		assertEquals(0, XResReader.tableNames.size());
		XResMgr mgr = new XResMgr();
		assertEquals(0, mgr.fileBuff.length);
		assertNull(mgr.getImg("380.png"));
	}
}
