#!/usr/bin/env bash
# Unpacks the AAR dependencies, puts their classes on the classpath, and runs Debian's aapt over the
# app's resources and theirs: it writes the R classes, the resource apk and Robolectric's test config.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/aar $T/classes $T/test-classes $T/generated-sources/aapt $T/framework-attrs/res/values

res_dirs=()
packages=()
for aar in $T/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$T/aar/$name
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d $T/classes -x 'META-INF/MANIFEST.MF'
    for j in "$dir"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $T/classes -x 'META-INF/MANIFEST.MF'; done
    if [ -d "$dir/res" ]; then
      # aapt 1 reads older resource forms only
      find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
        -e 's/<id name=/<item type="id" name=/g' \
        -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' {} +
      find "$dir/res" -name '*.xml' ! -path '*/values*' -exec sed -i -e 's/"@id\//"@+id\//g' {} +
    fi
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_dirs+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
for aar in $T/aars-test/*.aar; do
  [ -f "$aar" ] || continue
  name=$(basename "$aar" .aar)
  dir=$T/aar-test/$name
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d $T/test-classes -x 'META-INF/*'
  fi
done

# android:lStar (core 1.7+) is newer than Debian's framework-res: a tiny package named android declares it.
cat > $T/framework-attrs/AndroidManifest.xml <<'XML'
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>
XML
cat > $T/framework-attrs/res/values/attrs.xml <<'XML'
<resources>
    <attr name="lStar" format="float"/>
    <public type="attr" name="lStar" id="0x01010647"/>
</resources>
XML
aapt package -f -x -M $T/framework-attrs/AndroidManifest.xml -S $T/framework-attrs/res \
  -I $FRAMEWORK -F $T/framework-attrs.apk

extra=$(IFS=:; echo "${packages[*]}"):com.quavaren.wallaby
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
  -I $FRAMEWORK -I $T/framework-attrs.apk -S src/main/res "${res_dirs[@]}" \
  --extra-packages "$extra" -J $T/generated-sources/aapt -F $T/resources.ap_ \
  2> >(grep -v 'is beyond type entryCount' >&2)

mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.radio.station.WAVA.FM
PROPS
