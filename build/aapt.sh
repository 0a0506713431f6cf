#!/usr/bin/env bash
# Runs aapt over the app's resources and those of each AAR: makes the R classes (the app's, the library's and each
# AAR's, all with the same ids) and the resource package with the manifest that Robolectric reads.
# Arguments: the folder of unpacked AARs, the R source folder, the resource package to write, framework-res.apk.
set -euo pipefail
aars=$1 rdir=$2 apk=$3 framework=$4
top=$(cd "$(dirname "$0")/.." && pwd)
res=(-S "$top/src/main/res")
packages=nz.co.meldavia.android:nz.co.meldavia.android.appcompat
for d in "$aars"/*/; do
  [ -d "$d/res" ] || continue
  res+=(-S "$d/res")
  packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
done
manifest=$(dirname "$apk")/AndroidManifest.xml
sed 's/package="com.alsanix.android"/package="com.alsanix.android.app1351"/' "$top/src/main/AndroidManifest.xml" > "$manifest"
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$top/src/main/AndroidManifest.xml" "${res[@]}" \
  -A "$top/src/main/assets" -I "$framework" -J "$rdir" -F "$apk" \
  --rename-manifest-package com.alsanix.android.app1351 --extra-packages "$packages"
