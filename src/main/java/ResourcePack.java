/*
 * Loads a packed resource file from the classpath into memory and serves named entries from it as
 * images, UTF-8 text or possibly decompressed bytes. The file holds three big-endian ints (total
 * length, index length, entry count), then an index of size-plus-name records, then one data block
 * with the entries back to back. parseIndex turns the index into parallel name, size and offset
 * arrays, and each lookup goes through findEntry before slicing data. loaded reports whether
 * reading succeeded. unload drops the arrays, so it must come after the last lookup.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public class ResourcePack {
	private byte[][] entryNames;
	private short[] entrySizes; // 元素大小
	public int[] entryOffsets; // 元素偏移
	public byte[] data;
	private int indexSize;
	private int entryCount;
	private int totalSize;
	public boolean loaded;

	// 文件头标记：仅当文件头与 markerPacked 完全一致时才解压
	public static final byte[] markerPacked = { 0xA, 0xB, 0xC, 0x21 };

	public static final byte[] markerStored = { 0xA, 0xB, 0xC, 0x2e };

	public ResourcePack(String path) {
		try {
			// Any failure, including a missing resource or a stream that ends early, is swallowed,
			// which leaves loaded false.
			InputStream is = "o".getClass().getResourceAsStream(path);
			this.load(is);
			is.close();
			is = null;

		} catch (Exception e) {

		}
	}

	public void load(InputStream is) {
		if (is == null) {
			return;
		}

		try {
			DataInputStream dis = new DataInputStream(is);
			byte[] buf = new byte[4];
			// 读取负载长度
			dis.readFully(buf);
			this.totalSize = readInt(buf);
			// 读取索引区长度
			dis.readFully(buf);
			this.indexSize = readInt(buf);
			// read file count
			dis.readFully(buf);
			this.entryCount = readInt(buf);
			// read index block

			buf = new byte[indexSize];
			dis.readFully(buf);
			parseIndex(buf);
			// read packet block
			buf = new byte[totalSize - indexSize - 12];
			dis.readFully(buf);
			this.data = buf;

			loaded = true;
		} catch (IOException e) {
			loaded = false;
		}
	}

	public int readInt(byte[] buf) {
		// Big-endian: the first byte keeps its sign and shifts to the top, and the others are
		// masked to 0..255. Bytes 0, 0, 1, 2 give 258.
		return (buf[0] << 24) | ((0xff & buf[1]) << 16) | ((0xff & buf[2]) << 8) | (0xff & buf[3]);
	}

	// 将各个对象置空，通知垃圾回收
	public void unload() {
		entryNames = null;
		entrySizes = null;
		entryOffsets = null;
		data = null;
		System.gc();
	}

	public Image loadImage(String key) {

		Image image = null;
		int fileIndex = findEntry(key);
		if (fileIndex == -1) { // 资源不存在
			return null;
		}
		try {
			// createImage decodes the entry's byte range. A decoding failure is printed and null
			// is returned.
			image = Image.createImage(data, entryOffsets[fileIndex], entrySizes[fileIndex]);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return image;
	}

	public String loadText(String key) {
		String s = null;
		int fileIndex = findEntry(key);

		if (fileIndex == -1) { // 资源不存在
			return null;
		}
		s = decodeUtf8(data, entryOffsets[fileIndex], entrySizes[fileIndex]);
		return s;
	}

	/**
	 * Runs decompress only when the four header bytes equal markerPacked. Any other header returns
	 * the raw entry bytes unchanged.
	 */
	public byte[] loadDecompressed(String key) {

		int fileIndex = findEntry(key);
		if (fileIndex == -1) { // 资源不存在
			return null;
		}
		// The entry is copied so the stream reads from its start. out stays this raw copy unless
		// decompression runs.
		byte[] buf = new byte[entrySizes[fileIndex]];

		System.arraycopy(data, entryOffsets[fileIndex], buf, 0, buf.length);

		byte[] out = buf;
		boolean stored = false;
		ByteArrayInputStream bais = new ByteArrayInputStream(buf);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			byte[] magic = new byte[4];
			// 读取文件头
			bais.read(magic);
			// The first three header bytes are compared first. Only when all match does the fourth
			// byte decide, and both markerStored and any other value there mean the entry is
			// stored.
			for (int i = 2; i >= 0; i--) {
				if (magic[i] != markerPacked[i]) {
					stored = true;
				}
			}
			if (!stored) {
				if (magic[3] == markerPacked[3]) {
					stored = false;
				} else if (magic[3] == markerStored[3]) {
					stored = true;
				} else {
					stored = true;
				}
			}
			// 文件正常解压缩
			if (!stored) {
				// The four header bytes were already read from bais, so decompress sees only the
				// body.
				decompress(bais, baos, 0, 1);
				out = baos.toByteArray();
			}
			bais = null;
			buf = null;
		} catch (Exception e) {
		}

		return out;
	}


	/**
	 * Decodes a flag-byte stream in which each flag byte governs the next eight items, low bit
	 * first. A 1 bit means one literal byte, and a 0 bit means a two-byte reference into a
	 * 4096-byte ring of recent output. Returns the number of bytes written, or -1 when none were.
	 */
	public final int decompress(ByteArrayInputStream iis, ByteArrayOutputStream os, int osLength, int format) {

		// 以下是解压缩时原设置的一些定量，一般认为是一种标准。
		final int N = 4096; // 字典大小
		final int F = 18; // 预读缓冲区大小
		final int THRESHOLD = 2; // 一层缓冲区的偏移门槛
		// ---------------------------------
		// 编码状态
		int state = 0;
		// 文件体读取状态
		final int INIT = 0;
		final int LITERAL = 1;
		final int MATCH = 0x02;
		// ---------------------------------
		int flags = 0; // 标识字，与移位一起使用，用于提取标识字的每位
		int srcPos = 0;
		int dstOff = 0;
		int copyCnt = 0;
		int matchPos = 0;
		int matchLength = 0;

		// Indices are always masked with N-1, so only the first N slots are ever written.
		byte[] slideBuffer = new byte[N + F - 1];

		int bytesTotal = 0;
		int bytesTmp1 = 0;
		int bytesTmp2 = 0;

		if (state == INIT) { // 以N-F开始存放【字典缓冲区】当前位

			// Writing starts at 4078 (N - F). The ring starts zero-filled, and zeros are what
			// references to not-yet-written slots read.
			srcPos = N - F;
			flags = 0;
		}


		// ----------------------------------------------------
		for (;;) {

			// A pending reference is copied one byte per pass. copyCnt runs from 0 through
			// matchLength, so matchLength + 1 bytes come out. Reading the ring while writing it
			// lets a reference repeat bytes it has just produced.
			if (state == MATCH && copyCnt <= matchLength) {
				int trueMatchPos = matchPos + copyCnt & N - 1;
				byte b3 = slideBuffer[trueMatchPos];
				slideBuffer[srcPos++] = b3;
				os.write(b3);
				osLength++;
				srcPos &= N - 1;
				copyCnt++;

				bytesTotal++;
				continue;
			}

			// 每从标识字中读出一个，就判断下一位置标识符，判断是读一字节直接显示还是要分析重叠重复情况
			flags >>>= 1;
			// 如果 flags 用完了（超过位宽），则需要多读取一字节，并置高位0xff00(.... 0000 0000)
			if ((flags & 0x100) == 0) {
				// OR-ing 0xff00 plants eight marker bits above the flag byte. After eight right
				// shifts bit 8 becomes zero, which is when the next flag byte is read.
				bytesTmp1 = iis.read();
				if (bytesTmp1 == -1) {
					break;
				}
				flags = bytesTmp1 | 0xff00;
			}

			// 如果标识字当前标志为1，则表示当前字节直接显示，否则分析
			if ((flags & 1) == 1) {

				bytesTmp1 = iis.read();

				if (bytesTmp1 == -1) {
					break;
				}
				// 将字节写入字典缓冲区和目标输出中，字典写入位置增加1
				slideBuffer[srcPos++] = (byte) bytesTmp1;
				// 将缓冲区超过字典的限制位操作
				srcPos &= N - 1;
				os.write((byte) bytesTmp1);
				osLength++;
				state = LITERAL;
				bytesTotal++;
				continue;
			}
			// 需获得在字典中的位置和长度信息
			bytesTmp1 = iis.read();
			if (bytesTmp1 == -1) {
				break;
			}
			bytesTmp2 = iis.read();
			if (bytesTmp2 == -1) {
				break;
			}
			// 计算单位长度和偏移
			matchPos = bytesTmp1 | (bytesTmp2 & 0xf0) << 4;
			matchLength = (bytesTmp2 & 0xf) + THRESHOLD;
			copyCnt = 0;
			state = MATCH;

		}


		if (bytesTotal == 0) {
			return -1;
		} else {
			return bytesTotal;
		}
	}

	// 根据名称查找对应的文件
	public int findEntry(String key) {
		// The key is trimmed and its first byte is dropped before comparing, so a key such as "/x"
		// matches the stored name "x". Returns the first matching index, or -1 after printing a
		// not-found line.
		byte[] b = key.trim().getBytes();
		int i = 0;
		int found = 0;
		for (i = 0; i < entryOffsets.length; i++) {
			if (nameMatches(i, b)) {
				found = i;
				break;
			}
		}
		if (i == entryOffsets.length) {
			System.out.println(key + " not found");
			found = -1;
		}
		return found;
	}


	private boolean nameMatches(int index, byte[] b) {
		// 首先判断长度是否相同
		if (b.length - 1 != entryNames[index].length) {
			return false;
		}
		// 其次判断文件名字是否相同
		for (int i = 1; i < b.length; i++) {
			if (b[i] != entryNames[index][i - 1]) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Each record is a four-byte size followed by the name, ended by byte 0x0d or by the end of
	 * the block. Offsets are running sums of sizes in index order, so sizes 100 and 250 give
	 * offsets 0 and 100. Sizes are kept as short, so an entry must stay under 32768 bytes.
	 */
	private void parseIndex(byte[] indexData) {

		entryNames = new byte[entryCount][];
		entryOffsets = new int[entryCount];
		entrySizes = new short[entryCount];

		int lineStart = 0;
		int offset = 0;
		int entryIndex = 0;
		int nameLength = 0;
		for (int i = 0; i < indexData.length; ++i) {
			if (indexData[i] == 0x0d || i == indexData.length - 1) {
				nameLength = i - lineStart - 4;
				if (nameLength > 0) {
					entrySizes[entryIndex] = (short) ((indexData[lineStart] << 24) | (indexData[lineStart + 1] << 16)
							| (indexData[lineStart + 2] << 8) | (0xff & indexData[lineStart + 3]));
					entryOffsets[entryIndex] = offset;
					offset += entrySizes[entryIndex];
					entryNames[entryIndex] = new byte[nameLength];
					for (int j = 0; j < nameLength; ++j) {
						entryNames[entryIndex][j] = indexData[lineStart + 4 + j];
					}
					lineStart = i + 1;
					++entryIndex;
				}
			}
		}
	}

	// UTF-8 解码
	public static String decodeUtf8(byte[] bytes, int offset, int length) {
		// Picks a one-, two- or three-byte sequence from the lead byte's 0x80 and 0x20 bits. The
		// char buffer is always large enough, since each byte yields at most one char. Example: E4
		// B8 AD give (4 << 12) + (0x38 << 6) + 0x2D = 0x4E2D.
		char[] chars = new char[length * 2];
		int pos = 0;
		int count = 0;

		while (pos < length) {
			try {
				char ch;
				if ((bytes[pos + offset] & 0x80) != 0) {
					if ((bytes[pos + offset] & 0x20) != 0) {
						ch = (char) ((char) (bytes[pos + offset] & 0xf) << 12);
						ch += (char) ((char) (bytes[pos + 1 + offset] & 0x3f) << 6);
						ch += (char) bytes[pos + 2 + offset] & 0x3f;
						pos += 3;
					} else {
						ch = (char) ((char) (bytes[pos + offset] & 0x1f) << 6);
						ch += (char) bytes[pos + 1 + offset] & 0x3f;
						pos += 2;
					}
				} else {
					ch = (char) bytes[pos + offset];
					pos++;
				}
				chars[count++] = ch;
			} catch (Exception e) {
			}
		}
		// Skips a leading byte order mark.
		int first = count > 0 && chars[0] == '\ufeff' ? 1 : 0;
		return new String(chars, first, count - first);
	}
}
