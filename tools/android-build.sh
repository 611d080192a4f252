#!/bin/bash
# Android build steps that Maven has no plugin for here, run by the pom in generate-sources:
# unpack the support AARs (classes into the class path, res/ into aapt), compile src/main/aidl
# with Debian's aidl, and the resources with Debian's aapt: R classes for every package the
# code uses, and the resource APK that Robolectric loads through test_config.properties.
set -e
base=$1; target=$2; aar=$target/aar
framework=/usr/share/android-framework-res/framework-res.apk
gen=$target/generated-sources
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$gen/aidl" "$gen/r"
res=(); pkgs=(es.cylatro.android.lib.accessibility)
for d in "$base"/src/main/java/es/cylatro/android/app/ma/*/; do pkgs+=(es.cylatro.android.app.ma.$(basename "$d")); done
for f in "$aar"/*.aar; do
  d=${f%.aar}; rm -rf "$d"; mkdir -p "$d"; unzip -q -o "$f" -d "$d"
  [ "$(basename "$d")" = monitor ] && continue   # androidx.test:monitor is for the tests only
  unzip -q -o "$d/classes.jar" -d "$target/classes" -x 'META-INF/*'
  if [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then
    res+=(-S "$d/res")
    pkgs+=($(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2))
  fi
done
for f in "$aar"/*.jar; do unzip -q -o "$f" -d "$target/classes" -x 'META-INF/*'; done
find "$base/src/main/aidl" -name 'I*.aidl' | while read -r f; do
  aidl "-I$base/src/main/aidl" "-o$gen/aidl" "$f"
done
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" \
  -S "$base/src/main/res" "${res[@]}" -I "$framework" -J "$gen/r" \
  --extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)" -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=es.cylatro.android.app.ma
PROPS
# the stand-in for the native braille engine (stubs/native), found by the tests through java.library.path
jdk=$(dirname "$(dirname "$(readlink -f "$(which javac)")")")
mkdir -p "$target/native"
gcc -shared -fPIC -I"$jdk/include" -I"$jdk/include/linux" "$base/stubs/native/CFBraille.c" -o "$target/native/libCFBraille.so"
