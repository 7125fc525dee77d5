#!/usr/bin/env bash
# Joins the AARs to the build and compiles the resources, run by Maven in generate-sources:
# unpacks each AAR listed in $1, puts its classes into target/classes, runs Debian's aapt over the
# app's resources and the AARs' (R in com.news.mma, the app's own package stays in the manifest),
# and writes the test_config.properties through which Robolectric finds the manifest and the apk.
set -euo pipefail
cd "$(dirname "$0")/.."
target=target
aars="$target/aars"
mkdir -p "$aars" "$target/classes" "$target/generated-sources/r" "$target/test-config/com/android/tools"

res_args=(-S src/main/res)
packages=()
IFS=":" read -r -a paths < "$1" || true
for aar in "${paths[@]}"; do
  [ -n "$aar" ] || continue
  dir="$aars/$(basename "$aar" .aar)"
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
  fi
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$target/classes"
  done
  [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done

extra=$(IFS=':'; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml "${res_args[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk \
  --custom-package com.news.mma --extra-packages "$extra" \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"

cat > "$target/test-config/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$target/resources.ap_
android_custom_package=com.news.mma
EOF
