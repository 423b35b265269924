"""Packs a ROM as VmCanvas.loadResource reads it (big-endian): an int 0, the memory size, a UTF
name, then each block as an int length and its bytes. Usage: pack.py OUT IMAGE [BLOCK...]"""
import os
import struct
import sys

MEMORY_SIZE = 262144

out = sys.argv[1]
name = os.path.splitext(os.path.basename(out))[0].encode("utf-8")
with open(out, "wb") as rom:
    rom.write(struct.pack(">iiH", 0, MEMORY_SIZE, len(name)) + name)
    for path in sys.argv[2:]:
        with open(path, "rb") as block:
            data = block.read()
        rom.write(struct.pack(">i", len(data)) + data)
