#!/usr/bin/env bash
# Run by Maven (process-sources): unpacks the AndroidX AARs that the build copied to target/aar,
# links the resources with aapt, compiles the libraries' R classes and writes Robolectric's
# test_config.properties.
set -euo pipefail
cd "$(dirname "$0")"
P=$PWD T=$PWD/target
A=$T/aar C=$T/classes G=$T/generated-sources/aapt
mkdir -p "$C" "$G"
res=() pkgs=()
for f in "$A"/*.jar; do
  case $f in *android-all*) ;; *) (cd "$C" && jar xf "$f") ;; esac
done
for f in "$A"/*.aar; do
  d=${f%.aar}
  rm -rf "$d" && mkdir -p "$d" && (cd "$d" && jar xf "$f")
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && (cd "$C" && jar xf "$j"); done
  rm -rf "$C/META-INF/MANIFEST.MF"
  if [ -d "$d/res" ]; then
    # aapt (v1) does not know aapt2's <id name="x"/>
    find "$d/res" -name '*.xml' -exec sed -i 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' {} +
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I "$(ls "$A"/*android-all*.jar)" --extra-packages "$extra" -J "$G" -F "$T/resources.ap_"
# the app keeps its own R.java in src/main/java
rm -rf "$G/com/zalvorix"
javac -nowarn -d "$C" $(find "$G" -name R.java)
mkdir -p "$C/com/android/tools"
cat > "$C/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$P/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.zalvorix.mathassistant
PROPS
