#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied to target/aar (Maven puts no AAR on a class
# path): their classes go to target/classes; their resources are linked with src/main/res by
# Debian's aapt into R classes (target/generated-sources/r) and target/resources.ap_, which
# Robolectric loads through com/android/tools/test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
top=$PWD
out=target/aar-unpacked
# The sources that compile are copied afresh after this script (pom.xml), so none are left over.
rm -rf "$out" target/generated-sources/r target/main-sources
mkdir -p "$out" target/classes target/test-classes/com/android/tools target/generated-sources/r
res_args=()
packages=()
for aar in target/aar/*.aar; do
  [ -e "$aar" ] || continue
  dir="$out/$(basename "$aar" .aar)"
  mkdir -p "$dir"
  unzip -q -o "$aar" 'classes.jar' 'libs/*.jar' 'res/*' AndroidManifest.xml -d "$dir" 2>/dev/null || true
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -e "$jar" ] && unzip -q -o "$jar" -d target/classes
  done
  rm -f target/classes/module-info.class
  # react-android's resources stand on appcompat's themes; the parts use none of them.
  case "$dir" in *react-android*) rm -rf "$dir/res" "$dir/AndroidManifest.xml" ;; esac
  if [ -d "$dir/res" ]; then
    # aapt 1 knows neither aapt2's <id name="x"/> form nor attributes newer than its framework.
    find "$dir/res" -name '*.xml' -path '*/values*' -exec sed -i -E \
      -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
      -e 's#<id name="([^"]*)"\s*>\s*</id>#<item type="id" name="\1"/>#g' \
      -e '/<attr name="android:lStar"\s*\/>/d' \
      -e 's#<attr format="[^"]*" name="(android:[^"]*)"\s*/>#<attr name="\1"/>#g' {} +
    res_args+=(-S "$dir/res")
  fi
  pkg=$(cat "$dir/AndroidManifest.xml" 2>/dev/null | sed -n -E 's/.*package="([^"]+)".*/\1/p' | head -n 1 || true)
  [ -n "$pkg" ] && packages+=("$pkg")
done
main_res=()
[ -d src/main/res ] && main_res=(-S src/main/res)
extra=$(IFS=:; echo "${packages[*]:-}")
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M src/main/AndroidManifest.xml "${main_res[@]}" "${res_args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  ${extra:+--extra-packages "$extra"} \
  -J target/generated-sources/r -F target/resources.ap_
# io.torbetia.scribeupsdk keeps its own R.java, whose ids res/values/public.xml fixes.
rm -f target/generated-sources/r/io/torbetia/scribeupsdk/R.java
cat > target/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_resource_apk=$top/target/resources.ap_
PROPS
