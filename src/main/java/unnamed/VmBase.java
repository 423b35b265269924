package unnamed;

import javax.microedition.lcdui.game.GameCanvas;

/**
 * The processor: runs a little-endian MIPS32 (release 1) integer program held in memory, from
 * address 0, with branch delay slots. A syscall hands the message in register 2, with its argument
 * block's address in register 29, to execute(); message 28 makes the program wait for the next
 * event. beginStep and endStep bracket one step, from where the program waited to its next wait.
 */
public abstract class VmBase extends GameCanvas {

  protected byte[] memory = null;

  protected final int[] message = new int[32]; // the registers; register 0 reads 0

  // 1 while the program waits for an event; 0 before its first wait, while a step runs and after
  // the program ended.
  protected int vmState = 0;

  // Thrown by execute() (message 1) to end the program.
  protected final Error haltError = new Error("halt");

  private int pc = 0;
  private int nextPc = 4;
  private int hi, lo;
  private boolean ended = false;
  private boolean stepping = false;
  private final Object stepLock = new Object();

  protected VmBase(boolean suppressKeyEvents) {
    super(suppressKeyEvents);
  }

  protected abstract void execute();

  public final int readInt(int address) {
    // The top byte needs no mask, since its sign only fills bits 24 to 31 that it occupies anyway.
    return (memory[address] & 0xFF) | ((memory[address + 1] & 0xFF) << 8) | ((memory[address + 2] & 0xFF) << 16) | (memory[address + 3] << 24);
  }

  public final void writeInt(int address, int value) {
    memory[address] = (byte) value;
    memory[address + 1] = (byte) (value >> 8);
    memory[address + 2] = (byte) (value >> 16);
    memory[address + 3] = (byte) (value >> 24);
  }

  public final long readValue(int address) {
    // The low word is masked so that its sign does not spread into the high 32 bits.
    return (readInt(address) & 0xFFFFFFFFL) | ((long) readInt(address + 4) << 32);
  }

  public final void writeLong(int address, long value) {
    writeInt(address, (int) value);
    writeInt(address + 4, (int) (value >> 32));
  }

  /**
   * Waits until no other step runs; what the caller then writes into memory is there when the
   * program resumes in endStep.
   */
  public final void beginStep() {
    synchronized(stepLock) {
      // This loops because notifyAll wakes every waiter and only one may take the step; an
      // interrupt is ignored and the wait is retried.
      while(stepping) {
        try {
          stepLock.wait();
        } catch(InterruptedException e) {
        }
      }
      stepping = true;
    }
  }

  /**
   * Runs the program from where it waited until it waits again or ends.
   */
  public final void endStep() {
    try {
      // Once the program has ended, a step runs nothing but still releases the lock for the next
      // caller.
      if(!ended) {
        vmState = 0;
        if(run())
          vmState = 1;
        else
          ended = true;
      }
    } finally {
      // This runs in finally so that a throw cannot leave later beginStep callers waiting forever.
      synchronized(stepLock) {
        stepping = false;
        stepLock.notifyAll();
      }
    }
  }

  /**
   * Returns true when the program waits for an event (message 28), false when it ended.
   */
  private boolean run() {
    int[] r = message;
    try {
      for(;;) {
        int ins = readInt(pc);
        int address = pc;
        // pc now holds the delay slot and nextPc the address after it; a jump only sets nextPc, so
        // the slot runs first. A beq at 0x100 runs 0x104 before it reaches its target.
        pc = nextPc;
        nextPc += 4;
        int rs = (ins >>> 21) & 31, rt = (ins >>> 16) & 31, rd = (ins >>> 11) & 31;
        int imm = (short) ins;
        // The offset is counted from the delay slot: imm -1 at 0x100 gives 0x104 - 4 = 0x100.
        int branch = pc + (imm << 2); // target of a taken branch, relative to the delay slot
        switch(ins >>> 26) {
        case 0: // SPECIAL
          switch(ins & 63) {
          // The shift amount is bits 6 to 10 of the instruction.
          case 0: r[rd] = r[rt] << ((ins >>> 6) & 31); break; // sll
          case 2: r[rd] = r[rt] >>> ((ins >>> 6) & 31); break; // srl
          case 3: r[rd] = r[rt] >> ((ins >>> 6) & 31); break; // sra
          // Java uses only the low 5 bits of an int shift count, which matches the MIPS variable
          // shifts.
          case 4: r[rd] = r[rt] << r[rs]; break; // sllv
          case 6: r[rd] = r[rt] >>> r[rs]; break; // srlv
          case 7: r[rd] = r[rt] >> r[rs]; break; // srav
          case 8: nextPc = r[rs]; break; // jr
          // nextPc is read before rd is written, so with rd equal to rs it jumps to the old value.
          // The link address pc + 4 skips the delay slot.
          case 9: nextPc = r[rs]; r[rd] = pc + 4; break; // jalr
          case 10: if(r[rt] == 0) r[rd] = r[rs]; break; // movz
          case 11: if(r[rt] != 0) r[rd] = r[rs]; break; // movn
          case 12: // syscall
            // pc already points past the syscall, so the next endStep resumes after it. Message 28
            // never reaches execute().
            if(r[2] == 28)
              return true;
            execute();
            break;
          // Returning false marks the program as ended; endStep will not run it again.
          case 13: return false; // break
          case 15: break; // sync
          case 16: r[rd] = hi; break; // mfhi
          case 17: hi = r[rs]; break; // mthi
          case 18: r[rd] = lo; break; // mflo
          case 19: lo = r[rs]; break; // mtlo
          case 24: setHiLo((long) r[rs] * r[rt]); break; // mult
          case 25: setHiLo((r[rs] & 0xFFFFFFFFL) * (r[rt] & 0xFFFFFFFFL)); break; // multu
          case 26: // div; a zero divisor leaves HI and LO as they were
            if(r[rt] != 0) {
              // Java truncates toward zero as MIPS does, and MIN_VALUE / -1 gives MIN_VALUE
              // without an exception.
              lo = r[rs] / r[rt];
              hi = r[rs] % r[rt];
            }
            break;
          case 27: // divu
            if(r[rt] != 0) {
              lo = (int) ((r[rs] & 0xFFFFFFFFL) / (r[rt] & 0xFFFFFFFFL));
              hi = (int) ((r[rs] & 0xFFFFFFFFL) % (r[rt] & 0xFFFFFFFFL));
            }
            break;
          // add and sub wrap the same way as addu and subu; there is no overflow trap.
          case 32: case 33: r[rd] = r[rs] + r[rt]; break; // add, addu
          case 34: case 35: r[rd] = r[rs] - r[rt]; break; // sub, subu
          case 36: r[rd] = r[rs] & r[rt]; break; // and
          case 37: r[rd] = r[rs] | r[rt]; break; // or
          case 38: r[rd] = r[rs] ^ r[rt]; break; // xor
          case 39: r[rd] = ~(r[rs] | r[rt]); break; // nor
          case 42: r[rd] = r[rs] < r[rt] ? 1 : 0; break; // slt
          // Flipping the sign bit makes a signed comparison order unsigned values: 0xFFFFFFFF
          // becomes 0x7FFFFFFF, which is above 1 (0x80000001).
          case 43: r[rd] = (r[rs] ^ 0x80000000) < (r[rt] ^ 0x80000000) ? 1 : 0; break; // sltu
          case 52: if(r[rs] == r[rt]) return false; break; // teq
          default: throw unknown(ins, address);
          }
          break;
        case 1: // REGIMM: bltz, bgez, bltzal, bgezal
          // Only rt 0, 1, 16 and 17 pass this test. Bit 0 selects "branch if not negative" and bit
          // 4 selects linking.
          if((rt & 15) > 1 || (rt & ~17) != 0)
            throw unknown(ins, address);
          if((r[rs] < 0) == ((rt & 1) == 0))
            nextPc = branch;
          // The link is written whether or not the branch is taken. It is written after r[rs] is
          // tested, so bltzal on register 31 tests the old value.
          if(rt >= 16)
            r[31] = pc + 4;
          break;
        // There is no break here on purpose: jal links and then jumps exactly as j does.
        case 3: r[31] = pc + 4; // jal, then as j
        // The jump keeps the top 4 bits of the delay slot's address.
        case 2: nextPc = (pc & 0xF0000000) | ((ins & 0x3FFFFFF) << 2); break; // j
        case 4: if(r[rs] == r[rt]) nextPc = branch; break; // beq
        case 5: if(r[rs] != r[rt]) nextPc = branch; break; // bne
        case 6: if(r[rs] <= 0) nextPc = branch; break; // blez
        case 7: if(r[rs] > 0) nextPc = branch; break; // bgtz
        case 8: case 9: r[rt] = r[rs] + imm; break; // addi, addiu
        case 10: r[rt] = r[rs] < imm ? 1 : 0; break; // slti
        case 11: r[rt] = (r[rs] ^ 0x80000000) < (imm ^ 0x80000000) ? 1 : 0; break; // sltiu
        // Logical immediates are zero-extended, while arithmetic and compare immediates use imm
        // sign-extended.
        case 12: r[rt] = r[rs] & (imm & 0xFFFF); break; // andi
        case 13: r[rt] = r[rs] | (imm & 0xFFFF); break; // ori
        case 14: r[rt] = r[rs] ^ (imm & 0xFFFF); break; // xori
        case 15: r[rt] = imm << 16; break; // lui
        case 28: // SPECIAL2
          switch(ins & 63) {
          case 0: setHiLo(hiLo() + (long) r[rs] * r[rt]); break; // madd
          case 1: setHiLo(hiLo() + (r[rs] & 0xFFFFFFFFL) * (r[rt] & 0xFFFFFFFFL)); break; // maddu
          case 2: r[rd] = r[rs] * r[rt]; break; // mul
          case 4: setHiLo(hiLo() - (long) r[rs] * r[rt]); break; // msub
          case 5: setHiLo(hiLo() - (r[rs] & 0xFFFFFFFFL) * (r[rt] & 0xFFFFFFFFL)); break; // msubu
          case 32: r[rd] = Integer.numberOfLeadingZeros(r[rs]); break; // clz
          case 33: r[rd] = Integer.numberOfLeadingZeros(~r[rs]); break; // clo
          default: throw unknown(ins, address);
          }
          break;
        // Addresses index memory directly. One outside the array throws, and the catch below ends
        // the program.
        case 32: r[rt] = memory[r[rs] + imm]; break; // lb
        case 33: r[rt] = (short) readHalf(r[rs] + imm); break; // lh
        case 34: { // lwl
          int a = r[rs] + imm, shift = (3 - (a & 3)) << 3;
          // Little-endian lwl: at a & 3 == 1 the shift is 16, so word bytes 0 and 1 fill rt's top
          // two bytes and rt's low 16 bits are kept.
          r[rt] = (r[rt] & (int) ((1L << shift) - 1)) | (readInt(a & ~3) << shift);
          break;
        }
        case 35: r[rt] = readInt(r[rs] + imm); break; // lw
        case 36: r[rt] = memory[r[rs] + imm] & 0xFF; break; // lbu
        case 37: r[rt] = readHalf(r[rs] + imm); break; // lhu
        case 38: { // lwr
          int a = r[rs] + imm, shift = (a & 3) << 3;
          // Little-endian lwr: at a & 3 == 1 the shift is 8, so word bytes 1 to 3 fill rt's low
          // three bytes and rt's top byte is kept.
          r[rt] = (r[rt] & ~(-1 >>> shift)) | (readInt(a & ~3) >>> shift);
          break;
        }
        case 40: memory[r[rs] + imm] = (byte) r[rt]; break; // sb
        case 41: memory[r[rs] + imm] = (byte) r[rt]; memory[r[rs] + imm + 1] = (byte) (r[rt] >> 8); break; // sh
        case 42: { // swl
          int a = r[rs] + imm, shift = (3 - (a & 3)) << 3, mask = -1 >>> shift;
          // Only the bytes of the word selected by mask are replaced; the rest of the memory word
          // stays as it was.
          writeInt(a & ~3, (readInt(a & ~3) & ~mask) | ((r[rt] >>> shift) & mask));
          break;
        }
        case 43: writeInt(r[rs] + imm, r[rt]); break; // sw
        case 46: { // swr
          int a = r[rs] + imm, shift = (a & 3) << 3, mask = -1 << shift;
          writeInt(a & ~3, (readInt(a & ~3) & ~mask) | (r[rt] << shift));
          break;
        }
        case 47: case 51: break; // cache, pref
        default: throw unknown(ins, address);
        }
        // Register 0 is reset after every instruction, so writes to it are discarded.
        r[0] = 0;
      }
    } catch(Throwable t) {
      // A halt ends the program quietly. Any other throwable, such as a bad address or an unknown
      // instruction, is printed and also ends it.
      if(t != haltError)
        t.printStackTrace();
      return false;
    }
  }

  private static IllegalStateException unknown(int ins, int address) {
    return new IllegalStateException("unknown instruction " + Integer.toHexString(ins) + " at " + address);
  }

  private int readHalf(int address) {
    return (memory[address] & 0xFF) | ((memory[address + 1] & 0xFF) << 8);
  }

  private long hiLo() {
    // HI and LO form one signed 64-bit value, with LO masked so its sign does not reach HI.
    return ((long) hi << 32) | (lo & 0xFFFFFFFFL);
  }

  private void setHiLo(long value) {
    lo = (int) value;
    hi = (int) (value >> 32);
  }
}
