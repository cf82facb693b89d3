#!/bin/bash
# Run by Maven before compiling: installs Capacitor from npm, puts the AARs' classes on the class
# path, and links the app's, Capacitor's and the AARs' resources with aapt into target/resources.ap_
# (which Robolectric loads) and R sources in target/r.
set -e
cd "$(dirname "$0")"
[ -d node_modules/@capacitor/android ] || npm ci
cap=node_modules/@capacitor/android/capacitor/src/main
rm -rf target/aars target/r target/assets && mkdir -p target/aars target/r target/classes target/test-classes target/assets
res=(-S src/main/res -S $cap/res) packages=()
for aar in target/aar/*/*.aar; do
  dir=target/aars/$(basename "$aar" .aar)
  unzip -q "$aar" -d "$dir"
  case $aar in target/aar/test/*) classes=target/test-classes ;; *) classes=target/classes ;; esac
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d $classes -x 'META-INF/*'
  [ -d "$dir/res" ] && [ $classes = target/classes ] || continue
  grep -rl '<id name=' "$dir/res" | xargs -r sed -i 's/<id name="\([^"]*\)"\/>/<item type="id" name="\1"\/>/g'
  res+=(-S "$dir/res")
  [ -s "$dir/R.txt" ] && packages+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml"))
done
cp -r src/main/assets/. $cap/assets/native-bridge.js target/assets/
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -M src/main/AndroidManifest.xml "${res[@]}" --auto-add-overlay -A target/assets \
  -I /usr/share/android-framework-res/framework-res.apk -m -J target/r \
  --custom-package com.getcapacitor.android --extra-packages "$extra" -F target/resources.ap_
