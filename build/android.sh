#!/usr/bin/env bash
# Runs in generate-sources (from pom.xml): turns the AAR dependencies into what kotlinc, javac and
# Robolectric read. Each AAR's classes go to target/classes (test-only AARs to target/test-classes);
# aapt compiles the app's res/ with the libraries' res/ into target/resources.ap_ and writes the
# libraries' R classes (the app's own R.java stays the committed one); last comes Robolectric's
# test_config.properties.
set -euo pipefail
root=$1
t=$root/target
gen=$t/generated-sources/aapt
rm -rf "$t/aar-x" "$gen"
mkdir -p "$t/classes" "$t/test-classes/com/android/tools" "$t/aar-x" "$gen"
res=()
pkgs=()
for aar in "$t"/aars/all/*.aar; do
    n=$(basename "$aar" .aar)
    x=$t/aar-x/$n
    unzip -qo "$aar" -d "$x"
    out=$t/test-classes
    [ -f "$t/aars/main/$n.aar" ] && out=$t/classes
    for j in "$x"/classes.jar "$x"/libs/*.jar; do
        if [ -f "$j" ]; then unzip -qo "$j" -d "$out"; fi
    done
    if [ "$out" = "$t/classes" ] && [ -s "$x/R.txt" ] && [ -d "$x/res" ]; then
        # Debian's aapt reads neither the short <id name=".."/> form nor android:lStar (API 31).
        find "$x/res" -path '*values*' -name '*.xml' -exec sed -i -E \
            -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
            -e '/name="android:lStar"/d' {} +
        res+=(-S "$x/res")
        pkgs+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$x/AndroidManifest.xml" | head -n 1)")
    fi
done
aapt package -f -m --auto-add-overlay --non-constant-id \
    -M "$root/src/main/AndroidManifest.xml" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -S "$root/src/main/res" "${res[@]}" \
    -J "$gen" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
    -F "$t/resources.ap_"
rm -f "$gen/ru/calnorio/app/R.java"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<CONF
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=ru.calnorio.app
CONF
