#!/usr/bin/env bash
# Brings excluded files into the build: takes the files under each given path off
# build/excluded-sources.txt, compiles, puts back each file that has errors, and repeats
# until the build compiles. Usage: build/bring-in.sh <path under src/main/java>...
# (mvn's output of the last round: target/bring-in.log)
set -uo pipefail
cd "$(dirname "$0")/.."
list=build/excluded-sources.txt
for path in "$@"; do
  grep -v "^${path%/}" "$list" > "$list.tmp"; mv "$list.tmp" "$list"
done
while true; do
  mvn -B -q compile > target/bring-in.log 2>&1 && { echo "compiles; $(wc -l < "$list") files stay out"; exit 0; }
  bad=$(grep -oE '^\[ERROR\] [^ ]*/target/src/[^:]+\.(kt|java)' target/bring-in.log | sed -E 's#^.*/target/src/##' | sort -u)
  if [ -z "$bad" ]; then echo "fails outside the sources: see target/bring-in.log"; exit 1; fi
  echo "$(echo "$bad" | wc -l) files put back"
  (cat "$list"; echo "$bad") | sort -u > "$list.tmp"; mv "$list.tmp" "$list"
done
