#!/usr/bin/env bash
# Run by Maven in its initialize phase, after the AARs and the Kotlin Android Extensions plugin
# were copied to target/android-build: unpacks the AARs' classes into target/classes, remaps the
# plugin for the unshaded compiler, and makes R and the packed resources with Debian's aapt.
set -euo pipefail
cd "$(dirname "$0")/.."
work=target/android-build
mkdir -p target/classes target/generated-sources/r "$work/test-config/com/android/tools"
rm -rf "$work/unpacked" && mkdir -p "$work/unpacked"
packages=()
resources=()
for aar in "$work"/aar/*.aar; do
  dir="$work/unpacked/$(basename "$aar" .aar)"
  unzip -q -o "$aar" -d "$dir"
  unzip -q -o "$dir/classes.jar" -d target/classes
  if [ -d "$dir/res" ]; then
    resources+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
# Kotlin 2 module files in some libraries crash the Kotlin 1.7 compiler
rm -f target/classes/META-INF/*.kotlin_module

if [ ! -f "$work/kotlin-android-extensions.jar" ]; then
  java --add-exports java.base/jdk.internal.org.objectweb.asm=ALL-UNNAMED \
       --add-exports java.base/jdk.internal.org.objectweb.asm.commons=ALL-UNNAMED \
       build/RemapShadedPlugin.java "$work/kotlin-android-extensions-shaded.jar" "$work/kotlin-android-extensions.jar"
fi

aapt package -f -m --auto-add-overlay \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -M src/main/AndroidManifest.xml -S src/main/res "${resources[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J target/generated-sources/r -F "$work/resources.ap_"

cat > "$work/test-config/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$work/resources.ap_
android_custom_package=liem.namchin.push_upsprofive
PROPS
