#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar: their classes go to target/classes (on javac's
# and the tests' class path), their res/ to aapt, which writes R for the app and each library and
# the compiled resources that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
target=target
mkdir -p "$target/classes/com/android/tools" "$target/generated-sources/r"
res=(-S src/main/res)
packages=()
for aar in "$target"/aar/*.aar; do
    dir="${aar%.aar}"
    rm -rf "$dir" && mkdir -p "$dir"
    (cd "$dir" && jar xf "../$(basename "$aar")")
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && (cd "$target/classes" && jar xf "$OLDPWD/$jar")
    done
    rm -rf "$target/classes/META-INF"
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J "$target/generated-sources/r" \
    --extra-packages "$extra" -F "$target/resources.ap_"
cat > "$target/classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$target/resources.ap_
android_custom_package=com.cyvinix.starbound.guide
PROPS
