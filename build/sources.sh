#!/bin/sh
# Copies the app's Kotlin and Java sources into the directory that kotlinc and javac compile,
# leaving out the files that build/left-out.txt names (one path under src/main/java a line;
# README.md says why each is out).
# usage: sources.sh <src/main/java> <output dir> <left-out list>
set -eu
SRC=$1 OUT=$2 LIST=$3
rm -rf "$OUT"; mkdir -p "$OUT"
(cd "$SRC" && find . -type f \( -name '*.kt' -o -name '*.java' \)) | sed 's#^\./##' | sort > "$OUT.all"
grep -v '^\s*\(#\|$\)' "$LIST" | sort > "$OUT.out" || true
comm -23 "$OUT.all" "$OUT.out" | while read -r f; do
  mkdir -p "$OUT/$(dirname "$f")"; cp "$SRC/$f" "$OUT/$f"
done
