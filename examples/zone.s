@ Example ARMv7-M zone: each kind of privileged Thumb instruction, a literal-pool word and a
@ .rodata word that hold privileged patterns, and initialised .data placed in RAM but loaded
@ from flash. Built with Debian's binutils-arm-none-eabi:
@   arm-none-eabi-as -mcpu=cortex-m7 -mthumb -o zone.o zone.s
@   arm-none-eabi-ld -n -T zone.ld --defsym FLASH=0x08002000 --defsym RAM=0x20002000 -o zone1.elf zone.o
@   arm-none-eabi-ld -n -T zone.ld --defsym FLASH=0x08008000 --defsym RAM=0x20004000 -o zone2.elf zone.o
	.syntax unified
	.thumb
	.text
	.global _start
	.thumb_func
_start:
	cpsid i
	cpsie i
	cpsid f
	cpsie f
	cpsid if
	cpsie if
	mrs r3, primask
	mrs r0, msp
	msr primask, r0
	msr basepri, r1
	wfi
	wfe
	wfi.w
	wfe.w
	ldr r0, =0xBF30B672
	ldr r1, =counter
	ldr r2, [r1]
	adds r2, r2, #1
	str r2, [r1]
	b _start
	.ltorg

	.section .rodata
	.word 0x8310F3EF

	.data
counter:
	.word 0x12345678
