package unnamed;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Loads an ARMv7-M zone from its ELF32 file: each allocated PROGBITS section becomes a Section,
 * and finish() rewrites the privileged Thumb instructions of its code runs as SVC instructions.
 */
public final class ArmV7mImage extends MemoryImage {
	/**
	 * The mapping symbols ($t starts Thumb code, $d starts data) of each section, in address order.
	 */
	private final Map<Section, List<ZoneInfo>> runs = new LinkedHashMap<>();
	/**
	 * Whether each mapping symbol in runs starts code or data, taken from the second character of
	 * its name.
	 */
	private final Map<ZoneInfo, SectionKind> kinds = new HashMap<>();

	public ArmV7mImage(String path) {
		super(path);
	}

	@Override
	public final void process() {
		final ByteBuffer buffer;
		try {
			buffer = ByteBuffer.wrap(Files.readAllBytes(path)).order(ByteOrder.LITTLE_ENDIAN);
		} catch (IOException e) {
			Log.error("can't open %s \n", path);
			return;
		}
		// e_ident: the magic number, ELFCLASS32 and ELFDATA2LSB
		if (buffer.limit() < 52 || buffer.getInt(0) != 0x464c457f || buffer.get(4) != 1 || buffer.get(5) != 1) {
			Log.error("%s is not a little-endian ELF32 file \n", path);
			return;
		}
		// e_entry, read unsigned; every Section is given it.
		final long entry = Integer.toUnsignedLong(buffer.getInt(24));

		// e_phnum is at 44, e_phentsize at 42 and e_phoff at 28. The 0xffff mask keeps a count
		// above 32767 from turning negative.
		final ProgramHeader[] programs = new ProgramHeader[buffer.getShort(44) & 0xffff];
		for (int i = 0; i < programs.length; i++)
			programs[i] = new ProgramHeader(buffer.position(buffer.getInt(28) + i * (buffer.getShort(42) & 0xffff)));

		// e_shnum is at 48, e_shentsize at 46 and e_shoff at 32. The names table below is the one
		// e_shstrndx, at offset 50, points at.
		final FileHeader[] headers = new FileHeader[buffer.getShort(48) & 0xffff];
		for (int i = 0; i < headers.length; i++)
			headers[i] = new FileHeader(buffer.position(buffer.getInt(32) + i * (buffer.getShort(46) & 0xffff)));
		final FileHeader names = headers[buffer.getShort(50) & 0xffff];

		final Map<Integer, Section> sections = new HashMap<>();
		FileHeader symbols = null;
		int strings = 0;
		for (int i = 0; i < headers.length; i++) {
			final FileHeader header = headers[i];
			if (header.type == 2) symbols = header; // SHT_SYMTAB
			// The section-name table is type 3 as well, so only the name picks out the table that
			// holds symbol names.
			if (header.type == 3 && name(buffer, names.offset + header.name).equals(".strtab")) strings = header.offset;
			// only allocated (SHF_ALLOC) PROGBITS sections with bytes are loaded
			if (header.type != 1 || (header.flags & 2) == 0 || header.size == 0) continue;

			final byte[] data = new byte[header.size];
			buffer.get(header.offset, data);
			// The load address comes from the program header whose file range holds the section;
			// it differs from the virtual address for initialised data copied from flash.
			long address = Integer.toUnsignedLong(header.address);
			for (ProgramHeader program : programs) {
				if (program.offset <= header.offset && header.offset + header.size <= program.offset + program.size) {
					// For example, a program at file offset 0x10000 and address 0x08002000 puts a
					// section at file offset 0x10100 at 0x08002100.
					address = Integer.toUnsignedLong(program.address + header.offset - program.offset);
					break;
				}
			}
			final Section section = new Section(address, Integer.toUnsignedLong(header.address), data, entry);
			entries.add(section);
			// Keyed by section header index, which is what a symbol's section index refers to.
			sections.put(i, section);
		}

		if (symbols != null) for (int offset = symbols.offset; offset < symbols.offset + symbols.size; offset += symbols.entrySize) {
			final ZoneInfo symbol = new ZoneInfo(buffer.position(offset));
			// Symbols of sections not loaded above find no Section and are skipped.
			final Section section = sections.get((int) symbol.sectionIndex);
			// mapping symbols may carry a suffix, e.g. $t.1
			final String name = name(buffer, strings + symbol.name);
			if (section == null || !name.matches("\\$[td](\\..*)?")) continue;
			kinds.put(symbol, name.charAt(1) == 't' ? SectionKind.CODE : SectionKind.DATA);
			runs.computeIfAbsent(section, key -> new ArrayList<>()).add(symbol);
		}
		// finish() takes the next symbol's value as the end of a run, so each list must be in
		// address order.
		for (List<ZoneInfo> list : runs.values()) list.sort(new SegmentAddressComparator());
	}

	/**
	 * Walks each code run instruction by instruction and applies the first matching PatchRule.
	 * Data runs, such as literal pools, are never touched.
	 */
	public final void finish() {
		for (Map.Entry<Section, List<ZoneInfo>> run : runs.entrySet()) {
			final Section section = run.getKey();
			final List<ZoneInfo> symbols = run.getValue();
			for (int s = 0; s < symbols.size(); s++) {
				if (kinds.get(symbols.get(s)) != SectionKind.CODE) continue;
				// Symbol values are virtual addresses, so the run start is measured from
				// virtualAddress, not from the load address.
				int offset = (int) (Integer.toUnsignedLong(symbols.get(s).value) - section.virtualAddress);
				// A run ends at the next mapping symbol of its section; the last run ends at the
				// section end.
				final int stop = s + 1 < symbols.size() ? (int) (Integer.toUnsignedLong(symbols.get(s + 1).value) - section.virtualAddress) : section.data.length;
				while (offset + 2 <= stop) {
					final int first = halfword(section.data, offset);
					// a halfword whose top five bits are 11101, 11110 or 11111 starts a 32-bit instruction
					final int length = first >>> 11 >= 0x1d ? 4 : 2;
					// A 32-bit instruction cut off by the end of the run is left as it is, and the
					// walk of this run stops.
					if (offset + length > stop) break;
					// Halfwords in memory order, four uppercase hex digits each: 0xF3EF then
					// 0x8310 gives F3EF8310, the form the rules match.
					final String text = length == 4 ? String.format("%04X%04X", first, halfword(section.data, offset + 2)) : String.format("%04X", first);
					for (PatchRule rule : length == 4 ? PatchRule.wideRules : PatchRule.narrowRules) {
						// matches() needs the whole text to match. reset lets each rule's one
						// matcher be reused for every instruction.
						if (!rule.matcher.reset(text).matches()) continue;
						final String patched = rule.matcher.replaceAll(rule.replacement);
						// The result is read four hex digits at a time, and each halfword is
						// written low byte first, as halfword() reads it.
						for (int i = 0; i < patched.length(); i += 4) {
							final int value = Integer.parseInt(patched.substring(i, i + 4), 16);
							section.data[offset + i / 2] = (byte) value;
							section.data[offset + i / 2 + 1] = (byte) (value >> 8);
						}
						Log.debug("patching 0x%08x %s -> %s \n", section.virtualAddress + offset, text, patched);
						// Only the first matching rule is applied.
						break;
					}
					// Steps by the length of the instruction as it was read before patching.
					offset += length;
				}
			}
		}
	}

	private static int halfword(byte[] data, int offset) {
		return (data[offset] & 0xff) | (data[offset + 1] & 0xff) << 8;
	}

	private static String name(ByteBuffer buffer, int offset) {
		int end = offset;
		while (buffer.get(end) != 0) end++;
		// The offset is absolute in the file. This works because the buffer wraps the whole file
		// array from index 0.
		return new String(buffer.array(), offset, end - offset, StandardCharsets.US_ASCII);
	}
}
