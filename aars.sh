#!/usr/bin/env bash
# Build step (run by Maven in generate-sources): unpacks the AARs that maven-dependency-plugin
# copied to target/aars, puts their classes into target/classes and links the app's and the
# libraries' resources with Debian's aapt into target/app.apk and the R classes.
set -eu
cd "$(dirname "$0")"
framework=/usr/share/android-framework-res/framework-res.apk
gen=target/generated-sources/aapt
rm -rf target/aar "$gen"
mkdir -p target/aar "$gen" target/classes
args=() packages=()
for aar in target/aars/*.aar; do
    dir=target/aar/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d target/classes
    done
    if [ -d "$dir/res" ]; then
        # aapt1 knows neither aapt2's <id name=".."/> shorthand nor API 31's android:lStar.
        find "$dir/res" -name '*.xml' -exec sed -i -E \
            -e 's#<id name="([^"]*)"( ?/>|></id>)#<item type="id" name="\1"/>#g' \
            -e 's#<attr name="android:lStar" ?/>#<attr name="android_lStar" format="float"/>#g' {} +
        args+=(-S "$dir/res")
        packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework" \
    -S src/main/res "${args[@]}" --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J "$gen" -F target/app.apk
# The app's own R.java, with its fixed ids, is kept; res/values/public.xml gives aapt the same ids.
rm "$gen/com/zalvaria/app/R.java"
