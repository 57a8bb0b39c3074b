#!/usr/bin/env bash
# Links the app's Android resources with the androidx AARs' (copied by Maven into target/aars)
# through Debian's aapt: R classes for every package, and the resources package Robolectric reads.
# The AARs' classes.jar are unpacked into target/classes, so the compilers and tests see them.
# Also builds the native stand-ins that the app loads (stubs/*/ with a .c file).
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
res_args=(-S src/main/res)
packages=()
for file in "$T"/aars/*.aar; do
  [ -d "${file%.aar}" ] || (mkdir -p "${file%.aar}" && cd "${file%.aar}" && jar xf "$PWD.aar")
done
for aar in "$T"/aars/*/; do
  name=$(basename "$aar")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && packages+=("$pkg")
  if [ -f "$aar/classes.jar" ] && [ ! -f "$aar/.unpacked" ]; then
    mkdir -p "$T/classes"
    (cd "$T/classes" && jar xf "../../$aar/classes.jar" && rm -rf META-INF/*.kotlin_module.tmp)
    touch "$aar/.unpacked"
  fi
  [ -d "$aar/res" ] || continue
  # aapt v1 knows neither API 31's android:lStar nor <id name="x"/> in values.
  find "$aar/res" -path '*values*' -name '*.xml' -exec sed -i \
    -e '/<attr name="android:lStar"\/>/d' \
    -e 's/<id name="\([^"]*\)"\/>/<item type="id" name="\1"\/>/g' {} +
  res_args+=(-S "$aar/res")
done
extra=$(IFS=:; echo "${packages[*]}")
mkdir -p "$T/generated-sources/r" "$T/test-classes/com/android/tools"
assets=()
# aapt skips asset folders starting with "_" by default; the mini-program ids (__UNI__...) do.
[ -d src/main/assets ] && assets=(-A src/main/assets --ignore-assets '!.svn:!.git:.*:!CVS:!thumbs.db:!picasa.ini:!*.scc:*~')
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml "${res_args[@]}" "${assets[@]}" \
  -I "$FRAMEWORK" --extra-packages "$extra" \
  -J "$T/generated-sources/r" -F "$T/resources.ap_"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.melrefen.app
PROPS
# Native stand-ins: stubs/<name>/*.c becomes target/native/lib<name>.so
mkdir -p "$T/native"
JAVA_HOME=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
for dir in stubs/*/; do
  src=$(ls "$dir"*.c 2>/dev/null || true)
  [ -n "$src" ] || continue
  gcc -shared -fPIC -O2 -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" \
    -o "$T/native/lib$(basename "$dir").so" $src -lz
done
