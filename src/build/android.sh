#!/usr/bin/env bash
# Joins the aar dependencies that Maven copied to target/aar: their classes go where compile and
# tests see them, and Debian's aapt makes R and the resources apk that Robolectric loads.
set -e
target=$1
base=$2
res=()
mkdir -p "$target/classes"
pkgs=()
for aar in "$target"/aar/*.aar; do
	dir=${aar%.aar}
	mkdir -p "$dir"
	(cd "$dir" && jar xf "$aar" classes.jar res AndroidManifest.xml)
	(cd "$target/classes" && jar xf "$dir/classes.jar")
	pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml"))
	# androidx core 1.0.0 holds the same res tree as support-compat 28.0.0; aapt refuses both
	if [ -d "$dir/res" ] && [ "$(basename "$dir")" != core ]; then
		res+=(-S "$dir/res")
	fi
done
mkdir -p "$target/generated-sources/r" "$target/test-classes/com/android/tools"
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res[@]}" \
	--extra-packages "$(IFS=:; echo "${pkgs[*]}")" -I /usr/share/android-framework-res/framework-res.apk \
	-J "$target/generated-sources/r" -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=com.evvolia.mahjongking
PROPS
