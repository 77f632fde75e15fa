#!/usr/bin/env bash
# Build step that Maven runs before compiling (see pom.xml):
#  - unpacks the support library and preference fragment AARs, whose classes go onto the class
#    path (the build's classes folder) and whose resources are linked with the app's;
#  - puts this machine's busybox (Debian's busybox-static) into the raw resources, under both names
#    RootHelper uses (busybox_arm, busybox_x86);
#  - links src/main/res with the manifest through aapt into R and the resource file Robolectric loads;
#  - builds the native part of tuba.tools.shell.Exec.
# Usage: prepare.sh BUILD_DIR JAVA_HOME
set -euo pipefail
shopt -s nullglob
out=$1
java_home=$2
root=$(cd "$(dirname "$0")/../.." && pwd)
aars=$out/aars
unpacked=$out/aars-unpacked
classes=$out/classes
mkdir -p "$unpacked" "$classes" "$out/generated-sources/r" "$out/generated-res/raw" "$out/native" \
    "$out/test-classes/com/android/tools"

for aar in "$aars"/*.aar; do
    name=$(basename "$aar" .aar)
    if [ ! -d "$unpacked/$name" ]; then
        mkdir -p "$unpacked/$name"
        (cd "$unpacked/$name" && "$java_home/bin/jar" xf "$aar")
    fi
    if [ ! -f "$classes/.aar-$name" ]; then
        for jar in "$unpacked/$name/classes.jar" "$unpacked/$name"/libs/*.jar; do
            [ -f "$jar" ] && (cd "$classes" && "$java_home/bin/jar" xf "$jar")
        done
        rm -rf "$classes/META-INF"
        touch "$classes/.aar-$name"
    fi
done

cp /bin/busybox "$out/generated-res/raw/busybox_arm"
cp /bin/busybox "$out/generated-res/raw/busybox_x86"

res=(-S "$root/src/main/res" -S "$out/generated-res")
for lib in appcompat-v7 coordinatorlayout support-compat support-media-compat; do
    res+=(-S "$unpacked/com.android.support.$lib-28.0.0/res")
done
res+=(-S "$unpacked/com.github.machinarius.preferencefragment-0.1.1/res")
aapt package -f -m --auto-add-overlay \
    --extra-packages android.support.v7.appcompat:android.support.coordinatorlayout:android.support.compat:android.support.mediacompat:android.support.v4.preferencefragment \
    -M "$root/src/main/AndroidManifest.xml" "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$out/generated-sources/r" -F "$out/resources.ap_"

cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_custom_package=hex.tools
PROPS

sources=("$root"/src/main/c/*.c)
if [ ${#sources[@]} -gt 0 ]; then
    gcc -shared -fPIC -O2 -I"$java_home/include" -I"$java_home/include/linux" \
        -o "$out/native/libexec.so" "${sources[@]}"
fi
