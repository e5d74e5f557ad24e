#!/usr/bin/env bash
# Unpacks the AARs that Maven copied (classes into the class paths) and makes R and the
# resource file with Debian's aapt. Arguments: the target folder, framework-res.apk.
set -euo pipefail
t=$1
res=()
pkgs=()
for kind in main test; do
  out=$t/classes
  [ "$kind" = test ] && out=$t/test-classes
  mkdir -p "$out"
  # appcompat first: the leftmost -S wins
  for aar in $(ls "$t"/aar-$kind/appcompat.aar 2>/dev/null) $(ls "$t"/aar-$kind/*.aar | grep -v '/appcompat.aar$'); do
    d=$t/aar-unpacked/$(basename "$aar" .aar)
    rm -rf "$d" && mkdir -p "$d"
    unzip -q -o "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$jar" ] && { unzip -q -o "$jar" -x 'META-INF/*' -d "$out" || [ $? = 11 ]; }
    done
    [ "$kind" = main ] || continue
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
      find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)" */>#<item type="id" name="\1"/>#g' {} +
      res+=(-S "$d/res")
    fi
    if [ -s "$d/R.txt" ]; then
      pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
    fi
  done
done
mkdir -p "$t/generated-sources/r"
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -I "$2" \
  -S src/main/res "${res[@]}" -J "$t/generated-sources/r" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F "$t/resources.ap_"
