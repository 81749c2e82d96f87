#!/usr/bin/env bash
# One Debian aapt (v1) run over src/main/res and every main AAR's res (unpacked by build/aar.sh):
# R sources for im.crisp.client and each AAR package -> target/generated-sources/r, the resource
# APK -> target/resources.ap_, and Robolectric's com/android/tools/test_config.properties.
# (OUT and AARS override target/ and target/aar, for runs outside Maven.)
set -euo pipefail
cd "$(dirname "$0")/.."
T=${OUT:-$PWD/target}; A=${AARS:-$PWD/target/aar}; R=$T/generated-sources/r; ids=$T/aar-ids
D=(); pkgs=()
[ -d src/main/res ] && D+=(src/main/res)
for x in "$A"/{compile,runtime}/*/; do
  [ -s "$x/R.txt" ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -1)")
  [ -d "$x/res" ] || continue
  D+=("$x/res")
  # aapt2 -> aapt v1 textual fixes (the unpacked AARs are our own copies)
  find "$x/res" -path '*/values*/*.xml' -exec sed -i -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
    -e 's#\(<attr name="android:[^"]*"\) format="[^"]*"#\1#g' -e 's#<attr format="[^"]*" \(name="android:\)#<attr \1#g' {} +
done
# aapt v1 rejects an @id/x used before its @+id/x in the same file: declare every @+id/ up front.
mkdir -p "$ids/values"
{ echo '<resources>'
  grep -rhoE '@\+id/[A-Za-z0-9_]+' "${D[@]}" | sort -u | sed 's#@+id/\(.*\)#<item type="id" name="\1"/>#'
  echo '</resources>'; } > "$ids/values/ids.xml"
S=(); for d in "${D[@]}" "$ids"; do S+=(-S "$d"); done
rm -rf "$R"; mkdir -p "$R"
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml "${S[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J "$R" -F "$T/resources.ap_"
mkdir -p "$T/test-classes/com/android/tools"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=im.crisp.client\n' \
  "$PWD/src/main/AndroidManifest.xml" "$T/resources.ap_" > "$T/test-classes/com/android/tools/test_config.properties"
