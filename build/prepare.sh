#!/usr/bin/env bash
# What the Android Gradle plugin would do, for a Maven build without the Android SDK (runs in
# generate-sources): puts the AARs' classes on the class path, makes R and the resource APK with
# Debian's aapt, writes the view-binding classes and Robolectric's test config.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
FW=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar" "$T/gen" "$T/compat"
mkdir -p "$T/aar" "$T/gen" "$T/classes" "$T/test-classes/com/android/tools" "$T/compat/res/values"

res=(-S src/main/res)
pkgs=()
IFS=: read -ra aars < "$T/aars.txt" || true
for a in "${aars[@]}"; do
  d=$T/aar/$(basename "$a" .aar)
  unzip -qo "$a" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d "$T/classes"
  done
  if [ -d "$d/res" ]; then
    # aapt v1 does not know aapt2's <id name="x"/>.
    grep -rl '<id name=' "$d/res" | xargs -r sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' || true
    res+=(-S "$d/res")
  fi
  if [ -s "$d/R.txt" ]; then
    pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  fi
done

# API 29's framework-res lacks attributes that newer libraries and the manifest use: a tiny
# "android" package declares them at their real ids.
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$T/compat/AndroidManifest.xml"
cat > "$T/compat/res/values/public.xml" <<'X'
<resources>
  <attr name="lStar" format="float"/>
  <attr name="foregroundServiceType"><flag name="specialUse" value="0x40000000"/></attr>
  <public type="attr" name="lStar" id="0x01010647"/>
  <public type="attr" name="foregroundServiceType" id="0x01010599"/>
</resources>
X
aapt package -f -x -M "$T/compat/AndroidManifest.xml" -S "$T/compat/res" -F "$T/compat/android.apk"

aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml "${res[@]}" \
  -I "$T/compat/android.apk" -I "$FW" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -J "$T/gen" -F "$T/resources.ap_" 2> >(grep -v "^ResourceType W" >&2)
java build/ViewBinding.java src/main/res/layout "$T/gen"
javac -nowarn -encoding UTF-8 -d "$T/classes" -cp "$(cat "$T/jars.txt")" $(find "$T/gen" -name '*.java')

cat > "$T/test-classes/com/android/tools/test_config.properties" <<X
android_resource_apk=$T/resources.ap_
android_custom_package=one.softcode.smsgateway
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
X
