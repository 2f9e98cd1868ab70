#!/usr/bin/env bash
# Build step for Maven (generate-sources): unpacks the AARs onto the class path, compiles the
# resources with Debian's aapt into R classes and target/resources.ap_, and tells Robolectric
# where they are. Arguments: the main AARs, then all AARs of the test scope (both ':'-separated).
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
t=$base/target
mkdir -p "$t/aar" "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r" "$t/ids/values"
IFS=: read -ra main <<< "$1"
IFS=: read -ra all <<< "${2:-}"
res=() dirs=() pkgs=()
unpack() { # $1 aar, $2 class folder
    local d=$t/aar/$(basename "$1" .aar)
    if [ ! -d "$d" ]; then
        mkdir -p "$d" && unzip -qo "$1" -d "$d"
        for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$2"; done
        if [ -d "$d/res" ]; then
            # aapt 1 reads neither <id name=".."/> nor a format on a redeclared android: attribute.
            find "$d/res" -name '*.xml' -path '*values*' -exec sed -i -E \
                -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
                -e 's#(<attr name="android:[^"]*")\s+format="[^"]*"#\1#g' \
                -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' {} +
        fi
    fi
    echo "$d"
}
for a in "${main[@]}"; do
    d=$(unpack "$a" "$t/classes")
    [ -d "$d/res" ] && res+=(-S "$d/res") && dirs+=("$d/res")
    [ -s "$d/R.txt" ] && pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)")
done
for a in "${all[@]}"; do
    [[ " ${main[*]} " == *" $a "* ]] || unpack "$a" "$t/test-classes" > /dev/null
done
# Material's layouts name ids before they are declared: declare every @+id once.
{ echo '<resources>'
  grep -rhoE '@\+id/[A-Za-z0-9_]+' "$base/src/main/res" "${dirs[@]}" | sort -u | sed -E 's#@\+id/(.*)#<item type="id" name="\1"/>#'
  echo '</resources>'; } > "$t/ids/values/ids.xml"
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" \
    -I /usr/share/android-framework-res/framework-res.apk -S "$base/src/main/res" "${res[@]}" -S "$t/ids" \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J "$t/generated-sources/r" -F "$t/resources.ap_"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=fun.dalvelor
PROPS
