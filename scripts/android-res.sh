#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars (their classes onto the main and test class
# paths), compiles the app's res and assets with Debian's aapt into target/resources.ap_ (with the
# libraries' R classes) and points Robolectric at them.
set -euo pipefail
cd "$(dirname "$0")/.."
top=$(pwd)
t=$top/target
rm -rf "$t/aar" "$t/generated-sources/aapt"
mkdir -p "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/aapt"

res=()
pkgs=()
for scope in main test; do
    out=$t/classes
    [ $scope = test ] && out=$t/test-classes
    for a in "$t/aars/$scope"/*.aar; do
        [ -f "$a" ] || continue
        d=$t/aar/$scope/$(basename "$a" .aar)
        mkdir -p "$d"
        unzip -qo "$a" -d "$d"
        for j in "$d/classes.jar" "$d"/libs/*.jar; do
            [ -f "$j" ] && unzip -qo "$j" -d "$out"
        done
        if [ $scope = main ]; then
            [ -d "$d/res" ] && res+=(-S "$d/res")
            if [ -s "$d/R.txt" ]; then
                p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
                [ "$p" = androidx.appcompat ] || pkgs+=("$p")
            fi
        fi
    done
done

extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" --auto-add-overlay \
    -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk -0 ttf \
    -J "$t/generated-sources/aapt" --custom-package androidx.appcompat --extra-packages "$extra" \
    -F "$t/resources.ap_"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$t/resources.ap_
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_merged_assets=$top/src/main/assets
android_custom_package=com.calderia.keyboard
PROPS
