#!/usr/bin/env bash
# Android build steps Maven has no plugin for (run by exec-maven-plugin from the project root):
#   main FRAMEWORK_RES  unpack the runtime AARs, put their classes on the class path, and run Debian's aapt
#                       over src/main/res and the AARs' res (R.java for every package, target/resources.ap_)
#   test                put the test-only AARs' classes on the test class path
set -euo pipefail
cd "$(dirname "$0")/.."
T=target

unpack() { # $1 = aar, $2 = classes dir; unpacks once and fixes what aapt v1 can't read
    local d="$1.d"
    [ -d "$d" ] && return 0
    mkdir -p "$d" "$2"
    unzip -qo "$1" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$2"
    for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$2"; done
    if [ -d "$d/res" ]; then
        find "$d/res" -path '*/values*' -name '*.xml' -exec perl -pi \
            -e 's#<id name="([^"]*)" ?/>#<item type="id" name="$1"/>#g;' \
            -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="$1"#g;' \
            -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="$1"#g' {} +
        find "$d/res" -name '*.xml' ! -path '*/values*' -exec sed -i 's#"@id/#"@+id/#g' {} +
    fi
}

if [ "$1" = test ]; then
    for a in "$T"/aar/test/*.aar; do [ -f "$a" ] && unpack "$a" "$T/test-classes"; done
    exit 0
fi

FRAMEWORK_RES="$2"
for a in "$T"/aar/main/*.aar; do unpack "$a" "$T/classes"; done
echo "$PWD/$T/classes:$(cat "$T/dependency-classpath.txt")" > "$T/compile-classpath.txt"

# aapt -f rewrites R.java each time and so forces a full recompile: run it only when its inputs changed.
if [ -f "$T/resources.ap_" ] && [ -z "$(find src/main/res src/main/AndroidManifest.xml "$T"/aar/main -newer "$T/resources.ap_" -print -quit)" ]; then
    exit 0
fi
args=() pkgs=()
for d in "$T"/aar/main/*.aar.d; do
    [ -d "$d/res" ] || continue
    args+=(-S "$d/res")
    pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
done
mkdir -p "$T/generated-sources/aapt"
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$FRAMEWORK_RES" \
    -S src/main/res "${args[@]}" --extra-packages "$extra" \
    -J "$T/generated-sources/aapt" -F "$T/resources.ap_"
