#!/bin/bash
# Build the app's native library libalrira (src/main/c/*.c, plus the stand-ins in stubs/c/*.c) for this machine
set -euo pipefail
BASE=${1:-.}; OUT=${2:-$BASE/target}
JH=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(which javac)")")")}
mkdir -p "$OUT/native"
gcc -shared -fPIC -O2 -I"$JH/include" -I"$JH/include/linux" -o "$OUT/native/libalrira.so" "$BASE"/src/main/c/*.c "$BASE"/stubs/c/*.c
echo "built $OUT/native/libalrira.so"
