/*
 * Checks the command-line tool end to end by starting Main in a child JVM through run() and
 * asserting on its exit status, its merged console output and the Intel hex file it writes.
 * riscv() builds the usual RISC-V argument list around a config text, while memory(), bytes(),
 * words() and sectionStarts() turn a hex file into an address-to-byte map so that tests can read
 * fields at fixed offsets from the kernel base. Each test gets a fresh temporary directory for the
 * config and the output.
 */
package com.seldedex.multizone;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * Runs Main in a child JVM, as a user does: Log.error ends the process and TargetConfig keeps its
 * settings in statics.
 */
class MainTest {
	/**
	 * JUnit injects a new directory for each test, so zones.cfg and out.hex written by riscv()
	 * never leak between tests.
	 */
	@TempDir
	Path dir;

	record Run(int status, String output) {
	}

	static Run run(String... args) throws Exception {
		// Uses the java launcher of the running JVM and the directory or jar that Main was loaded
		// from as the class path, so the child runs the same build as the test.
		final List<String> command = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", Paths.get(Main.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString(), Main.class.getName()));
		command.addAll(Arrays.asList(args));
		// Stderr is merged into stdout, so output holds errors and normal lines in the order the
		// child wrote them.
		final Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		// All output is read before waitFor(); waiting first could stall a child that fills the
		// pipe buffer.
		final String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		return new Run(process.waitFor(), output);
	}

	Run riscv(String arch, String config, String... zones) throws Exception {
		final Path cfg = Files.writeString(dir.resolve("zones.cfg"), config);
		// Only the E31 arch gets the 32-bit kernel stub; every other arch name gets the 64-bit
		// one.
		final List<String> args = new ArrayList<>(List.of("-a", arch, "-k", arch.equals("E31") ? "stubs/kernel-rv32.hex" : "stubs/kernel-rv64.hex",
				"-c", cfg.toString(), "-o", dir.resolve("out.hex").toString()));
		// With no zone files given, the two example hex zones are used.
		args.addAll(Arrays.asList(zones.length > 0 ? zones : new String[] { "examples/zone1.hex", "examples/zone2.hex" }));
		return run(args.toArray(new String[0]));
	}

	/** The bytes of an Intel hex file by address, in the order the file holds them. */
	static Map<Long, Byte> memory(Path hex) throws IOException {
		final Map<Long, Byte> memory = new LinkedHashMap<>();
		long base = 0;
		// Reads Intel hex records: byte 0 is the data count, bytes 1 and 2 the 16-bit offset, byte
		// 3 the type, and the trailing checksum byte is not checked.
		for (String line : Files.readAllLines(hex)) {
			final byte[] record = HexFormat.of().parseHex(line.substring(1));
			final long offset = ((record[1] & 0xff) << 8) | (record[2] & 0xff);
			// A type 4 record sets the upper 16 address bits, e.g. ":02000004404377" makes the
			// base 0x40430000.
			if (record[3] == 4) base = ((long) ((record[4] & 0xff) << 8) | (record[5] & 0xff)) << 16;
			// Only type 0 data records add bytes; other types, such as end of file or start
			// address, are skipped.
			if (record[3] == 0) for (int i = 0; i < record[0]; i++) memory.put(base + offset + i, record[4 + i]);
		}
		return memory;
	}

	static byte[] bytes(Map<Long, Byte> memory, long address, int length) {
		final byte[] bytes = new byte[length];
		// An address the file does not hold returns null, and unboxing it throws, which fails the
		// test.
		for (int i = 0; i < length; i++) bytes[i] = memory.get(address + i);
		return bytes;
	}

	/** Little-endian words of the given size (4 or 8 bytes). */
	static long[] words(Map<Long, Byte> memory, long address, int size, int count) {
		final ByteBuffer buffer = ByteBuffer.wrap(bytes(memory, address, size * count)).order(ByteOrder.LITTLE_ENDIAN);
		final long[] words = new long[count];
		// Size 4 reads an unsigned 32-bit word; any other size reads 64 bits.
		for (int i = 0; i < count; i++) words[i] = size == 4 ? Integer.toUnsignedLong(buffer.getInt()) : buffer.getLong();
		return words;
	}

	/** Addresses where a run of consecutive bytes starts, in file order. */
	static List<Long> sectionStarts(Map<Long, Byte> memory) {
		final List<Long> starts = new ArrayList<>();
		// Starting at -2 makes the first address, even 0, begin a run, since it can't equal
		// previous + 1.
		long previous = -2;
		for (long address : memory.keySet()) {
			if (address != previous + 1) starts.add(address);
			previous = address;
		}
		return starts;
	}

	@Test
	void configuresA32BitRiscVTarget() throws Exception {
		// a separator line of '#' only is a comment too
		final Run run = riscv("E31", "#####\n" + Files.readString(Paths.get("examples/e31.cfg")));
		assertEquals(0, run.status(), run.output());
		assertTrue(run.output().contains("Loader : section 0 address 0x40400000 size 0x0000010c"), run.output());
		assertTrue(run.output().contains("Zone 2 : section 1 address 0x40428000 size 0x00000018"), run.output());

		final List<String> lines = Files.readAllLines(dir.resolve("out.hex"));
		// The last two records are a type 5 start address 0x40400000 and the end-of-file record.
		assertEquals(List.of(":040000054040000077", ":00000001FF"), lines.subList(lines.size() - 2, lines.size()));
		final Map<Long, Byte> memory = memory(dir.resolve("out.hex"));
		assertEquals(List.of(0x40400000L, 0x40410000L, 0x40420000L, 0x40428000L), sectionStarts(memory));
		assertArrayEquals(bytes(memory(Paths.get("examples/zone2.hex")), 0x40428000L, 24), bytes(memory, 0x40428000L, 24));

		final long k = 0x40400000L;
		// 32768 Hz times 0.01 s is 327.68, which the tool stores as 327.
		assertEquals(327, words(memory, k + 36, 8, 1)[0]); // 10 ms at 32768 Hz
		assertArrayEquals(new long[] { 0x40410000L, 0x40420000L, 0, 0 }, words(memory, k + 44, 4, 4));
		assertArrayEquals(new long[] { 0x30000L, 0x40000L, 0, 0 }, words(memory, k + 60, 4, 4));
		// zone 1: NAPOT rx, NAPOT rw, NA4 rw
		assertArrayEquals(new long[] { 0x00131b1dL, 0, 0x10105fffL, 0x200009ffL, 0x04004c00L, 0, 0, 0, 0, 0 }, words(memory, k + 76, 4, 10));
		// zone 2: NAPOT rx, TOR rw over two entries, NAPOT r
		assertArrayEquals(new long[] { 0x190b001dL, 0, 0x10109fffL, 0x20001000L, 0x20001600L, 0x0400481fL, 0, 0, 0, 0 }, words(memory, k + 116, 4, 10));
		assertArrayEquals(new long[20], words(memory, k + 156, 4, 20));
		assertArrayEquals(new long[] { 0x20010000L, 0, 0, 0 }, words(memory, k + 236, 4, 4));
		assertArrayEquals(new long[] { 0x10000L, 0x10000L, 0, 0 }, words(memory, k + 252, 4, 4));

		// the hash slot holds the SHA-256 of what follows it, each word rotated left by 1, 3, ... 15
		final ByteBuffer digest = ByteBuffer.wrap(MessageDigest.getInstance("SHA-256").digest(bytes(memory, k + 36, 268 - 36)));
		final long[] slot = words(memory, k + 4, 4, 8);
		// ByteBuffer reads the digest big-endian, so slot word i is the i-th 32-bit chunk of the
		// digest rotated left by 2i + 1 bits.
		for (int i = 0; i < 8; i++) assertEquals(Integer.toUnsignedLong(Integer.rotateLeft(digest.getInt(), 2 * i + 1)), slot[i]);
	}

	@Test
	void keepsTheAddressesOfAKernelWithSeveralSectionsAndOfAZoneCrossingA64kBoundary() throws Exception {
		final List<String> kernel = new ArrayList<>(Files.readAllLines(Paths.get("stubs/kernel-rv32.hex")));
		// a second section at 0x40500000 ahead of the start address record
		kernel.addAll(kernel.size() - 2, List.of(":0200000440506A", ":0400000000000000FC"));
		// Sixteen bytes 0x00 to 0x0F end at 0x4043FFFF, then the base moves to 0x40440000 for
		// bytes 0x10 to 0x4F, so the zone crosses a 64K boundary.
		final Path zone = Files.write(dir.resolve("zone.hex"), List.of(":02000004404377", ":10FFF000000102030405060708090A0B0C0D0E0F89",
				":02000004404476", ":10000000101112131415161718191A1B1C1D1E1F78", ":10001000202122232425262728292A2B2C2D2E2F68",
				":10002000303132333435363738393A3B3C3D3E3F58", ":10003000404142434445464748494A4B4C4D4E4F48", ":00000001FF"));
		final Path out = dir.resolve("out.hex");
		final Run run = run("-a", "E31", "-k", Files.write(dir.resolve("kernel.hex"), kernel).toString(), "-c", "examples/e31.cfg",
				"-o", out.toString(), "examples/zone1.hex", zone.toString());
		assertEquals(0, run.status(), run.output());
		final List<String> lines = Files.readAllLines(out);
		// The start address stays the kernel's first section even though the kernel now has a
		// second one.
		assertEquals(":040000054040000077", lines.get(lines.size() - 2));
		final byte[] expected = new byte[0x50];
		for (int i = 0; i < expected.length; i++) expected[i] = (byte) i;
		assertArrayEquals(expected, bytes(memory(out), 0x4043fff0L, 0x50));
	}

	@Test
	void takesTheValueOfAnOptionEndingInEqualsFromTheNextArgument() throws Exception {
		final Run run = run("-a=", "E31", "-k=", "stubs/kernel-rv32.hex", "-c=", "examples/e31.cfg", "-o=", dir.resolve("out.hex").toString(),
				"examples/zone1.hex", "examples/zone2.hex");
		assertEquals(0, run.status(), run.output());
		// Only the two zone files count as zones, so none of the option values that follow an
		// "-x=" argument was read as a zone file.
		assertFalse(run.output().contains("Zone 3"), run.output());
	}

	@Test
	void configuresA64BitRiscVTargetWithSeveralHarts() throws Exception {
		final Run run = riscv("U540", Files.readString(Paths.get("examples/u540.cfg")));
		assertEquals(0, run.status(), run.output());
		final Map<Long, Byte> memory = memory(dir.resolve("out.hex"));
		final long k = 0x80000000L;
		// Only checks that a hash was written into the eight 64-bit slot words.
		assertFalse(Arrays.equals(new long[8], words(memory, k + 8, 8, 8)), "hash slot");
		// 32768 Hz times 0.005 s is 163.84, stored as 163.
		assertEquals(163, words(memory, k + 72, 8, 1)[0]); // 5 ms at 32768 Hz
		assertArrayEquals(new long[] { 0x40410000L, 0x40420000L, 0, 0 }, words(memory, k + 80, 8, 4));
		assertArrayEquals(new long[] { 0x10800L, 0x180000L, 0, 0 }, words(memory, k + 112, 8, 4));
		// all eight pmpcfg bytes sit in the first word, the second is zero
		assertArrayEquals(new long[] { 0x1b1fL, 0, 0x10105fffL, 0x200009ffL, 0, 0, 0, 0, 0, 0 }, words(memory, k + 144, 8, 10));
		assertArrayEquals(new long[] { 0x0b001dL, 0, 0x10109fffL, 0x20001000L, 0x20001600L, 0, 0, 0, 0, 0 }, words(memory, k + 224, 8, 10));
		assertArrayEquals(new long[] { 0x20010000L, 0, 0, 0 }, words(memory, k + 464, 8, 4));
		assertArrayEquals(new long[] { 0x10000L, 0x10000L, 0, 0 }, words(memory, k + 496, 8, 4));
		// one record a hart id: hart 0 is left as it was, harts 1 and 2 share a spec, hart 3 has none
		final long[] shared = { 0x1fL, 0, 0x2005ffffL, 0, 0, 0, 0, 0, 0, 0 };
		// The per-hart records are 80 bytes apart (ten 8-byte words), so hart n starts at k + 528
		// + 80n; hart 0 still holds the tag text there.
		assertEquals("/hart_pmp_tbl/", new String(bytes(memory, k + 528, 14), StandardCharsets.US_ASCII));
		assertArrayEquals(shared, words(memory, k + 608, 8, 10));
		assertArrayEquals(shared, words(memory, k + 688, 8, 10));
		assertArrayEquals(new long[10], words(memory, k + 768, 8, 10));
		assertArrayEquals(new long[] { 0x130b00L, 0, 0x20080000L, 0x20080600L, 0x04004c00L, 0, 0, 0, 0, 0 }, words(memory, k + 848, 8, 10));
	}

	@Test
	void configuresAnArmV7mTargetFromElfZones() throws Exception {
		final Path out = dir.resolve("out.hex");
		// Zone files come before -o, so options and file arguments may be mixed.
		final Run run = run("-a", "STM32F767", "-k", "stubs/kernel-armv7m.hex", "-c", "examples/stm32f767.cfg",
				"examples/zone1.elf", "examples/zone2.elf", "-o", out.toString());
		assertEquals(0, run.status(), run.output());
		final Map<Long, Byte> memory = memory(out);
		// .text, .rodata and .data (loaded from flash after .rodata) of each zone
		assertEquals(List.of(0x08000000L, 0x08002000L, 0x08008000L), sectionStarts(memory));
		final HexFormat hex = HexFormat.of().withUpperCase();
		// Compares 0x48 bytes as uppercase hex; each pair ending in DF is a little-endian Thumb
		// SVC halfword of the form ArmV7mImage.finish() writes, e.g. "96DF" is 0xDF96, SVC #0x96.
		assertEquals("96DF92DF95DF91DF97DF93DF" + "90DF108390DF088080DF108881DF1188" + "98DF99DF9ADF03809BDF0280"
				+ "034804490A6801320A60FFF7E5BF0000" + "72B630BF00200020" + "EFF31083" + "78563412",
				hex.formatHex(bytes(memory, 0x08002000L, 0x48)));

		final long k = 0x08000000L;
		assertArrayEquals(new long[] { 0x08002000L, 0x08008000L, 0, 0 }, words(memory, k + 52, 4, 4));
		// 128-bit irq masks, high half first: zone 1 has irqs 16 and 100
		assertArrayEquals(new long[] { 1L << 36, 1L << 16, 0, 1L << 17 }, words(memory, k + 68, 8, 4));
		// zone 1: 0x08002000 size 0x6000 takes a 32K window at 0x08000000 with subregions 0 and 1 disabled
		assertArrayEquals(new long[] { 0x08000010L, 0x0200031dL, 0x20002011L, 0x13000019L, 0x40011012L, 0x13000013L, 0x13, 0 },
				words(memory, k + 132, 4, 8));
		// The zone 2 record sits 64 bytes after zone 1's, at k + 196.
		assertArrayEquals(new long[] { 0x08008010L, 0x0200001dL, 0x20004011L, 0x13000019L, 0x12, 0 }, words(memory, k + 196, 4, 6));
		assertArrayEquals(new long[] { 0x6000L, 0x8000L, 0, 0 }, words(memory, k + 404, 4, 4));
	}

	@Test
	void reportsAZoneFileThatIsNotElfOnArmV7m() throws Exception {
		final Run run = run("-a", "STM32F767", "-k", "stubs/kernel-armv7m.hex", "-c", "examples/stm32f767.cfg", "examples/zone1.hex");
		// A hex file begins with ':', so the ELF magic check in ArmV7mImage.process() fails and
		// the run exits with status 1.
		assertEquals(1, run.status());
		assertTrue(run.output().contains("Error  : examples/zone1.hex is not a little-endian ELF32 file"), run.output());
	}

	@Test
	void printsHelpAndVersion() throws Exception {
		final Run help = run("--help");
		assertEquals(0, help.status());
		assertTrue(help.output().startsWith("Usage: java -jar multizone.jar"), help.output());
		// The extra file argument does not stop -V from printing the version and exiting with 0.
		final Run version = run("-V", "ignored.hex");
		assertEquals(0, version.status());
		assertTrue(version.output().matches("(?s)MultiZone-Config-Version: \\d+\\.\\d+\\.\\d+\\R.*"), version.output());
	}

	@ParameterizedTest
	@CsvSource(delimiter = '|', value = {
			"--bogus zone.hex            | multizone.jar: unrecognized option '--bogus'",
			"zone.hex -c                 | multizone.jar: option requires an argument '-c'",
			"-a E99 zone.hex             | multizone: invalid option value '-a'",
			"-q                          | Usage: java -jar multizone.jar"
	})
	void rejectsBadOptions(String args, String message) throws Exception {
		// CsvSource trims unquoted values, so the padded columns split into plain arguments.
		final Run run = run(args.split(" "));
		assertEquals(1, run.status());
		assertTrue(run.output().startsWith(message), run.output());
	}

	@ParameterizedTest
	@CsvSource(delimiter = '|', value = {
			"E31  | zone = 5                                                   | (1) - Invalid zone number 5, range 1 to 4.",
			"E31  | tick = 1001                                                | (1) - Invalid tick value 1001, range 0 to 1000.",
			"E31  | zone = 1\\nbase = 0x40410002                               | (2) - Invalid address 0x40410002, must be aligned to 4.",
			"E31  | zone = 1\\nbase = 0x40410000; size = 2                     | (2) - Invalid size 2, min 4.",
			"E31  | zone = 1\\nbase = 0x40410000; size = 6                     | (2) - Invalid size 6, must be aligned to 4.",
			"E31  | zone = 1\\nbase = 0x40410000; size = 64k; rwx = rwz        | (2) - Invalid rwx policy rwz.",
			"E31  | zone = 1\\nbase = 0x40410000\\nbase = 0x80002000; load = 0 | (3) - Invalid load 0, not 1st range.",
			"S51  | zone = 1\\nbase = 0x40410000; load = 0x20010000            | (2) - Invalid entry load=0x20010000.",
			"U540 | hart = 2, 5                                                | (1) - Invalid hart number 5, range 1 to 5.",
			"E31  | zone = 1\\nirq = 16, 12                                    | (2) - Invalid irq number 12, range 11",
			"E31  | zone = 1\\nbase=0\\nbase=0\\nbase=0\\nbase=0\\nbase=0\\nbase=0\\nbase=0\\nbase=0\\nbase=0 | (10) - Too many regions, max 8.",
	})
	void reportsConfigurationErrorsWithFileAndLine(String arch, String config, String message) throws Exception {
		final Run run = riscv(arch, config.replace("\\n", "\n"));
		assertEquals(1, run.status(), run.output());
		assertTrue(run.output().contains("Error  : " + dir.resolve("zones.cfg") + " " + message), run.output());
	}

	@Test
	void reportsConfigurationErrorsFoundAfterParsing() throws Exception {
		// Irq 16 is given to zone 1 and again to zone 2, an error found only once all zones are
		// parsed.
		Run run = riscv("E31", "zone = 1\nirq = 16\nbase = 0x40410000; size = 64k; rwx = rx\nzone = 2\nirq = 17, 16\nbase = 0x40420000; size = 64k; rwx = rx");
		assertEquals(1, run.status());
		assertTrue(run.output().contains("Error  : zone 2 - irq 16 already assigned to zone 1."), run.output());

		// 0xFFFFF000 plus 0x2000 ends at 0x100001000, past the 32-bit address space.
		run = riscv("E31", "zone = 1\nbase = 0xFFFFF000; size = 0x2000; rwx = rx");
		assertEquals(1, run.status());
		assertTrue(run.output().contains("Error  : zone 1 range 1 - too large for 32-bit arch."), run.output());
	}

	@Test
	void warnsOfAFirstRangeWithoutRxAndOfOverlappingZones() throws Exception {
		// Zone 2 starts at 0x40418000, inside zone 1's 64K from 0x40410000, yet both findings are
		// warnings and the run still exits with 0.
		final Run run = riscv("E31", "zone = 1\nbase = 0x40410000; size = 64k; rwx = rw\nzone = 2\nbase = 0x40418000; size = 64k; rwx = rx");
		assertEquals(0, run.status(), run.output());
		assertTrue(run.output().contains("Warning: zone 1 range 1 - should include 'rx' policy."), run.output());
		assertTrue(run.output().contains("Warning: zone 2 range 1 overlaps zone 1 range 1."), run.output());
	}

	@Test
	void reportsBadZoneImages() throws Exception {
		final String config = Files.readString(Paths.get("examples/e31.cfg"));
		// The checksum byte FF does not match the record bytes; the second file uses record type
		// 02, which the tool rejects.
		final Path checksum = Files.writeString(dir.resolve("checksum.hex"), ":020000044041FF\n:00000001FF\n");
		final Path type = Files.writeString(dir.resolve("type.hex"), ":020000021000EC\n:00000001FF\n");
		final String[][] cases = {
				{ checksum.toString(), "Error  : invalid hex record [:020000044041FF]" },
				{ type.toString(), "Error  : invalid hex record type 02" },
				{ "missing.hex", "Error  : can't open missing.hex" },
				{ "examples/zone1.hex", "Error  : overlapping sections [0x40410000-0x4041001f] 0x40410000 [0x40410000-0x4041001f] 0x40410000." },
		};
		for (String[] c : cases) {
			final Run run = riscv("E31", config, "examples/zone1.hex", c[0]);
			assertEquals(1, run.status(), run.output());
			assertTrue(run.output().contains(c[1]), run.output());
		}
		// The config describes only zone 1 while two zone files are given.
		final Run run = riscv("E31", "zone = 1\nbase = 0x40410000; size = 64k; rwx = rx");
		assertEquals(1, run.status());
		assertTrue(run.output().contains("Error  : missing configuration for zone 2."), run.output());
	}

	@Test
	void quietKeepsOnlyErrorsAndVerboseAddsDebugLines() throws Exception {
		final String config = Files.readString(Paths.get("examples/e31.cfg"));
		// Quiet mode prints nothing for a successful run.
		assertEquals("", riscv("E31", config, "-q", "examples/zone1.hex", "examples/zone2.hex").output());
		// The error text is compared exactly, including the space before the newline.
		assertEquals("Error  : can't open missing.hex \n", riscv("E31", config, "-q", "missing.hex").output());

		final String verbose = riscv("E31", config, "-v", "examples/zone1.hex", "examples/zone2.hex").output();
		assertTrue(verbose.contains("Loader : section 0"), verbose);
		// Offset 76 is the same zone 1 table that the first test reads at k + 76.
		assertTrue(verbose.contains("resolving symbol /PMP_TBL/ @ offset 76"), verbose);
		assertTrue(verbose.contains("pmpcfg[0] 0x1d"), verbose);
	}
}
