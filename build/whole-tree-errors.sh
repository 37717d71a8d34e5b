#!/usr/bin/env bash
# Compiles the whole tree, excluded files too (all but build/left-out-sources.txt), and counts the compile errors per file.
# Kotlin compiles first: javac's errors show once the Kotlin sources compile.
set -uo pipefail
cd "$(dirname "$0")/.."
mkdir -p target
mvn -B -Pwhole-tree compile > target/whole-tree.log 2>&1
grep -E '^\[ERROR\] /.*\.(kt|java)' target/whole-tree.log | sed -E 's|^\[ERROR\] .*/build-src/||' \
  | sed -E 's/: \(([0-9]+), ([0-9]+)\)/:[\1,\2]/' | sort -u | sed -E 's/[:\[ ].*//' | uniq -c | sort -rn
grep -q 'BUILD SUCCESS' target/whole-tree.log && echo "whole tree compiles" || echo "(full log: target/whole-tree.log)"
