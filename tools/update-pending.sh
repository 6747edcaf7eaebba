#!/bin/bash
# Recomputes build/pending-sources.txt from scratch: compiles the Kotlin sources, puts every file
# that has an error on the list, and repeats until the rest compiles. Java files that javac refuses
# are listed by hand at the end. Usage: tools/update-pending.sh [project-dir] (log: target/pending.log)
cd "${1:-$(dirname "$0")/..}" || exit 1
: > build/pending-sources.txt
for i in $(seq 1 20); do
  mvn -o -B -q generate-sources kotlin:compile@compile > target/pending.log 2>&1
  grep '^\[ERROR\] file' target/pending.log | sed -E 's|^\[ERROR\] file://[^ ]*/target/staged-sources/||; s|:[0-9]+:[0-9]+ .*||' | sort -u > target/pending-new.txt
  [ -s target/pending-new.txt ] || break
  sort -u build/pending-sources.txt target/pending-new.txt -o build/pending-sources.txt
done
sort -u -o build/pending-sources.txt build/pending-sources.txt
wc -l < build/pending-sources.txt
