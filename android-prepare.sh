#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AARs that maven-dependency-plugin copied
# to target/aars, puts their classes on the class path (the support library into target/classes,
# the test-only ones into target/test-aar-classes), and runs Debian's aapt over the app's res/ and
# the libraries' res/ to make every R class and the resource package that Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")"
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/classes" "$T/test-aar-classes" "$T/generated-sources/r"

for aar in $(cd "$T/aars" && find . -name '*.aar' | sort); do
    dir="$T/aar/${aar%.aar}"
    mkdir -p "$dir"
    unzip -qo "$T/aars/$aar" -d "$dir"
    case "$aar" in
        ./com/android/support/*|./android/arch/*) dest="$T/classes" ;;
        *) dest="$T/test-aar-classes" ;;
    esac
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -x 'META-INF/*' -d "$dest"
    done
done

# The first -S wins where two libraries define the same resource.
RES=(-S src/main/res)
PACKAGES=""
for lib in design appcompat-v7 recyclerview-v7 cardview-v7 transition coordinatorlayout support-compat; do
    dir=$(find "$T/aar/com/android/support/$lib" -mindepth 2 -maxdepth 2 -type d | head -1)
    RES+=(-S "$dir/res")
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    PACKAGES="${PACKAGES:+$PACKAGES:}$pkg"
done

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$FRAMEWORK" \
    "${RES[@]}" --extra-packages "$PACKAGES" -J "$T/generated-sources/r" -F "$T/resources.ap_"
