#!/usr/bin/env bash
# Does what the Android build would for the Maven build (generate-sources): unpacks the AndroidX AARs
# that Maven copied into target/aar, puts their classes beside the app's, and links the app's and the
# libraries' resources with Debian's aapt into the R classes and the resource table (target/app.apk)
# that Robolectric reads through com/android/tools/test_config.properties.
set -euo pipefail
cd "$(dirname "$0")"
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar-x" "$T/generated-sources/r"
mkdir -p "$T/aar-x" "$T/classes" "$T/generated-sources/r" "$T/test-classes/com/android/tools"
resources=()
packages=()
for aar in "$T"/aar/*.aar; do
    dir="$T/aar-x/$(basename "$aar" .aar)"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$T/classes"
    done
    if [ -d "$dir/res" ]; then
        # This aapt can't read <id name="..."/> in values files
        find "$dir/res" -path '*/values*' -name '*.xml' \
            -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item name="\1" type="id"/>#g' {} +
        resources+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
aapt package -f -x -M stubs/lstar/AndroidManifest.xml -S stubs/lstar/res -I "$FRAMEWORK" -F "$T/lstar.apk"
# The stand-in's ids lie past the old framework's own: aapt warns of each use, and the warnings are dropped
aapt package -f --auto-add-overlay -m -J "$T/generated-sources/r" \
    -M src/main/AndroidManifest.xml -S src/main/res "${resources[@]}" \
    -I "$FRAMEWORK" -I "$T/lstar.apk" --extra-packages "$(IFS=:; echo "${packages[*]}")" -F "$T/app.apk" \
    2> >(grep -v '^ResourceType W' >&2)
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.norsaza.portal\n' \
    "$PWD/src/main/AndroidManifest.xml" "$PWD/$T/app.apk" > "$T/test-classes/com/android/tools/test_config.properties"
