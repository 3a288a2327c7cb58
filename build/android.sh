#!/usr/bin/env bash
# The Android part of the Maven build (generate-sources): unpacks the aar libraries copied to
# <target>/aar, puts their classes into <target>/classes, builds R and the resource table with
# aapt, the AIDL interfaces with aidl, the MP3 encoder's JNI library with gcc (<java home> gives
# the JNI headers), and writes Robolectric's test_config.properties.
set -euo pipefail
target=$1
java_home=$2
framework=/usr/share/android-framework-res/framework-res.apk
gen=$target/generated-sources
mkdir -p "$target/classes" "$target/aar-x" "$gen/r" "$gen/aidl" "$target/test-classes/com/android/tools"

res=(-S src/main/res)
packages=()
for aar in "$target"/aar/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$target/aar-x/$name
    rm -rf "$dir" && mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$target/classes"
    [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && res+=(-S "$dir/res")
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m -J "$gen/r" -M src/main/AndroidManifest.xml "${res[@]}" --auto-add-overlay \
    --extra-packages "$extra" -I "$framework" -F "$target/app.ap_"
# src/main/java holds the app's Manifest.java already
rm -f "$gen/r/ru/brirerio/rmt/call/Manifest.java"

find src/main/aidl -name '*.aidl' -exec aidl --lang=java -I src/main/aidl -o "$gen/aidl" {} \;

mkdir -p "$target/native"
gcc -shared -fPIC -O2 -I"$java_home/include" -I"$java_home/include/linux" src/main/cpp/codec_lame.c \
    -lmp3lame -o "$target/native/libcodeclame.so"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$target/app.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=ru.brirerio.rmt.call
EOF
