/* Code and read-only data in flash at FLASH; initialised data in RAM at RAM, loaded from flash
   right after them. FLASH and RAM are given with --defsym (see zone.s). */
ENTRY(_start)
SECTIONS
{
  .text FLASH : { *(.text*) }
  .rodata : { *(.rodata*) }
  .data RAM : AT(LOADADDR(.rodata) + SIZEOF(.rodata)) { *(.data*) }
}
