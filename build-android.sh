#!/usr/bin/env bash
# Android build steps that Maven has no plugin for: unpacks the support library's AARs (classes and
# res/), generates the AIDL interfaces with Debian's aidl, R and the resource APK with Debian's aapt,
# compiles the LAME JNI library with gcc, and tells Robolectric where the manifest and resources are.
# Called by pom.xml in generate-sources: build-android.sh <basedir> <build dir> <java home>
set -euo pipefail
base=$1; target=$2; jdk=$3
out=$target/android
framework=/usr/share/android-framework-res/framework-res.apk

# AARs of compile scope feed the app's classes and resources; test-scope ones only the test classes.
extra=()
res=(-S "$base/src/main/res")
for scope in aars:classes aars-test:test-classes; do
	for aar in "$out/${scope%%:*}"/*.aar; do
		[ -e "$aar" ] || continue
		dir=$out/aar/$(basename "$aar" .aar)
		rm -rf "$dir"; mkdir -p "$dir"
		unzip -q -o "$aar" -d "$dir"
		unzip -q -o "$dir/classes.jar" -d "$target/${scope#*:}"
		[ -d "$dir/res" ] && res+=(-S "$dir/res")
		# A library whose R.txt lists resources needs its own R class.
		[ -s "$dir/R.txt" ] && extra+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
	done
done

mkdir -p "$out/aidl" "$out/r" "$out/native" "$target/test-classes/com/android/tools"
for f in $(find "$base/src/main/aidl" -name '*.aidl'); do
	aidl -I"$base/src/main/aidl" -o"$out/aidl" "$f"
done

aapt package -f -m --auto-add-overlay --no-version-vectors \
	-M "$base/src/main/AndroidManifest.xml" "${res[@]}" -I "$framework" \
	--extra-packages "$(printf '%s\n' "${extra[@]}" | sort -u | paste -sd:)" \
	-J "$out/r" -F "$out/resources.ap_"

gcc -shared -fPIC -O2 -I"$jdk/include" -I"$jdk/include/linux" \
	"$base"/src/main/jni/*.c -lmp3lame -o "$out/native/libJniPhoneCallRecorder.so"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
PROPS
