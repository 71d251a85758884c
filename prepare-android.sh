#!/usr/bin/env bash
# Maven's generate-sources step: unpacks the AARs' classes into target/classes (test-only ones into
# target/test-classes), makes R and the resource package with aapt from the app's and the AARs'
# res, and tells Robolectric where they are.
set -euo pipefail
t=$PWD/target
rm -rf "$t/aar-x"
mkdir -p "$t/aar-x" "$t/generated-sources/r" "$t/classes" "$t/test-classes/com/android/tools"
res=(-S src/main/res)
pkgs=()
for aar in "$t"/aar/*.aar "$t"/test-aar/*.aar; do
  out=$t/classes
  [[ $aar == */test-aar/* ]] && out=$t/test-classes
  x=$t/aar-x/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$x"
  for jar in "$x"/classes.jar $(ls "$x"/libs/*.jar 2>/dev/null); do
    unzip -qo "$jar" -d "$out"
  done
  if [ -d "$x/res" ]; then
    find "$x/res" -name '*.xml' -exec sed -i -e '/android:lStar/d' -e 's/<id name=/<item type="id" name=/' {} +
    res+=(-S "$x/res")
  fi
  if [ -s "$x/R.txt" ]; then
    pkgs+=("$(grep -o 'package="[^"]*"' "$x/AndroidManifest.xml" | cut -d'"' -f2)")
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$t/generated-sources/r" \
  --custom-package com.example.uwisviewer --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F "$t/resources.ap_"
sed -i -E 's/(int ColorStateListItem_lStar = ([0-9]+);)/\1 public static final int ColorStateListItem_android_lStar = \2;/' \
  "$t/generated-sources/r/androidx/core/R.java"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.example.uwisviewer\n' \
  "$PWD/src/main/AndroidManifest.xml" "$t/resources.ap_" > "$t/test-classes/com/android/tools/test_config.properties"
