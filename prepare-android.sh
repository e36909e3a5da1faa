#!/usr/bin/env bash
# Called by Maven (generate-sources): does the Android steps that Maven has no plugin for here.
# Unpacks the AAR dependencies (their classes onto the classpath, their resources for aapt), makes
# R.java and the resource APK with aapt, builds the engine stand-in's native library, makes the
# stand-in server's certificate and tells Robolectric where the manifest and resources are.
set -euo pipefail
target=$1
keystore=$2
framework=/usr/share/android-framework-res/framework-res.apk
res_args=()
packages=org.cocos2dx.lib

# $1: main or test; $2: where their classes go
unpack() {
    for aar in "$target/aars/$1"/*.aar; do
        name=$(basename "$aar" .aar)
        [ "$1" = test ] && [ -e "$target/aars/main/$name.aar" ] && continue
        dir=$target/aar/$name
        rm -rf "$dir"
        mkdir -p "$dir" "$2"
        unzip -q -o "$aar" -d "$dir"
        [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$2" -x 'META-INF/*'
        if [ "$1" = main ] && [ -d "$dir/res" ]; then
            # aapt1 does not know the <id name="x"/> shorthand
            find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name=("[^"]*")#<item type="id" name=\1#g' {} +
            res_args+=(-S "$dir/res")
            if [ -s "$dir/R.txt" ]; then
                packages=$packages:$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
            fi
        fi
    done
}
unpack main "$target/classes"
unpack test "$target/test-aar-classes"

mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay -I "$framework" -M src/main/AndroidManifest.xml \
    -S src/main/res "${res_args[@]}" -A src/main/assets \
    -J "$target/generated-sources/r" -F "$target/resources.ap_" \
    --custom-package ca.quanebex.damma --extra-packages "$packages"

mkdir -p "$target/native"
gcc -shared -fPIC -o "$target/native/libcocos2dcpp.so" stubs/native/cocos2dcpp.c

if [ ! -f "$keystore" ]; then
    keytool -genkeypair -keystore "$keystore" -storetype PKCS12 -storepass changeit -alias standin \
        -keyalg RSA -keysize 2048 -validity 3650 -dname CN=standin \
        -ext SAN=dns:vendor-server.example,dns:promo-server.example,dns:activation.example,dns:jmp.sh,dns:packages.example
fi

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=ca.quanebex.damma
PROPS
