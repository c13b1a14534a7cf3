#!/bin/bash
# Packages the manifest and resources with Debian's aapt2 into a resource APK:
#   build/resources.sh OUT.apk [more aapt2 link options]
# and fails when the ids aapt2 gives differ from the hand-written R.java.
set -euo pipefail
cd "$(dirname "$0")/.."
out=$1; shift; mkdir -p "$(dirname "$out")"
work=$(mktemp -d); trap 'rm -rf "$work"' EXIT
aapt2 compile --dir src/main/res -o "$work/res.zip"
aapt2 link -o "$out" -I /usr/share/android-framework-res/framework-res.apk \
    --manifest src/main/AndroidManifest.xml --java "$work" "$@" "$work/res.zip"
ids() { grep -o '[A-Za-z_]* *= *0x[0-9a-f]*' "$1" | tr -d ' ' | sort; }
diff <(ids "$work/top/mitarel/rabbit/R.java") <(ids src/main/java/top/mitarel/rabbit/R.java) \
    || { echo "aapt2 ids differ from R.java" >&2; exit 1; }
