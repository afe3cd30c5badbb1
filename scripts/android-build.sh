#!/usr/bin/env bash
# Build step run by Maven (antrun, generate-sources): puts the AAR libraries on the class path,
# compiles the resources with Debian's aapt into R classes and a resource package for Robolectric,
# and builds the stand-in native libraries of stubs/native with gcc.
set -euo pipefail
base=$1
t=$base/target
cd "$base"
mkdir -p "$t/classes" "$t/test-classes" "$t/aar/x" "$t/native" "$t/generated-sources/r"

resdirs=()
packages=()
unpack() { # $1: aar, $2: class output
  local name dir
  name=$(basename "$1" .aar)
  dir=$t/aar/x/$name
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"
    unzip -qo "$1" -d "$dir"
    # aapt v1 rejects <id name=".."/> and format= on android: attrs in declare-styleable
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
      -e 's#(<attr name="android:[^"]*") format="[^"]*"#\1#g' \
      -e 's#<attr format="[^"]*" (name="android:[^"]*")#<attr \1#g' {} + 2>/dev/null || true
  fi
  [ -f "$dir/classes.jar" ] && unzip -qqo "$dir/classes.jar" -x 'META-INF/*' -d "$2"
  for j in "$dir"/libs/*.jar; do [ -f "$j" ] && unzip -qqo "$j" -x 'META-INF/*' -d "$2"; done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then resdirs+=(-S "$dir/res"); fi
  local pkg
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  [ -n "$pkg" ] && packages+=("$pkg")
  return 0
}
for a in "$t"/aar/main/*.aar; do [ -f "$a" ] && unpack "$a" "$t/classes"; done
for a in "$t"/aar/test/*.aar; do [ -f "$a" ] && unpack "$a" "$t/test-classes"; done

# the project's other R packages
packages+=(com.alderel.dyrzsdk com.tencent.could.huiyansdk com.garlator.dyrz)
extra=$(printf '%s\n' "${packages[@]}" | grep -vx 'com.veldador.chexinmeng' | sort -u | paste -sd: -)

aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res "${resdirs[@]}" \
  --extra-packages "$extra" \
  -J "$t/generated-sources/r" -F "$t/app.ap_"

# Robolectric reads the manifest and the resource package from here
mkdir -p "$t/test-classes/com/android/tools"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$t/app.ap_
android_custom_package=com.veldador.chexinmeng
PROPS

# stand-in native libraries
for c in stubs/native/*.c; do
  [ -f "$c" ] || continue
  out=$t/native/lib$(basename "$c" .c).so
  [ "$out" -nt "$c" ] || gcc -shared -fPIC -O2 -o "$out" "$c" -lpthread
done
