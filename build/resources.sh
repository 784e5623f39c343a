#!/bin/bash
# Unpacks the AARs that Maven copied to target/aars (their classes into target/classes or target/test-classes),
# runs aapt on the app's and the libraries' resources (R classes and resources.ap_) and writes the
# test_config.properties through which Robolectric finds them.
set -e
cd "$(dirname "$0")/.."
T=$PWD/target
mkdir -p "$T/aar" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r" "$T/assets"
res=()
pkgs=()
for kind in main test; do
	out="$T/classes"; [ $kind = test ] && out="$T/test-classes"
	for a in "$T"/aars/$kind/*.aar; do
		[ -e "$a" ] || continue
		d="$T/aar/$(basename "$a" .aar)"
		if [ ! -e "$d/.unpacked" ]; then
			unzip -qo "$a" -d "$d"
			for j in "$d"/classes.jar "$d"/libs/*.jar; do
				[ -e "$j" ] && { unzip -qo "$j" -x 'META-INF/*' -d "$out" || [ $? = 11 ]; }
			done
			touch "$d/.unpacked"
		fi
		[ $kind = test ] && continue
		[ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && res+=(-S "$d/res")
		p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
		[ -n "$p" ] && pkgs+=("$p")
	done
done
extra=$(printf '%s\n' "${pkgs[@]}" android.support.v4 android.support.v7.appcompat | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
	--custom-package sk.fenlevel.gcviewer --extra-packages "$extra" \
	-I /usr/share/android-framework-res/framework-res.apk -J "$T/generated-sources/r" -F "$T/resources.ap_"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$T/assets
android_custom_package=sk.fenlevel.gcviewer
PROPS
# Key store of the replacement server in stubs/server, also the clients' trust store in tests and the start.
if [ ! -e "$T/stubs.p12" ]; then
	keytool -genkeypair -alias stubs -keyalg RSA -keysize 2048 -validity 3650 -dname CN=stubs -storetype PKCS12 \
		-keystore "$T/stubs.p12" -storepass changeit -keypass changeit \
		-ext SAN=dns:connect.garmin.com,dns:sso.garmin.com,dns:www.strava.com,dns:api.sporttracks.mobi,dns:www.trainingpeaks.com,dns:www.backend.example
fi
