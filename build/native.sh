#!/usr/bin/env bash
# Builds the JNI stand-ins of stubs/native (one C file a library) into target/native/lib<name>.so.
set -euo pipefail
target=$1
jhome=$2
base=$(cd "$(dirname "$0")/.." && pwd)
out="$target/native"
mkdir -p "$out"
gcc -shared -fPIC -x c /dev/null -o "$out/libc++_shared.so"
# OpenH264.Encoder loads "openh264" itself: Debian's libopenh264, linked in beside the stand-ins.
ln -sf "$(readlink -f "$(gcc -print-file-name=libopenh264.so)")" "$out/libopenh264.so"
for src in "$base"/stubs/native/*.c; do
  [ -f "$src" ] || continue
  name=$(basename "$src" .c)
  libs=$(sed -n 's|^// libs: ||p' "$src")
  lib="$out/lib$name.so"
  if [ ! -f "$lib" ] || [ "$src" -nt "$lib" ]; then
    gcc -shared -fPIC -O2 -I"$jhome/include" -I"$jhome/include/linux" -I"$out/include" \
      $(sed -n 's|^// cflags: ||p' "$src") "$src" -o "$lib" $libs
  fi
done
