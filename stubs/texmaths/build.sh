#!/bin/bash
# Packs the stand-in for TexMaths (Basic library TexMaths, module TexMathsEquations, insEq only;
# it renders nothing) into an office extension: bash build.sh [out.oxt], default /tmp/texmaths-stub.oxt
set -e
out=$(realpath -m "${1:-/tmp/texmaths-stub.oxt}")
cd "$(dirname "$0")"
rm -f "$out"
zip -q -r -X "$out" META-INF TexMaths
echo "$out"
