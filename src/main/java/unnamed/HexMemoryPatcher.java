/*
 * Reads an Intel HEX image into a list of contiguous memory sections, edits the first section's
 * bytes in place, and writes the sections back out as Intel HEX. process makes two passes over the
 * records. The first pass finds the address runs and allocates a zero-filled Section for each. The
 * second pass copies the data bytes into those sections in the same order. patchSymbols finds
 * ASCII marker strings in the first section and overwrites them with a tick count, per-zone start,
 * load, size and IRQ tables, and ARMv7-M MPU or RISC-V PMP register tables. writeImageHash stores
 * a rotated SHA digest there. Both change the shared entries list, so they must run before
 * writeHexFile for their changes to reach the output.
 */
package unnamed;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.List;
import java.util.ListIterator;
import java.util.NoSuchElementException;
import java.util.Scanner;

public final class HexMemoryPatcher extends MemoryImage
{
    /**
     * Null when the image comes from a "jar:" classpath resource; otherwise it is the HEX file
     * that process reads and writeHexFile overwrites.
     */
    private final File file;
    /**
     * For a resource, this holds a ByteArrayInputStream over the decoded bytes, so process can
     * rewind it with reset and scan it a second time; null for plain files.
     */
    private InputStream input;
    /**
     * Sets how many protection slots each zone gets, which is the loop bound in computeMpuRegions
     * and writePmpRegisters; the MPU count below reuses the same value.
     */
    private static final int pmpRegionCount = TargetConfig.getArch().pmpRegionCount;
    private static final int mpuRegionCount = pmpRegionCount;

    public HexMemoryPatcher(String file)
    {
        super(file);
        // A "jar:" prefix names a classpath resource by the rest of the string; only plain paths
        // get a File.
        this.file = file.startsWith("jar:") ? null : new File(file);
        input = file.startsWith("jar:") ? getClass().getClassLoader().getResourceAsStream(file.substring(4)) : null;
        if (input != null)
        {
            // Reads the whole resource into memory in 4096-byte chunks; a read error is logged and
            // the bytes read so far are kept.
            final ByteArrayOutputStream output = new ByteArrayOutputStream(4096);
            final byte[] buffer = new byte[4096];
            int length;
            try
            {
                while ((length = input.read(buffer, 0, buffer.length)) != -1)
                {
                    output.write(buffer, 0, length);
                }
            }
            catch (IOException e)
            {
                Log.error("can't read %s \n", file);
            }
            // resources are stored with all bits inverted
            final byte[] array = output.toByteArray();
            for (int i = 0; i < array.length; i++)
            {
                // XOR with ~0 (all ones) flips every bit of the byte, and applying it twice
                // restores the original value.
                array[i] ^= ~0;
            }
            input = new ByteArrayInputStream(array);
        }
    }

    /**
     * Builds an image from sections that are already prepared, with the name used as the output
     * path for writeHexFile; no HEX input is read.
     */
    public HexMemoryPatcher(String name, List<Section> sections)
    {
        super(name, sections);
        file = new File(name);
        input = null;
    }

    @Override
    public final void process()
    {
        Scanner scanner = null;
        try
        {
            String record;
            char   type;
            // Run state for the first pass: runAddress and runLength describe the contiguous block
            // being collected, baseAddress holds the upper 16 address bits from the last type 4
            // record, and entryAddress holds the last start address seen.
            long   runAddress = 0;
            long   recordAddress;
            long   entryAddress = 0;
            long   baseAddress = 0;
            int    runLength = 0;
            int    recordLength;

            scanner = file != null ? new Scanner(file) : new Scanner(input);
            while (scanner.hasNextLine())
            {
                record = scanner.nextLine();
                // A record needs at least ':' plus 2 length, 4 address, 2 type and 2 checksum
                // characters, so 11 in all. Summed with its own checksum byte, it must give 0 mod
                // 256; for example ":00000001FF" sums to 0x100, which gives 0.
                if (record.length() < 11 || record.charAt(0) != ':' || hexChecksum(new StringBuffer(record)) != 0)
                {
                    Log.error("invalid hex record [%S] \n", record);
                }

                type = record.charAt(8);
                switch (type)
                {
                    case '0': // data
                        // Characters 3 to 6 hold the 16-bit offset and characters 1 to 2 the byte
                        // count. Adding baseAddress gives the full address, e.g. base 0x08000000
                        // plus offset 0x0010 gives 0x08000010.
                        recordAddress = Long.parseLong(record.substring(3, 7), 16);
                        recordLength = Integer.parseInt(record.substring(1, 3), 16);
                        recordAddress += baseAddress;
                        // A record that does not continue the current run closes that run as a
                        // zero-filled Section of runLength bytes, and a new run starts there. For
                        // example, after a run at 0x08000000 of 16 bytes, a record at 0x08000010
                        // continues it and runLength becomes 32.
                        if (recordAddress != runAddress + runLength)
                        {
                            if (runLength > 0)
                            {
                                entries.add(new Section(runAddress, runAddress, new byte[runLength], entryAddress));
                            }
                            runAddress = recordAddress;
                            runLength = 0;
                        }
                        if (recordAddress >= runAddress && recordAddress <= runAddress + runLength - 1)
                        {
                            Log.error("invalid address 0x%08x \n", recordAddress);
                        }
                        runLength += recordLength;
                        recordAddress += recordLength;
                        if (recordAddress >= runAddress && recordAddress <= runAddress + runLength - 1)
                        {
                            Log.error("invalid address 0x%08x \n", recordAddress);
                        }
                        break;
                    case '1': // end of file
                        break;
                    case '3': // start segment address record
                    case '5': // start linear address record
                        // Both record types are read as the eight hex digits after the type field;
                        // a later record replaces an earlier one.
                        entryAddress = Long.parseLong(record.substring(9, 17), 16);
                        Log.debug("section start 0x%08x \n", entryAddress);
                        break;
                    case '4': // extended linear address record
                        // The four digits are the upper half of the address, e.g. "0800" gives
                        // 0x08000000 for every data record after it.
                        baseAddress = Long.parseLong(record.substring(9, 13), 16);
                        baseAddress <<= 16;
                        break;
                    default:
                        Log.error("invalid hex record type 0%c \n", record.charAt(8));
                }
            }
            scanner.close();

            // Rewinds the in-memory stream so the second Scanner reads from the first byte again.
            // With no mark set, ByteArrayInputStream.reset goes to position 0, and its close has
            // no effect, so closing the first Scanner does not stop this.
            if (input != null)
            {
                try
                {
                    input.reset();
                }
                catch (IOException e)
                {
                }
            }

            // The loop closes a run only when a gap follows it, so the last run is added here.
            if (runLength > 0)
            {
                entries.add(new Section(runAddress, runAddress, new byte[runLength], entryAddress));
            }
            // The start address record usually follows the data, so every section takes the last
            // one.
            for (int s = 0; s < entries.size(); s++)
            {
                final Section run = (Section)entries.get(s);
                entries.set(s, new Section(run.address, run.virtualAddress, run.data, entryAddress));
            }

            Section section;
            int i = 0;

            // second pass: fill the sections with the data bytes
            scanner = file != null ? new Scanner(file) : new Scanner(input);
            // Sections are filled in list order, so data records must come in the same order as in
            // the first pass. i counts the bytes already written to the current section. If
            // entries is empty, next() throws NoSuchElementException, which is caught below.
            final ListIterator iterator = entries.listIterator();
            section = (Section)iterator.next();
            while (scanner.hasNextLine())
            {
                record = scanner.nextLine();
                if (record.charAt(8) == '0') // data
                {
                    // Runs were sized from these same record lengths, so a section is exactly full
                    // when the first record of the next run arrives.
                    if (i == section.data.length)
                    {
                        section = (Section)iterator.next();
                        i = 0;
                    }
                    final int length = Integer.parseInt(record.substring(1, 3), 16);
                    // Data starts at character 9, with two hex digits per byte; for example, a
                    // length of 0x10 reads characters 9 to 40.
                    for (int j = 9; j < 9+(length << 1); j += 2)
                    {
                        section.data[i++] = (byte)Integer.parseInt(record.substring(j, j+2), 16);
                    }
                }
            }
            scanner.close();
        }
        catch (FileNotFoundException e)
        {
            Log.error("can't open %s \n", file.getPath());
        }
        catch (NoSuchElementException e)
        {
            Log.error("can't read %s \n", path);
        }
        finally
        {
            try
            {
                // Closing a Scanner twice has no effect; if it was never created, the exception
                // from this call is swallowed.
                scanner.close();
            }
            catch (final Exception ignored)
            {
            }
        }
    }

    /**
     * Writes every section as Intel HEX records with CRLF line ends. Each section starts with an
     * extended linear address record, followed by data records of up to 64 bytes. The file ends
     * with one start linear address record and an end-of-file record.
     */
    public final void writeHexFile()
    {
        BufferedWriter writer = null;
        final StringBuffer record = new StringBuffer(141);
        try
        {
            writer = new BufferedWriter(new FileWriter(file));
            for (Section section: (List<Section>) entries)
            {
                int i = 0;
                while (i < section.data.length)
                {
                    // A type 4 record starts each section and is repeated whenever the upper 16
                    // address bits change between consecutive bytes.
                    if (i == 0
                     || (short)(((section.address + i) >> 16)) != (short)(((section.address + i - 1) >> 16)))
                    {
                        record.setLength(0);
                        record.append(":02000004");
                        record.append(String.format("%04X", (short)(((section.address + i) >> 16))));
                        record.append(String.format("%02X", hexChecksum(record)));
                        record.append("\r\n");
                        writer.write(record.toString());
                    }

                    // At most 64 data bytes per record; with colon, header, checksum and CRLF this
                    // fits the 141-char buffer. A record ends at a 64K boundary, so the next one gets
                    // its own type 4 record.
                    final int length = Math.min(Math.min(section.data.length - i, 64), 0x10000 - (int)((section.address + i) & 0xffff));
                    // For example, a section at 0x0800FFF0 with 100 bytes left gets length
                    // min(100, 64, 0x10) = 16, so the next record starts at 0x08010000 after a new
                    // type 4 record "0801".
                    record.setLength(0);
                    record.append(":");
                    record.append(String.format("%02X", length));
                    // The short cast keeps the low 16 address bits, and %04X prints a negative
                    // short in unsigned form, so 0xFFF0 prints as FFF0.
                    record.append(String.format("%04X", (short)(section.address + i)));
                    record.append("00");
                    for (int j = 0; j < length; j++)
                    {
                        record.append(String.format("%02X", section.data[i++]));
                    }
                    // hexChecksum reads only complete hex pairs after the colon, so it covers the
                    // length, address, type and data bytes appended so far.
                    record.append(String.format("%02X", hexChecksum(record)));
                    record.append("\r\n");
                    writer.write(record.toString());
                }
            }
            record.setLength(0);
            // The start address comes from the first section; after process, every section carries
            // the same last-seen entry address.
            record.append(":04000005");
            record.append(String.format("%08X", ((Section)entries.get(0)).entry));
            record.append(String.format("%02X", hexChecksum(record)));
            record.append("\r\n");
            writer.write(record.toString());
            writer.write(":00000001FF\r\n");
        }
        catch (FileNotFoundException e)
        {
            Log.error("can't open %s \n", file.getPath());
        }
        catch (IOException e)
        {
            Log.error("can't write %s \n", file.getPath());
            // On a write error the partly written file is deleted.
            file.delete();
        }
        finally
        {
            try
            {
                writer.close();
            }
            catch (IOException e)
            {
            }
        }
    }

    /**
     * Overwrites tables in the first section at the offsets of ASCII markers. Each table is
     * limited to a fixed number of bytes, so writing more entries than fit throws
     * BufferOverflowException. All words are stored little-endian. A null zone gives 0 in the
     * start, IRQ, load and size tables.
     */
    public final void patchSymbols(SystemConfig config)
    {
        final byte[] array = ((Section)entries.get(0)).data;
        int xlen = TargetConfig.getArch().wordSize;

        Log.debug("XLEN %d \n", xlen);
        Log.debug("PMPREGS %d \n", pmpRegionCount);
        Log.debug("MAX_ZONE %d \n", config.zones.length);

        // patch /tk/ with cfg_tick
        int index;
        // US-ASCII decoding maps each byte to one char, so the string index equals the byte offset
        // in the section; indexOf returns the first match.
        index = new String(array, StandardCharsets.US_ASCII).indexOf("/tk/");
        if (index < 0)
        {
            Log.error("symbol not found %s.", "/tk/");
        }
        Log.debug("resolving symbol %S @ offset %d \n", "/tk/", index);
        // ByteBuffer.wrap over the section array puts the position at the marker and the limit 8
        // bytes later, and every put writes straight into the section data.
        final ByteBuffer bufferTk = ByteBuffer.wrap(array, index, 8);
        bufferTk.order(ByteOrder.LITTLE_ENDIAN);
        bufferTk.mark();
        // The first word is the 4-byte "/tk/" marker itself; the following int is the stored
        // frequency.
        bufferTk.getInt(); // skip the first word
        long rtcFreq = bufferTk.getInt();
        if (rtcFreq > 0)
        {
            Log.debug("rtc_freq %d \n", rtcFreq);
        }
        else
        {
            Log.error("invalid rtc_freq value %d", rtcFreq);
        }
        // For example, tickPeriod 10 and rtcFreq 32768 give 327680 / 1000 = 327, because integer
        // division drops the fraction.
        long tick = (config.tickPeriod * rtcFreq) / 1000;
        Log.debug("cfg_tick %d \n", tick);
        bufferTk.reset();
        // reset returns to the marker, so the 8-byte tick overwrites both the marker and the
        // frequency word.
        bufferTk.putLong(tick);

        // patch /start_tbl/
        index = new String(array, StandardCharsets.US_ASCII).indexOf("/start_tbl/");
        if (index < 0)
        {
            Log.error("symbol not found %s.", "/start_tbl/");
        }
        Log.debug("resolving symbol %S @ offset %d \n", "/start_tbl/", index);
        // There is room for four words, 16 bytes at 32 bits or 32 at 64 bits. Each zone gets one
        // word: its first region's address, or 0 for a null zone.
        final ByteBuffer bufferStart = ByteBuffer.wrap(array, index, 4*xlen/8);
        bufferStart.order(ByteOrder.LITTLE_ENDIAN);
        for (Hart hart: (List<Hart>) config.getZones())
        {
            if (xlen == 32)
            {
                bufferStart.putInt(hart != null ? (int)hart.entries[0].address : 0);
            }
            else
            {
                bufferStart.putLong(hart != null ? hart.entries[0].address : 0);
            }
        }

        // patch /irq_tbl/
        index = new String(array, StandardCharsets.US_ASCII).indexOf("/irq_tbl/");
        if (index < 0)
        {
            Log.error("symbol not found %s.", "/irq_tbl/");
        }
        Log.debug("resolving symbol %S @ offset %d \n", "/irq_tbl/", index);
        // ARMV7M uses 64 bytes, four zones of 16-byte masks; the other ISAs use (xlen/8) << 2
        // bytes, which is four words.
        final ByteBuffer bufferIrq = ByteBuffer.wrap(array, index, TargetConfig.getArch().isa == Isa.ARMV7M ? 64 : xlen/8 << 2);
        bufferIrq.order(ByteOrder.LITTLE_ENDIAN);
        for (Hart hart: (List<Hart>) config.getZones())
        {
            switch (TargetConfig.getArch().isa)
            {
                case RV32:
                case RV32E:
                    bufferIrq.putInt(hart != null ? hart.irqMask.intValue() : 0);
                    break;
                case RV64:
                    bufferIrq.putLong(hart != null ? hart.irqMask.longValue() : 0);
                    break;
                case ARMV7M:
                    // The 128-bit mask is stored as two longs, the upper 64 bits first, then the
                    // lower 64.
                    bufferIrq.putLong(hart != null ? hart.irqMask.shiftRight(64).longValue() : 0);
                    bufferIrq.putLong(hart != null ? hart.irqMask.longValue() : 0);
                    break;
                default:
                    Log.error("unsupported ISA.");
            }
        }

        if (TargetConfig.getArch().isa == Isa.ARMV7M)
        {
            // patch /mpu_tbl/
            index = new String(array, StandardCharsets.US_ASCII).indexOf("/mpu_tbl/");
            if (index < 0)
            {
                Log.error("symbol not found %s.", "/mpu_tbl/");
            }
            Log.debug("resolving symbol %S @ offset %d \n", "/mpu_tbl/", index);
            // xlen << 6 >> 3 equals 8 * xlen bytes, e.g. 256 at 32 bits; each zone writes
            // pmpRegionCount pairs of 4-byte words.
            final ByteBuffer bufferMpu = ByteBuffer.wrap(array, index, xlen << 6 >> 3);
            bufferMpu.order(ByteOrder.LITTLE_ENDIAN);
            Hart hart;
            // The loop condition ends at the first null zone, so no zone after it is written.
            for (int i = 0; i < config.getZones().size() && (hart = (Hart)config.getZones().get(i)) != null; i++)
            {
                computeMpuRegions(hart.getEntries(), bufferMpu, i);
            }
        }
        else
        {
            // patch /pmp_tbl/
            index = new String(array, StandardCharsets.US_ASCII).indexOf("/pmp_tbl/");
            if (index < 0)
            {
                Log.error("symbol not found %s.", "/pmp_tbl/");
            }
            Log.debug("resolving symbol %S @ offset %d \n", "/pmp_tbl/", index);
            // Each non-null zone writes a 10-word record, two config words and eight address
            // words, right after the previous one; xlen*40/8 bytes leave room for four.
            final ByteBuffer bufferPmp = ByteBuffer.wrap(array, index, xlen*40/8);
            bufferPmp.order(ByteOrder.LITTLE_ENDIAN);
            for (Hart hart: (List<Hart>) config.getZones())
            {
                if (hart != null)
                {
                    writePmpRegisters(hart.getEntries(), bufferPmp);
                }
            }
        }

        if (TargetConfig.getArch() != Platform.S51)
        {
            // patch /load_tbl/
            index = new String(array, StandardCharsets.US_ASCII).indexOf("/load_tbl/");
            if (index < 0)
            {
                Log.error("symbol not found %s.", "/load_tbl/");
            }
            Log.debug("resolving symbol %S @ offset %d \n", "/load_tbl/", index);
            // The load and size tables use the start table's layout, one word per zone taken from
            // its first region; they are skipped on S51.
            final ByteBuffer bufferLoad = ByteBuffer.wrap(array, index, 4*xlen/8);
            bufferLoad.order(ByteOrder.LITTLE_ENDIAN);
            for (Hart hart: (List<Hart>) config.getZones())
            {
                if (xlen == 32)
                {
                    bufferLoad.putInt(hart != null ? (int)hart.entries[0].loadAddress : 0);
                }
                else
                {
                    bufferLoad.putLong(hart != null ? hart.entries[0].loadAddress : 0);
                }
            }

            // patch /size_tbl/
            index = new String(array, StandardCharsets.US_ASCII).indexOf("/size_tbl/");
            if (index < 0)
            {
                Log.error("symbol not found %s.", "/size_tbl/");
            }
            Log.debug("resolving symbol %S @ offset %d \n", "/size_tbl/", index);
            final ByteBuffer bufferSize = ByteBuffer.wrap(array, index, 4*xlen/8);
            bufferSize.order(ByteOrder.LITTLE_ENDIAN);
            for (Hart hart: (List<Hart>) config.getZones())
            {
                if (xlen == 32)
                {
                    bufferSize.putInt(hart != null ? (int)hart.entries[0].size : 0);
                }
                else
                {
                    bufferSize.putLong(hart != null ? hart.entries[0].size : 0);
                }
            }
        }

        // patch /hart_pmp_tbl/
        if (TargetConfig.getArch().hartCount > 1)
        {
            index = new String(array, StandardCharsets.US_ASCII).indexOf("/hart_pmp_tbl/");
            if (index < 0)
            {
                Log.error("symbol not found %s.", "/hart_pmp_tbl/");
            }
            Log.debug("resolving symbol %S @ offset %d \n", "/hart_pmp_tbl/", index);
            // Holds hartCount records of 10 words each, in the same format that writePmpRegisters
            // emits.
            final ByteBuffer bufferHartPmp = ByteBuffer.wrap(array, index, 10*TargetConfig.getArch().hartCount*xlen/8);
            bufferHartPmp.order(ByteOrder.LITTLE_ENDIAN);
            for (PmpSpec pmpSpec: config.harts)
            {
                if (pmpSpec != null && pmpSpec.getEntries() != null)
                {
                    writePmpRegisters(pmpSpec.getEntries(), bufferHartPmp);
                }
                else
                {
                    // A hart without entries still uses its 10-word slot, so later harts keep
                    // their positions.
                    bufferHartPmp.position(bufferHartPmp.position() + xlen * 10 / 8); // skip to next record
                }
            }
        }
    }

    /**
     * Hashes the first section from just after a word-sized slot to its end, rotates the digest's
     * eight words, and stores the result in that slot. Bytes changed after this call are not
     * reflected in the stored value.
     */
    public final void writeImageHash()
    {
        final byte[] buffer = ((Section)entries.get(0)).data;
        final int xlen = TargetConfig.getArch().wordSize;
        final String algo = xlen == 32 ? "SHA-256" : "SHA-512";
        // The slot offset in bytes is 12 on ARMV7M, 8 on RV64 and 4 on RV32 or RV32E; any other
        // ISA gives -4.
        final int offset = 4 * (TargetConfig.getArch().isa == Isa.ARMV7M ? 3
                     : TargetConfig.getArch().isa == Isa.RV64 ? 2
                     : TargetConfig.getArch().isa == Isa.RV32 ? 1
                     : TargetConfig.getArch().isa == Isa.RV32E ? 1
                     : -1);
        byte[] hash = null;

        try
        {
            // The slot is xlen bytes long, which matches the digest size: 32 bytes for SHA-256 and
            // 64 for SHA-512.
            final byte[] data = Arrays.copyOfRange(buffer, offset + xlen, buffer.length);
            hash = MessageDigest.getInstance(algo).digest(data);
        }
        catch (NoSuchAlgorithmException e)
        {
            Log.error("no such algorithm " + algo + "\n");
        }
        // hashBuffer reads the digest in ByteBuffer's default big-endian order, while the rotated
        // words are written little-endian.
        final ByteBuffer hashBuffer = ByteBuffer.wrap(hash);
        final ByteBuffer imageHash = ByteBuffer.allocate(xlen);
        imageHash.order(ByteOrder.LITTLE_ENDIAN);
        final int[] rotate = { 1, 3, 5, 7, 9, 11, 13, 15 };
        for (int i = 0; i < 8; i++)
        {
            if (xlen == 32)
            {
                final int word = hashBuffer.getInt();
                // Each word is rotated left by the next odd amount, from 1 up to 15; for example,
                // 0x80000001 rotated by 1 gives 0x00000003.
                imageHash.putInt((word <<  rotate[i]) | (word >>> (32 - rotate[i])));
            }
            else
            {
                final long word = hashBuffer.getLong();
                imageHash.putLong((word <<  rotate[i]) | (word >>> (64 - rotate[i])));
            }
        }
        System.arraycopy(imageHash.array(), 0, buffer, offset, xlen);
        Log.debug("%032x \n", new BigInteger(1, imageHash.array()));
    }

    /**
     * Turns each zone region into ARMv7-M MPU base and attribute words. Region sizes are rounded
     * to powers of two, and the window is moved to an aligned base and doubled until it covers the
     * region. Windows larger than 128 bytes are split into eighths: eighths outside the region are
     * disabled, and fillRegions adds extra slots for partly covered eighths. At the end, every
     * slot is written to bufferMpu as two ints.
     */
    private static void computeMpuRegions(final List<Region> regions, final ByteBuffer bufferMpu, final int hart)
    {
        long[] mpu_rbar = new long[pmpRegionCount]; // MPU Region Base Address Register
        long[] mpu_rsar = new long[pmpRegionCount]; // MPU Region Size And Access Register
        long   base;
        long   end;
        long   baseSize;
        long   baseAddress;
        long   baseStopAddr;
        long   baseMaskSize;
        long   baseStepSize;
        long   baseSplit;
        long   baseSplitStart;
        Access baseAccess;
        int    i;
        int    j;
        int    first;
        int    baseSplitMask;
        boolean ok;

        // i is the last slot used, so the first increment selects slot 0.
        i = -1;

        for (j = 0; j < mpuRegionCount; j++)
        {
            // regions must have at least mpuRegionCount elements; a null element counts as a
            // region of size 0 at address 0, and its slot is written as disabled.
            baseSize = regions.get(j) != null ? regions.get(j).size : 0;
            base = regions.get(j) != null ? regions.get(j).address : 0;
            end = base + baseSize;
            baseAccess = regions.get(j) != null ? regions.get(j).access : null;
            // Sizes of 0x60 or more, except 0x80, are rounded up to a power of two of at least
            // 256: 0x60 becomes 256 and 0x300 becomes 0x400. Smaller sizes and 0x80 are kept.
            if (baseSize >= 0x60L && baseSize != 0x20L && baseSize != 0x40L && baseSize != 0x80L)
            {
                baseSize = roundUpPow2(baseSize);
            }

            // grow the region until the aligned window covers the whole zone
            while (true)
            {
                // For example, base 0x20000100 with size 0x400 aligns down to 0x20000000, and
                // 0x20000400 reaches the end 0x20000400, so the loop stops. A window that falls
                // short is doubled and aligned again.
                if ((base & baseSize - 1L) != 0L) // align the base address
                {
                    baseMaskSize = ~(baseSize - 1L);
                    baseAddress = baseMaskSize & base;
                    baseSize = ~baseMaskSize + 1L;
                    baseStopAddr = baseAddress + baseSize;
                }
                else
                {
                    baseAddress = base;
                    baseStopAddr = base + baseSize;
                }
                if (baseStopAddr >= end)
                {
                    break;
                }
                baseSize <<= 1;
            }

            if (baseSize == 0L) // a region without size stays disabled
            {
                ok = false;
            }
            else
            {
                if ((baseAddress & 0x1fL) != 0L)
                    Log.error("[mpugen] Region base address 0x%08X is not aligned to a minimum of 32 bytes\n", baseAddress);
                if ((baseSize & 0x1fL) != 0L)
                    Log.error("[mpugen] Region size 0x%X is not aligned to a minimum of 32 bytes\n", baseSize);
                ok = true;
            }

            // A disabled slot still gets a base word with its slot number and an attribute word of
            // 0.
            if (!ok)
            {
                i++;
                if (i < mpuRegionCount)
                {
                    mpu_rbar[i] = encodeRegionBase(i, 0L);
                    mpu_rsar[i] = 0L;
                }
                continue;
            }

            i++;
            if (i >= mpuRegionCount)
            {
                Log.error("Invalid base / size alignment for zone %d.\n", hart + 1);
            }

            // Windows of 32, 64 or 128 bytes are written whole with no subregion mask; larger
            // windows are split into eighths.
            if (baseSize != 32 && baseSize != 64 && baseSize != 128)
            {
                // split into 8 subregions and disable the ones outside the zone
                baseStepSize = baseSize / 8L;
                baseSplitMask = 0;
                first = i;

                // A set bit marks a disabled eighth. Each bit enters at 0x80 and is shifted right
                // after every eighth except the last, so the first eighth ends up in bit 0 and the
                // last in bit 7.
                for (baseSplit = baseAddress; baseSplit < baseStopAddr; baseSplit += baseStepSize)
                {
                    // The midpoint of an eighth decides whether a partly covered eighth stays on
                    // and its outside part is masked, or goes off and its inside part is added.
                    baseSplitStart = baseSplit + baseStepSize / 2L;

                    if (baseSplit + baseStepSize > base && baseSplit < end)
                    {
                        // If the region's base is inside this eighth and at or below its midpoint,
                        // the eighth stays enabled and [baseSplit, base) is covered with null
                        // access. If the base is above the midpoint, the eighth is disabled and
                        // [base, baseSplit+step) gets the region's access.
                        if (base > baseSplit && base < baseSplit + baseStepSize)
                        {
                            if (base <= baseSplitStart)
                            {
                                i = fillRegions(mpu_rbar, mpu_rsar, i, baseSplit, base, null, hart);
                            }
                            else
                            {
                                i = fillRegions(mpu_rbar, mpu_rsar, i, baseSplit + baseStepSize, base, baseAccess, hart);
                                baseSplitMask |= 0x80;
                            }
                        }
                        else if (end > baseSplit && end < baseSplit + baseStepSize)
                        {
                            // The region's end is handled the same way: above the midpoint, [end,
                            // baseSplit+step) is covered with null access; otherwise the eighth is
                            // disabled and [baseSplit, end) gets the region's access.
                            if (end > baseSplitStart)
                            {
                                i = fillRegions(mpu_rbar, mpu_rsar, i, baseSplit + baseStepSize, end, null, hart);
                            }
                            else
                            {
                                i = fillRegions(mpu_rbar, mpu_rsar, i, baseSplit, end, baseAccess, hart);
                                baseSplitMask |= 0x80;
                            }
                        }
                    }
                    else
                    {
                        baseSplitMask |= 0x80;
                    }

                    if (baseSplit + baseStepSize != baseStopAddr)
                    {
                        baseSplitMask >>= 1;
                    }
                }

                // The main window goes in slot first. The slots added by fillRegions have higher
                // numbers, and on ARMv7-M a higher-numbered region takes precedence where regions
                // overlap.
                mpu_rbar[first] = encodeRegionBase(first, baseAddress);
                mpu_rsar[first] = encodeRegionConfig(baseSize, baseSplitMask, baseAccess);
                continue;
            }

            mpu_rbar[i] = encodeRegionBase(i, baseAddress);
            mpu_rsar[i] = encodeRegionConfig(baseSize, 0L, baseAccess);
        }

        for (j = 0; j < pmpRegionCount; j++)
        {
            Log.debug("mpu_rbar[%d] 0x%08x \n", j, mpu_rbar[j]);
            Log.debug("mpu_rsar[%d] 0x%08x \n", j, mpu_rsar[j]);
        }

        for (j = 0; j < pmpRegionCount; j++)
        {
            // Each slot takes 8 bytes: the base word, then the attribute word, each as its low 32
            // bits.
            bufferMpu.putInt((int)mpu_rbar[j]);
            bufferMpu.putInt((int)mpu_rsar[j]);
        }
    }

    // rounds up to the next power of two, at least 256
    private static long roundUpPow2(long n)
    {
        if (n <= 256L)
            return 256L;
        // Doubles from 1 until the value reaches n, so 300 gives 512 and an exact power of two is
        // returned unchanged.
        long pmpadj;
        for (pmpadj = 1; pmpadj < n; pmpadj <<= 1)
        {}
        return pmpadj;
    }

    private static long accessFlags(final Access reg)
    {
        // Null gets the same bits as $$$ and the default case.
        if (reg == null)
            return 0x11000000L;
        switch (reg)
        {
            case RWX: return  0x3000000L;
            case RW:  return 0x13000000L;
            case RX:  return  0x2000000L;
            case WX:  return  0x1000000L;
            case  X:  return  0x1000000L;
            case  W:  return 0x12000000L;
            case  R:  return 0x12000000L;
            case $$$: return 0x11000000L;
            default:  return 0x11000000L;
        }
    }

    private static long log2(long value)
    {
        // Counts shifts until the value is zero, giving floor(log2): 256 gives 8, 300 also gives
        // 8, and 0 gives -1.
        long count = -1; // log(0) -> -1
        while (value != 0)
        {
            count += 1;
            value = value >> 1;
        }
        return count;
    }

    private static long encodeRegionBase(final int i, final long addr)
    {
        // The slot number and 0x10 are ORed into the low bits, which the 32-byte alignment checks
        // keep free in addr.
        return addr | 0x10L | i;
    }

    private static long encodeRegionConfig(final long size, final long flags, Access access)
    {
        // For example, size 256 gives log2 8, and (8 - 1) << 1 | 1 = 0x0F; the subregion mask sits
        // at bits 8 to 15 and the access bits are ORed above it.
        return (log2(size) - 1L) << 1 | 1L | (flags << 8) | accessFlags(access);
    }

    /**
     * Covers the range between addrStart and addrStop with new slots after i, working upward when
     * addrStop is higher and downward otherwise. Each step either places a whole 32, 64 or
     * 128-byte region or places a power-of-two window with a subregion mask. Any remainder smaller
     * than an eighth is handled in the next step. Returns the last slot used.
     */
    private static int fillRegions(long[] mpu_rbar, long[] mpu_rsar, int i, long addrStart, long addrStop, Access access, final int hart)
    {
        long roundedPow2Size;
        long counter, mask, offset, maskSize;
        long addrRegionMask;

        if (addrStop > addrStart)
        {
            while (addrStart != addrStop) // define new subregion(s) iteratively
            {
                i += 1;

                if (i >= mpuRegionCount)
                {
                    Log.error("Invalid base / size alignment for zone %d.\n", hart + 1);
                }

                maskSize = addrStop - addrStart;
                long check = roundUpPow2(maskSize);
                check -= 1L;
                // The start must be aligned to the rounded size, which is at least 256; if it is
                // not, only an exact 32, 64 or 128-byte span is accepted, as one whole region at
                // addrStart.
                if ((addrStart & check) != 0L)
                {
                    if (maskSize ==  32 || maskSize ==  64 || maskSize == 128)
                    {
                        offset = addrStart;
                        addrStart += maskSize;
                        mpu_rbar[i] = encodeRegionBase(i, offset);
                        mpu_rsar[i] = encodeRegionConfig(maskSize, 0L, access);
                    }
                    else
                    {
                        Log.error("Invalid base / size alignment for zone %d.\n", hart + 1);
                    }
                }
                else
                {
                    counter = maskSize;
                    roundedPow2Size = roundUpPow2(maskSize);
                    // counter is the number of whole eighths that fit, e.g. 0x300 / (0x400 / 8) =
                    // 6.
                    counter /= (roundedPow2Size / 8L);
                    mask = 0xffL;
                    offset = addrStart;
                    addrStart += counter * (roundedPow2Size / 8L);

                    while (counter > 0)
                    {
                        // Shifting 0xff left by counter clears the low counter bits, which enables
                        // the first counter eighths; with 6, 0xff << 6 & 0xff = 0xC0, so eighths 6
                        // and 7 stay off.
                        mask = mask << 1;
                        counter--;
                    }

                    addrRegionMask = mask & 0xffL;
                    // enter address and size into the next region to be built
                    mpu_rbar[i] = encodeRegionBase(i, offset);
                    mpu_rsar[i] = encodeRegionConfig(roundedPow2Size, addrRegionMask, access);
                }
            }
        }
        else
        {
            while (addrStart != addrStop) // define new subregion(s) iteratively
            {
                i += 1;

                if (i >= mpuRegionCount)
                {
                    Log.error("Invalid base / size alignment for zone %d.\n", hart + 1);
                }

                // Working downward, addrStart is the top of the range, e.g. top 0x20000400 and
                // stop 0x20000100 give 0x300.
                maskSize = addrStart - addrStop;
                long check = roundUpPow2(maskSize);
                check -= 1L;

                if ((addrStart & check) != 0L)
                {
                    if (maskSize ==  32 || maskSize ==  64 || maskSize == 128)
                    {
                        offset = addrStart - maskSize;
                        addrStart = addrStart - maskSize;
                        mpu_rbar[i] = encodeRegionBase(i, offset);
                        mpu_rsar[i] = encodeRegionConfig(maskSize, 0L, access);
                    }
                    else
                    {
                        Log.error("Invalid base / size alignment for zone %d.\n", hart + 1);
                    }
                }
                else
                {
                    counter = maskSize;
                    roundedPow2Size = roundUpPow2(maskSize);
                    counter /= (roundedPow2Size / 8L);
                    mask = 0xffL;
                    // The window lies just below addrStart, e.g. 0x20000000 to 0x20000400.
                    offset = addrStart - roundedPow2Size;
                    addrStart = addrStart - counter * (roundedPow2Size / 8L);

                    while (counter > 0)
                    {
                        // Shifting right clears the high bits, which enables the top counter
                        // eighths; with 6, 0xff >> 6 = 0x03, so eighths 0 and 1 stay off and
                        // 0x20000100 to 0x20000400 is covered.
                        mask = mask >> 1;
                        counter--;
                    }

                    addrRegionMask = mask & 0xffL;

                    // enter address and size into the next region to be built
                    mpu_rbar[i] = encodeRegionBase(i, offset);
                    mpu_rsar[i] = encodeRegionConfig(roundedPow2Size, addrRegionMask, access);
                }
            }
        }
        return i;
    }

    /**
     * Encodes up to pmpRegionCount regions as RISC-V PMP config bytes and address words, then
     * writes a 10-word record: two config words and eight address words.
     */
    private static void writePmpRegisters(final List<Region> regions, final ByteBuffer buffer)
    {
        final int pmpRegCount = pmpRegionCount;
        final byte[] pmpcfg = new byte[8];
        final long[] pmpaddr = new long[8];
        int j = 0, k;

        Region region;
        // Stops at the first null region or when pmpRegionCount regions have been read.
        for (k = 0; k < pmpRegCount && (region = regions.get(k)) != null; k++)
        {
            // The mode values 0x10, 0x18 and 0x08 follow the RISC-V PMP A-field encodings NA4,
            // NAPOT and TOR; the access ordinal fills the low bits.
            if (j < pmpRegCount && region.size == 4)
            {
                pmpcfg[j] = (byte)(0x10 | region.access.ordinal());
                pmpaddr[j] = region.address >> 2;
                j++;
            }
            else if (j < pmpRegCount && (region.size & (region.size - 1)) == 0 && region.address % region.size == 0)
            {
                pmpcfg[j] = (byte)(0x18 | region.access.ordinal());
                // NAPOT stores the base plus half the size minus one, shifted right by 2; for
                // example, 0x80000000 with size 0x1000 gives 0x200001FF.
                pmpaddr[j] = ((region.address) + (region.size/2 - 1)) >> 2;
                j++;
            }
            else if (j < pmpRegCount - 1)
            {
                // A region that is not naturally aligned takes two entries: an entry with config 0
                // that holds the base, and a TOR entry above it that holds the end address.
                pmpcfg[j] = (byte) 0;
                pmpaddr[j] = (region.address) >> 2;
                j++;

                pmpcfg[j] = (byte)(0x08 | region.access.ordinal());
                pmpaddr[j] = (region.address + region.size) >> 2;
                j++;
            }
            else
            {
                Log.error("Too many regions for %d MPU registers (TOR takes 2x MPU regs).\n", pmpRegCount);
            }
        }
        for (k = 0; k < pmpRegCount; k++)
        {
            Log.debug("pmpcfg[%d] 0x%02x \n", k, pmpcfg[k]);
        }

        for (k = 0; k < pmpRegCount; k++)
        {
            Log.debug("pmpaddr[%d] 0x%08x \n", k, pmpaddr[k]);
        }

        if (TargetConfig.getArch().wordSize == 32)
        {
            // Config byte 0 goes in the lowest byte of the word; the second config word is filled
            // only when there are 8 slots.
            final int pmpcfg0 = (pmpcfg[3] << 24) | (pmpcfg[2] << 16) | (pmpcfg[1] << 8) | (pmpcfg[0]);
            final int pmpcfg1 = pmpRegCount == 8 ? (pmpcfg[7] << 24) | (pmpcfg[6] << 16) | (pmpcfg[5] << 8) | (pmpcfg[4]) : 0;

            buffer.putInt(pmpcfg0);
            buffer.putInt(pmpcfg1);
            for (long addr: pmpaddr)
            {
                buffer.putInt((int)addr);
            }
        }
        else
        {
            // At 64 bits, all eight config bytes fit in one long, and the zero long keeps the
            // record at 10 words.
            buffer.putLong(((long)pmpcfg[7] << 56) | ((long)pmpcfg[6] << 48)| ((long)pmpcfg[5] << 40)
                         | ((long)pmpcfg[4] << 32) | ((long)pmpcfg[3] << 24)| ((long)pmpcfg[2] << 16)
                         | ((long)pmpcfg[1] << 8)  | ((long)pmpcfg[0]));
            buffer.putLong((long)0);
            for (long addr: pmpaddr)
            {
                buffer.putLong(addr);
            }
        }
    }

    /**
     * Sums the hex byte pairs after the colon and returns the two's complement as a byte. Applied
     * to a record without its checksum, it gives the checksum to append; applied to a full record,
     * it gives 0 when the record is valid.
     */
    private static byte hexChecksum(final StringBuffer record)
    {
        int sum = 0;
        for (int i = 1; i < record.length()-1; i += 2)
        {
            sum += Integer.parseInt(record.substring(i, i+2), 16);
        }
        sum = ~sum + 1; // return two's complement
        return (byte)sum;
    }
}
