#!/usr/bin/env bash
# Unpacks the support library AARs into the class path and makes R and the resource package with aapt.
set -euo pipefail
target=$1
cd "$target"
res=() pkgs=()
for a in aar-files/*.aar; do
  n=$(basename "$a" .aar)
  mkdir -p "aar/$n" && unzip -qo "$a" -d "aar/$n" && unzip -qo "aar/$n/classes.jar" -d classes -x 'META-INF/*'
  if [ -d "aar/$n/res" ] && [ -n "$(ls -A "aar/$n/res")" ]; then
    res+=(-S "$target/aar/$n/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "aar/$n/AndroidManifest.xml" | head -1)")
  fi
done
cd ..
mkdir -p "$target/generated-sources/r"
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -A src/main/assets -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$target/generated-sources/r" \
  -F "$target/resources.ap_" --extra-packages "$extra"
