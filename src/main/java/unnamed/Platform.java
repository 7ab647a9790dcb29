/*
 * Fixed list of supported targets, each with an ISA, hart count, word size, PMP region count and a
 * table of {base, size} address pairs. The configured constant is read through
 * TargetConfig.getArch() and sizes the PMP tables in Hart and PmpSpec. Every constant shown has
 * exactly two range pairs, so the valid range index is 0 or 1.
 */
package unnamed;

public enum Platform {
	/**
	 * Constructor order is isa, hartCount, wordSize, pmpRegionCount, ranges, so the third number is
	 * the word size and the fourth the PMP region count.
	 */
	E21(Isa.RV32, 1, 32, 4, new int[][]{
			{0x0000_0000, 0x0000_0000},
			{0x0000_0000, 0x0000_0000}
	}),

	E31(Isa.RV32, 1, 32, 8, new int[][]{
			{0x4040_0000, 0x0000_1400},
			{0x80000000, 0x00001000},
	}),

	/* 64 bit */
	S51(Isa.RV64, 1, 64, 8, new int[][]{
			{0x0000_0000, 0x0000_0000},
			{0x0000_0000, 0x0000_0000}
	}),

	U540(Isa.RV64, 5, 64, 8, new int[][]{
			{0x0000_0000, 0x0000_0000},
			{0x0000_0000, 0x0000_0000}
	}),

	X300(Isa.RV32, 1, 32, 8, new int[][]{
			{0x0000_0000, 0x0000_0000},
			{0x0000_0000, 0x0000_0000}
	}),

	E902(Isa.RV32E, 1, 32, 8, new int[][]{
			{0x0000_0000, 0x0000_0000},
			{0x0000_0000, 0x0000_0000}
	}),

	ATSAME70(Isa.ARMV7M, 1, 32, 8, new int[][]{
			{0x0040_0000, 0x0000_2000},
			{0x2040_0000, 0x0000_1800},
	}),

	EKRA6M3(Isa.ARMV7M, 1, 32, 8, new int[][]{
			{0x2000_0000, 0x0000_2000},
			{0x1FFE_0000, 0x0000_1800},
	}),

	IMXRT1020(Isa.ARMV7M, 1, 32, 8, new int[][]{
			{0x2000_0000, 0x0000_2000},
			{0x2000_2000, 0x0000_1800},
	}),

	STM32F767(Isa.ARMV7M, 1, 32, 8, new int[][]{
			{0x0800_0000, 0x0000_2000},
			{0x2000_0000, 0x0000_1800},
	}),


	GD32307(Isa.ARMV7M, 1, 32, 8, new int[][]{
			{0x0800_0000, 0x0000_2000},
			{0x2000_0000, 0x0000_1800},
	}),

	IMX8QM(Isa.ARMV7M, 1, 32, 8, new int[][]{
			{0x1FFE_0000, 0x0000_2000},
			{0x1FFE_2000, 0x0000_1800},
	}),
	/**
	 * This lone semicolon ends the constant list before the fields.
	 */
	;


	public final Isa isa;
	public final int hartCount;
	public final int pmpRegionCount;
	public final int wordSize;

	// each range is a {base, size} pair
	public final int[][] ranges;
	/**
	 * Values are stored as signed ints, so they are widened as unsigned: 0x80000000 is read as
	 * 2147483648 rather than a negative number.
	 */
	public final long getBase(int range) { return Integer.toUnsignedLong(ranges[range][0]); }
	/**
	 * Widened the same way as getBase. An index outside the pair table throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public final long getSize(int range) { return Integer.toUnsignedLong(ranges[range][1]); }

	Platform(Isa isa, int hartCount, int wordSize, int pmpRegionCount, int[][] ranges) {
		this.isa = isa;
		this.hartCount = hartCount;
		this.wordSize = wordSize;
		this.pmpRegionCount = pmpRegionCount;
		this.ranges = ranges;
	}
}
