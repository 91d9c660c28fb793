import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Makes every resource the game loads, as placeholders: flat one-colour PNGs of the sizes the
 * code draws, a silent MIDI tune, the sprite table and list, the five maps, and the packs in the
 * format ResourcePack reads. Run by the build with the JDK's source launcher:
 * java tools/MakeResources.java <output folder>
 */
public class MakeResources {

	static File out;

	public static void main(String[] args) throws IOException {
		out = new File(args[0]);
		// Creates the output folder if it is missing.
		out.mkdirs();

		write("logo.png", png(120, 60, 0x203080));
		write("sp.png", png(200, 120, 0x306090));
		int[][] intro = { { 170, 200 }, { 60, 200 }, { 60, 60 }, { 60, 60 }, { 100, 40 }, { 100, 40 },
				{ 80, 40 }, { 80, 40 }, { 50, 50 }, { 50, 50 }, { 50, 50 } };
		for (int i = 0; i < intro.length; i++) {
			// Writes 0.png to 10.png, one per size pair, each a slightly different colour.
			write(i + ".png", png(intro[i][0], intro[i][1], 0x405070 + i * 0x101008));
		}
		// Header chunk (format 0, one track, 96 ticks a beat) and a track holding only its end.
		write("bg.mid", new byte[] { 'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96, 'M', 'T', 'r', 'k', 0, 0, 0, 4,
				0, (byte) 0xff, 0x2f, 0 });

		// LinkedHashMap keeps insertion order, which becomes both the index order and the body
		// order of the pack.
		Map<String, byte[]> m = new LinkedHashMap<>();
		m.put("list.png", png(12, 12, 0x808080));
		m.put("m0.png", png(12, 12, 0xffff00));
		m.put("m1.png", png(12, 12, 0xffff00));
		m.put("load0.png", png(130, 10, 0x404040));
		m.put("load1.png", png(130, 10, 0x00c000));
		m.put("role.png", png(20, 20, 0x3060c0));
		m.put("hp.png", png(72, 8, 0xff0000));
		m.put("spr.spr", spriteTable());
		m.put("spr.sps", spriteList());
		frames(m, "hero", 16, 30, 35, 0x2040ff);
		frames(m, "rf", 8, 8, 8, 0xffff40);
		m.put("of0.png", png(8, 8, 0xff8000));
		m.put("pf0.png", png(8, 8, 0xff40ff));
		m.put("ef0.png", png(10, 10, 0x40ffff));
		pack("m.pak", m);

		Map<String, byte[]> co = new LinkedHashMap<>();
		frames(co, "bomb", 5, 40, 40, 0xff6000);
		frames(co, "nf", 4, 6, 6, 0xff2020);
		frames(co, "mf", 4, 6, 6, 0xff2080);
		co.put("sf0.png", png(8, 8, 0xff0000));
		co.put("bf0.png", png(8, 8, 0xc00000));
		co.put("bf1.png", png(40, 40, 0xff4000));
		frames(co, "shan", 2, 30, 30, 0x808000);
		String[] icons = { "fst0.png", "snd0.png", "thd0.png", "fth0.png" };
		for (int i = 0; i < icons.length; i++) {
			co.put(icons[i], png(23, 92, 0x00a000 + i * 0x300030));
		}
		frames(co, "sa", 4, 30, 35, 0xc03030);
		frames(co, "sb", 4, 30, 35, 0xa04040);
		frames(co, "sc", 4, 30, 35, 0x903060);
		frames(co, "ba", 3, 100, 70, 0x800080);
		frames(co, "bb", 3, 100, 70, 0x600060);
		co.put("xa0.png", png(30, 30, 0x906030));
		co.put("xb0.png", png(30, 30, 0x707070));
		co.put("xc0.png", png(30, 30, 0x607030));
		co.put("xd0.png", png(30, 30, 0x305070));
		co.put("obj0.png", png(30, 30, 0x505000));
		pack("co.pak", co);

		// Exit cells, start cells and spawns stay floor; walls are obstacle tiles with a negative number.
		Map<String, byte[]> level0 = new LinkedHashMap<>();
		level0.put("0.map", map(20, 24, new int[][] { { 7, 15 }, { 8, 15 }, { 12, 5 }, { 13, 5 } }));
		level0.put("boss1.map", map(7, 8, new int[0][]));
		pack("0.pak", level0);
		Map<String, byte[]> level2 = new LinkedHashMap<>();
		level2.put("1.map", map(19, 25, new int[][] { { 12, 12 }, { 12, 13 }, { 3, 10 }, { 4, 10 } }));
		pack("1.pak", level2);
		Map<String, byte[]> level3 = new LinkedHashMap<>();
		level3.put("2.map", map(24, 28, new int[][] { { 17, 18 }, { 18, 18 }, { 12, 20 }, { 13, 20 } }));
		level3.put("boss2.map", map(7, 9, new int[0][]));
		pack("2.pak", level3);

		String[] prefixes = { "d1", "d2", "d0" };
		int[] counts = { 96, 78, 108 };
		for (int set = 0; set < 3; set++) {
			for (int part = 0; part < 3; part++) {
				Map<String, byte[]> tiles = new LinkedHashMap<>();
				// Thirty tiles a pack, and the third pack takes the rest. Set 0 with 96 tiles: M0
				// holds d1_1..d1_30, M1 31..60, M2 61..96.
				int last = part < 2 ? part * 30 + 30 : counts[set];
				for (int n = part * 30 + 1; n <= last; n++) {
					tiles.put(prefixes[set] + "_" + n + ".png", png(36, 36, n % 2 == 0 ? 0x604020 : 0x406040));
				}
				// Pack numbers run M0 to M8 as set*3+part.
				pack("M" + (set * 3 + part) + ".pak", tiles);
			}
		}
	}

	/**
	 * Per type: unused, maxSpeed, hp, frameCount, cycle, moveStep, attackRange, firePower,
	 * damage, hitOffsetX, hitOffsetY, shadowW, shadowH, maxImageIndex.
	 */
	static byte[] spriteTable() throws IOException {
		// maxImageIndex is the frame count minus one: 16 hero images give 15; the soldiers' four
		// images give 3.
		int[] hero = { 0, 0, 1000, 3, 1, 4, 0, 15, 0, 4, 25, 22, 8, 15 };
		int[] soldier = { 0, 2, 100, 1, 1, 2, 4, 2, 0, 4, 26, 22, 8, 3 };
		int[] soldier3 = { 0, 3, 120, 1, 1, 2, 4, 2, 0, 4, 26, 22, 8, 3 };
		int[] boss4 = { 0, 2, 2000, 1, 1, 2, 0, 1, 0, 20, 60, 60, 10, 2 };
		int[] boss5 = { 0, 2, 2500, 1, 1, 2, 0, 1, 0, 20, 60, 60, 10, 2 };
		int[] crate = { 0, 0, 100, 1, 1, 0, 0, 0, 0, 4, 22, 22, 8, 0 };
		// Fifteen rows, one for each name and image pair in spriteList, in the same order.
		int[][] types = { hero, soldier, soldier, soldier3, boss4, boss5, crate, crate, crate, crate,
				pickup(0), pickup(1), pickup(2), pickup(3), crate };
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream data = new DataOutputStream(bytes);
		// A short count, then 14 shorts a type: 2 + 15*14*2 = 422 bytes.
		data.writeShort(types.length);
		for (int[] type : types) {
			for (int value : type) {
				data.writeShort(value);
			}
		}
		return bytes.toByteArray();
	}

	static int[] pickup(int weapon) {
		// The weapon number goes in the second column.
		return new int[] { 0, weapon, 1, 1, 1, 0, 0, 0, 0, 0, 14, 23, 18, 0 };
	}

	static byte[] spriteList() {
		// Leading byte order mark, which loadText drops; names and images alternate, each followed
		// by '|'.
		String list = "\ufeff英雄|hero0.png|士兵甲|sa0.png|士兵乙|sb0.png|士兵丙|sc0.png|机甲头目|ba0.png|变形头目|bb0.png"
				+ "|木箱|xa0.png|铁箱|xb0.png|弹药箱|xc0.png|补给箱|xd0.png|单发枪|fst0.png|三发枪|snd0.png|五发枪|thd0.png"
				+ "|散射枪|fth0.png|油桶|obj0.png|";
		return list.getBytes(java.nio.charset.StandardCharsets.UTF_8);
	}

	/** Columns, rows, tile width and height, then per cell row by row a terrain and an obstacle byte. */
	static byte[] map(int cols, int rows, int[][] walls) {
		// Columns and rows take one byte each. A 20 by 24 map is 4 + 480*2 = 964 bytes.
		byte[] map = new byte[4 + cols * rows * 2];
		map[0] = (byte) cols;
		map[1] = (byte) rows;
		map[2] = 36;
		map[3] = 36;
		for (int i = 0; i < cols * rows; i++) {
			// Every cell gets terrain 1; obstacle bytes stay 0 except at walls.
			map[4 + i * 2] = 1;
		}
		for (int[] wall : walls) {
			// Pairs are {column, row}. Wall {7, 15} in 20 columns sets byte 4 + (15*20+7)*2 + 1 =
			// 619.
			map[4 + (wall[1] * cols + wall[0]) * 2 + 1] = -2;
		}
		return map;
	}

	static void frames(Map<String, byte[]> pack, String name, int count, int width, int height, int rgb)
			throws IOException {
		for (int i = 0; i < count; i++) {
			pack.put(name + i + ".png", png(width, height, rgb));
		}
	}

	static byte[] png(int width, int height, int rgb) throws IOException {
		// TYPE_INT_RGB has no alpha, so every placeholder is fully opaque.
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				image.setRGB(x, y, rgb);
			}
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ImageIO.write(image, "png", bytes);
		return bytes.toByteArray();
	}

	/**
	 * Int total size, int index size, int entry count; the index holds per entry a 4-byte size and
	 * the name, each ending in 0x0d; the entries follow in index order.
	 */
	static void pack(String name, Map<String, byte[]> entries) throws IOException {
		ByteArrayOutputStream index = new ByteArrayOutputStream();
		DataOutputStream indexData = new DataOutputStream(index);
		List<byte[]> bodies = new ArrayList<>();
		int bodySize = 0;
		for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
			indexData.writeInt(entry.getValue().length);
			// writeBytes keeps only the low byte of each char, so names must be ASCII.
			indexData.writeBytes(entry.getKey());
			indexData.writeByte(0x0d);
			bodies.add(entry.getValue());
			bodySize += entry.getValue().length;
		}
		ByteArrayOutputStream file = new ByteArrayOutputStream();
		DataOutputStream fileData = new DataOutputStream(file);
		// The total counts the 12 header bytes of the three ints written here.
		fileData.writeInt(12 + index.size() + bodySize);
		fileData.writeInt(index.size());
		fileData.writeInt(entries.size());
		index.writeTo(file);
		for (byte[] body : bodies) {
			file.write(body);
		}
		write(name, file.toByteArray());
	}

	static void write(String name, byte[] data) throws IOException {
		Files.write(new File(out, name).toPath(), data);
	}
}
