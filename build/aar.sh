#!/usr/bin/env bash
# Build step (generate-sources): puts each AAR's classes on the class path, drops the generated copies
# of proto classes that src/main/java already holds, and makes R and resources.ap_ with Debian's aapt.
set -euo pipefail
target="$1"; base="$(cd "$(dirname "$0")/.." && pwd)"
res_args=(); pkgs=()
mkdir -p "$target/classes" "$target/test-classes" "$target/aar-res" "$target/generated-sources/r"
for aar in "$target"/aar/*.aar; do
  name="$(basename "$aar" .aar)"; dir="$target/aar-res/$name"
  rm -rf "$dir"; mkdir -p "$dir"; (cd "$dir" && unzip -qo "$aar" 'classes.jar' 'res/*' 'libs/*' AndroidManifest.xml 2>/dev/null || true)
  out="$target/classes"; case "$name" in androidx.test*) out="$target/test-classes";; esac
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do [ -f "$jar" ] && (cd "$out" && unzip -qo "$jar" -x 'META-INF/*'); done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
gen="$target/generated-sources/protobuf/java"
if [ -d "$gen" ]; then
  (cd "$gen" && find . -name '*.java' | while read -r f; do [ -f "$base/src/main/java/$f" ] && rm "$f"; done) || true
fi
assets=(); [ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$target/generated-sources/r" -F "$target/resources.ap_" \
  "${assets[@]}" --extra-packages "$extra"
