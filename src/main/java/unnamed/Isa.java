/*
 * Instruction-set families; ARMV7M changes zone loading and the 32-byte alignment rules.
 */
package unnamed;

public enum Isa {
	RV32, 
        RV32E, 
        RV64, 
        ARMV7M,
        ARMV8A
}
