#!/usr/bin/env bash
# git merge driver for build/excluded-sources.txt: the lines both sides keep (see .gitattributes).
# Set up once per clone: git config merge.intersect.driver "build/merge-intersect.sh %A %B"
comm -12 <(sort -u "$1") <(sort -u "$2") > "$1.merged" && mv "$1.merged" "$1"
