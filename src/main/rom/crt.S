# Start code and the call into the host.
	.set noreorder

	.section .text.start, "ax"
	.globl _start
_start:
	lui $sp, 2		# the stack grows down from the middle of memory (0x20000)
	jal main
	addiu $sp, $sp, -16
	li $v0, 1		# main returned: message 1 ends the program
	syscall

	.text
	.globl host
# void host(int id, void *args): message id in v0 and sp at its argument block during the
# syscall; results come back over the block's first word(s).
host:
	move $t0, $sp
	move $sp, $a1
	move $v0, $a0
	syscall
	jr $ra
	move $sp, $t0
