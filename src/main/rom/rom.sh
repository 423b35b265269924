#!/bin/sh
# Builds a ROM from source: rom.sh OUT SOURCE.c [BLOCK...]. The program is compiled with the start
# code in crt.S, linked at address 0, flattened into the memory image (block 0) and packed with
# the blocks that its messages name by index (1, 2, ...).
set -e
dir=$(dirname "$0")
out=$1
src=$2
shift 2
tmp=$(mktemp -d)
trap 'rm -rf "$tmp"' EXIT
flags="--target=mipsel-unknown-none-elf -march=mips32 -O2 -ffreestanding -nostdlib -fno-pic -mno-abicalls -G0"
clang $flags -c "$dir/crt.S" -o "$tmp/crt.o"
clang $flags -I"$dir" -c "$src" -o "$tmp/main.o"
ld.lld -T "$dir/rom.ld" "$tmp/crt.o" "$tmp/main.o" -o "$tmp/rom.elf"
llvm-objcopy -O binary "$tmp/rom.elf" "$tmp/image.bin"
python3 "$dir/pack.py" "$out" "$tmp/image.bin" "$@"
