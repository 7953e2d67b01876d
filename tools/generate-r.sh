#!/usr/bin/env bash
# Unpacks the Android libraries (AARs, apklib) that Maven resolved, puts their classes on the class path
# and runs aapt once over the app's and the libraries' resources to generate R and target/resources.ap_.
set -euo pipefail
target="$1"
base="$(cd "$(dirname "$0")/.." && pwd)"
mkdir -p "$target/classes" "$target/test-aar-classes" "$target/generated-sources/r" "$target/unpacked"

res_args=()
packages=()
for aar in "$target"/aar/*.aar; do
    name="$(basename "$aar" .aar)"
    dir="$target/unpacked/$name"
    rm -rf "$dir"
    unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$target/classes"
    for jar in "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$target/classes"
    done
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done

for apklib in "$target"/aar/*.apklib; do
    [ -f "$apklib" ] || continue
    dir="$target/apklib/viewpagerindicator"
    rm -rf "$dir"
    mkdir -p "$dir"
    unzip -q -o "$apklib" -d "$dir"
    # only the indicator the app uses: the library's IcsLinearLayout no longer compiles against today's platform
    mkdir -p "$target/apklib-src/com/viewpagerindicator"
    cp "$dir"/src/com/viewpagerindicator/{CirclePageIndicator,PageIndicator}.java "$target/apklib-src/com/viewpagerindicator/"
    res_args+=(-S "$dir/res")
    packages+=("com.viewpagerindicator")
done

for aar in "$target"/aar-test/*.aar; do
    [ -f "$aar" ] || continue
    dir="$target/unpacked/test-$(basename "$aar" .aar)"
    rm -rf "$dir"
    unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$target/test-aar-classes"
done

extra="$(IFS=:; echo "${packages[*]}")"
aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" \
    -S "$base/src/main/res" "${res_args[@]}" \
    -A "$base/src/main/assets" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$target/generated-sources/r" \
    -F "$target/resources.ap_" \
    --extra-packages "$extra"
