/*
 * Builds pack files in memory with file() and loads them through ResourcePack.load, then checks
 * the index, the lookups and the three loaders. Entry names are written without a leading slash
 * but looked up with one. One test feeds the stream in reads of at most 1000 bytes, so it passes
 * only if load reads the whole file.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.Test;

/** The pack format: index lines, lookups, texts and LZSS data. */
public class ResourcePackTest {

	static ResourcePack pack(String[] names, byte[][] bodies) throws IOException {
		ResourcePack pack = new ResourcePack("/none.pak");
		pack.load(new ByteArrayInputStream(file(names, bodies)));
		return pack;
	}

	/** A pack file: header, index lines of size and name ending in 0x0d, then the entries. */
	static byte[] file(String[] names, byte[][] bodies) throws IOException {
		ByteArrayOutputStream index = new ByteArrayOutputStream();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		for (int i = 0; i < names.length; i++) {
			new DataOutputStream(index).writeInt(bodies[i].length);
			index.write(names[i].getBytes("UTF-8"));
			index.write(0x0d);
			body.write(bodies[i]);
		}
		ByteArrayOutputStream file = new ByteArrayOutputStream();
		DataOutputStream data = new DataOutputStream(file);
		// Header: the total file length including these three ints (12 bytes), then the index
		// length, then the entry count.
		data.writeInt(12 + index.size() + body.size());
		data.writeInt(index.size());
		data.writeInt(names.length);
		index.writeTo(file);
		body.writeTo(file);
		return file.toByteArray();
	}

	static byte[] bytes(int count, int value) {
		byte[] bytes = new byte[count];
		java.util.Arrays.fill(bytes, (byte) value);
		return bytes;
	}

	@Test
	public void indexLinesGiveEachEntryItsNameOffsetAndSize() throws IOException {
		// 13 is 0x0d: the size of the first entry ends in the line separator byte.
		ResourcePack pack = pack(new String[] { "a.map", "b.map", "last.map" },
				new byte[][] { bytes(13, 1), bytes(3, 2), bytes(5, 3) });
		assertTrue(pack.loaded);
		assertEquals(0, pack.findEntry("/a.map"));
		assertEquals(1, pack.findEntry("/b.map"));
		assertEquals(2, pack.findEntry("/last.map"));
		// Offsets count from the start of the entries and add up the earlier sizes: 0, then 13,
		// then 13 + 3 = 16.
		assertArrayEquals(new int[] { 0, 13, 16 }, pack.entryOffsets);
		assertArrayEquals(bytes(13, 1), pack.loadDecompressed("/a.map"));
		assertArrayEquals(bytes(5, 3), pack.loadDecompressed("/last.map"));
	}

	@Test
	public void missingNamesAreNotFound() throws IOException {
		ResourcePack pack = pack(new String[] { "ab.png" }, new byte[][] { bytes(4, 0) });
		// Lookups match the whole name with its slash: a prefix, a longer name or the name without
		// the leading slash each give -1.
		assertEquals(-1, pack.findEntry("/a.png"));
		assertEquals(-1, pack.findEntry("/abc.png"));
		assertEquals(-1, pack.findEntry("ab.png"));
		// Each loader returns null for a name that is not in the pack.
		assertNull(pack.loadText("/b.txt"));
		assertNull(pack.loadImage("/b.png"));
		assertNull(pack.loadDecompressed("/b.map"));
	}

	@Test
	public void aPackOver32KbReadInShortPiecesLoadsWhole() throws IOException {
		// The file's size, 0x9c60, has a third byte of 0x80 or more; a jar's stream hands out short reads.
		byte[] file = file(new String[] { "a.map", "b.map" }, new byte[][] { bytes(20000, 1), bytes(20000, 2) });
		ResourcePack pack = new ResourcePack("/none.pak");
		pack.load(new java.io.FilterInputStream(new ByteArrayInputStream(file)) {
			public int read(byte[] b, int off, int len) throws IOException {
				return super.read(b, off, Math.min(len, 1000));
			}
		});
		assertTrue(pack.loaded);
		assertArrayEquals(bytes(20000, 2), pack.loadDecompressed("/b.map"));
	}

	@Test
	public void loadTextDropsOnlyAByteOrderMark() throws IOException {
		ResourcePack pack = pack(new String[] { "spr.sps", "a.txt", "b.txt" },
				new byte[][] { "\ufeff英雄|hero0.png|".getBytes("UTF-8"), "ab".getBytes("UTF-8"), new byte[0] });
		// The leading byte order mark is removed and nothing else is; an empty entry gives the
		// empty string.
		assertEquals("英雄|hero0.png|", pack.loadText("/spr.sps"));
		assertEquals("ab", pack.loadText("/a.txt"));
		assertEquals("", pack.loadText("/b.txt"));
	}

	@Test
	public void loadDecompressedUnpacksOnlyMarkedData() throws IOException {
		// Three literals, then a match that copies four bytes from ring position 4078, where the literals went.
		byte[] packed = { 0x0a, 0x0b, 0x0c, 0x21, 0x07, 'a', 'b', 'c', (byte) 0xee, (byte) 0xf1 };
		// This entry differs from the packed one from its fourth byte on, and it comes back byte
		// for byte as stored.
		byte[] other = { 0x0a, 0x0b, 0x0c, 0x2e, 0x07, 'a' };
		ResourcePack pack = pack(new String[] { "p.map", "o.map" }, new byte[][] { packed, other });
		// The three literals and then the four copied bytes give seven characters.
		assertEquals("abcabca", new String(pack.loadDecompressed("/p.map"), "UTF-8"));
		assertArrayEquals(other, pack.loadDecompressed("/o.map"));
	}
}
