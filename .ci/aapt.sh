#!/usr/bin/env bash
# Runs Debian's aapt (aapt1) over src/main/res and the res/ of every main AAR unpacked under target/aar/main:
# writes the libraries' R classes to target/generated-sources/aapt and the resource apk (with assets) to
# target/aapt/resources.ap_. The app's own R stays src/main/java/app/garvimex/R.java (ids pinned by public.xml).
set -euo pipefail
t=$1; fw=$2; root=$(cd "$(dirname "$0")/.." && pwd)
# Debian's framework-res.apk is API 29: material3's v31/v34 palettes name later system colours (the app uses no
# dynamic colour, the values/ palettes stay); androidx.core's android:lStar lines are dropped by the pom.
rm -rf "$t"/aar/main/material3-android-*/res/values-v31 "$t"/aar/main/material3-android-*/res/values-v34
res=(-S "$root/src/main/res"); pkgs=()
for d in "$t"/aar/main/*/; do
  [ -d "$d/res" ] || continue
  res+=(-S "$d/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
assets=(); [ -d "$root/src/main/assets" ] && assets=(-A "$root/src/main/assets")
gen="$t/generated-sources/aapt"; rm -rf "$gen"; mkdir -p "$gen" "$t/aapt"
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$root/src/main/AndroidManifest.xml" -I "$fw" \
  "${res[@]}" "${assets[@]}" -J "$gen" --extra-packages "$extra" -F "$t/aapt/resources.ap_"
rm -f "$gen/app/garvimex/R.java"
