#!/usr/bin/env bash
# Unpacks the AARs that Maven copied into target/aars onto the class paths, then has Debian's aapt build R
# for the app and each library package, and the resource apk that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")"
t=target
rm -rf $t/aar $t/generated-sources/r
mkdir -p $t/aar $t/classes $t/test-classes/com/android/tools $t/generated-sources/r
res=() packages=()
for aar in $t/aars/*.aar; do
  name=$(basename "$aar" .aar) && dir=$t/aar/$name
  unzip -qo "$aar" -d "$dir"
  case $name in monitor-*|espresso-idling-resource-*) out=$t/test-classes ;; *) out=$t/classes ;; esac
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d $out
  done
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
  [ -s "$dir/R.txt" ] && packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -F $t/luaplayer.apk
echo "android_resource_apk=$PWD/$t/luaplayer.apk" > $t/test-classes/com/android/tools/test_config.properties
