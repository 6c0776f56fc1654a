#!/usr/bin/env bash
# Links the app's resources with those of the support library AARs (Debian's aapt), writes every R class,
# puts each AAR's classes on the class path and tells Robolectric where the linked resources are.
# Usage: link-resources.sh <maven build directory>, after maven-dependency-plugin copied the AARs into <dir>/aar.
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
target=$1
aar=$target/aar
gen=$target/generated-sources/aapt
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$gen" "$target/classes" "$target/test-classes/com/android/tools"

res_args=()
packages=com.evrorex.iCamViewer
for file in "$aar"/*.aar; do
	dir=${file%.aar}
	[ -d "$dir" ] || unzip -qo "$file" -d "$dir"
	# androidx.test (brought by Robolectric) is for the tests only
	case $(basename "$dir") in androidx.test.*) out=$target/test-classes ;; *) out=$target/classes ;; esac
	for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
		[ -f "$jar" ] && unzip -qo "$jar" -d "$out"
	done
	if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
		res_args+=(-S "$dir/res")
		packages=$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
	fi
done

assets=$root/src/main/assets
mkdir -p "$target/assets"
[ -d "$assets" ] && cp -r "$assets"/. "$target/assets"/

aapt package -f -m --auto-add-overlay \
	-M "$root/src/main/AndroidManifest.xml" \
	-S "$root/src/main/res" "${res_args[@]}" \
	-A "$target/assets" \
	-I "$framework" \
	-J "$gen" \
	--extra-packages "$packages" \
	-F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_merged_assets=$target/assets
android_custom_package=com.evrorex
PROPS
