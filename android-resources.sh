#!/bin/bash
# Unpacks the support library AARs (classes onto the class path, res to aapt) and has Debian's aapt write
# R.java for the app and every AAR package, and the resource package that Robolectric loads.
set -e
T=${1:-target}
cd "$(dirname "$0")"
mkdir -p "$T/classes" "$T/generated-sources/r"
RES=() PKGS=
for f in "$T"/aar-files/*.aar; do
    d="$T/aar/$(basename "$f" .aar)"
    rm -rf "$d"; mkdir -p "$d"; unzip -qo "$f" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$T/classes"
    if [ -d "$d/res" ]; then
        RES+=(-S "$d/res")
        PKGS="$PKGS:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${RES[@]}" \
    -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
    -J "$T/generated-sources/r" --extra-packages "${PKGS#:}" -F "$T/app.ap_"
