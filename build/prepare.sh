#!/usr/bin/env bash
# Build step run by Maven (generate-sources), after the aars are copied to target/aars: unpacks
# them, puts each aar's classes on the classpath (target/classes), makes R for the app and for each aar
# package with Debian's aapt, and writes the resource package and the config that Robolectric loads;
# then makes the key of the stand-in server (stubs/server), which the tests' JVM trusts.
set -euo pipefail
cd "$(dirname "$0")/.."
t="$PWD/target"
res=() packages=()
mkdir -p "$t/classes" "$t/generated-sources/r" "$t/test-classes/com/android/tools"
for file in "$t"/aars/*.aar; do
    aar="${file%.aar}/"
    unzip -qo "$file" -d "$aar"
    for jar in "$aar"classes.jar "$aar"libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$t/classes" -x 'META-INF/*'
    done
    [ -d "$aar"res ] && res+=(-S "$aar"res)
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar"AndroidManifest.xml | head -n 1)")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -I /usr/share/android-framework-res/framework-res.apk -J "$t/generated-sources/r" -F "$t/resources.ap_"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=info.zenrator.zenrator
PROPS
[ -f "$t/stub.jks" ] || keytool -genkeypair -keystore "$t/stub.jks" -storepass zenrator -keypass zenrator \
    -alias localhost -dname CN=localhost -ext SAN=dns:localhost,ip:127.0.0.1 -keyalg RSA -validity 3650
