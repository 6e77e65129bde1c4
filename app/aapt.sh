#!/bin/sh
# generates R.java for the app and every library with resources, and the resource apk for Robolectric
set -e
A=../libs/target/aars
S=""; P=""
for d in $A/*/; do
  if [ -d "$d/res" ]; then S="$S -S $d/res"; P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)"; fi
done
mkdir -p target/generated-sources/r
aapt package -f -m --auto-add-overlay --non-constant-id --extra-packages ${P#:} -M ../src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk -S ../src/main/res $S -A ../src/main/assets -J target/generated-sources/r -F target/app.ap_
