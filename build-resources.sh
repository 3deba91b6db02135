#!/usr/bin/env bash
# Run by Maven in generate-sources: puts the support AARs' classes on the class path and makes
# R.java and target/resources.ap_ with Debian's aapt, installing aapt and the framework when missing.
set -euo pipefail
cd "$(dirname "$0")"
framework=/usr/share/android-framework-res/framework-res.apk
missing=""
command -v aapt >/dev/null || missing="$missing aapt"
command -v unzip >/dev/null || missing="$missing unzip"
[ -f "$framework" ] || missing="$missing android-framework-res"
if [ -n "$missing" ]; then
    apt-get update -qq
    DEBIAN_FRONTEND=noninteractive apt-get install -y -qq $missing
fi
res=()
packages=""
for scope in compile test; do
    classes=target/classes
    [ "$scope" = test ] && classes=target/test-classes
    for aar in target/aars/$scope/*.aar; do
        [ -e "$aar" ] || continue
        dir=target/aar/$(basename "$aar" .aar)
        mkdir -p "$dir" "$classes"
        unzip -qo "$aar" -d "$dir"
        [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$classes"
        if [ "$scope" = compile ] && [ -d "$dir/res" ]; then
            res+=(-S "$dir/res")
            packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")"
        fi
    done
done
mkdir -p target/generated-sources/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -A src/main/assets --extra-packages "${packages#:}" -I "$framework" \
    -J target/generated-sources/r -F target/resources.ap_
