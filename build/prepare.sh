#!/usr/bin/env bash
# Build step run by Maven (generate-sources):
#  1. lays out target/build-src: every file of src/main/java but those named in build/left-out.txt;
#  2. unpacks the AARs that Maven copied to target/aar: classes into target/classes
#     (test AARs into target/test-classes), res/ folders for aapt;
#  3. runs Debian's aapt: R.java for the app, com.quadarix.app and each AAR package, and target/resources.ap_.
#  4. checks that every R name src/main/java reads is in the generated R (build/check-r.py).
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

rm -rf "$T/build-src" && mkdir -p "$T/build-src"
grep -v '^\s*\(#\|$\)' build/left-out.txt | sort -u > "$T/left-out.sorted" || true
(cd src/main/java && find . -type f \( -name '*.java' -o -name '*.kt' \) | sed 's|^\./|src/main/java/|' | sort) \
  | comm -23 - "$T/left-out.sorted" | while read -r f; do
    rel=${f#src/main/java/}
    mkdir -p "$T/build-src/$(dirname "$rel")"
    ln -s "$PWD/$f" "$T/build-src/$rel"
  done

mkdir -p "$T/classes" "$T/test-classes" "$T/aar-x"
res_args=() packages=()
for aar in "$T"/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$T/aar-x/$name"
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    case "$name" in monitor-*|tracing-*) out="$T/test-classes" ;; *) out="$T/classes" ;; esac
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$out" -x 'META-INF/*'
  fi
  case "$name" in monitor-*|tracing-*) continue ;; esac
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && packages+=("$pkg")
  [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
done

mkdir -p "$T/generated-sources/r"
extra=$(IFS=:; echo "${packages[*]}"):com.quadarix.app
aapt package -f -m --auto-add-overlay -J "$T/generated-sources/r" -M src/main/AndroidManifest.xml \
  -S src/main/res "${res_args[@]}" $( [ -d src/main/assets ] && echo -A src/main/assets) -I "$FRAMEWORK" \
  --extra-packages "$extra" -F "$T/resources.ap_"
python3 build/check-r.py
