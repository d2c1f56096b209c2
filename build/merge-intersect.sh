#!/usr/bin/env bash
# git merge driver for build/excluded-sources.txt (see .gitattributes): keeps the lines that both
# sides keep, and the lines that either side added (a new file that stays out).
# Set up once per clone: git config merge.intersect.driver "build/merge-intersect.sh %O %A %B"
base=$1 ours=$2 theirs=$3
{ comm -12 <(sort -u "$ours") <(sort -u "$theirs")
  comm -13 <(sort -u "$base") <(sort -u "$ours")
  comm -13 <(sort -u "$base") <(sort -u "$theirs"); } | sort -u > "$ours.merged" && mv "$ours.merged" "$ours"
