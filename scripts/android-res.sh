#!/usr/bin/env bash
# Unpacks target/aar-files onto the class path, links all res with aapt v1, writes R and Robolectric's config.
set -euo pipefail
cd "$(dirname "$0")/.."
BASE=$(pwd)
T=$BASE/target
APP_PKG=com.jalverel.helpontour

rm -rf "$T/aar" "$T/generated-sources/r" "$T/res"
mkdir -p "$T/aar" "$T/classes" "$T/generated-sources/r" "$T/test-classes/com/android/tools"

res_args=()
pkgs=()
for aar in "$T"/aar-files/*.aar; do
  d="$T/aar/$(basename "$aar" .aar)"
  unzip -qo "$aar" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$T/classes"
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # aapt v1 rejects <id name=/>, format= on android: attrs and forward @id/
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i \
      -e 's#<id name="\([^"]*\)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' \
      -e 's#\(<attr name="android:[^"]*"\) format="[^"]*"#\1#g' {} +
    find "$d/res" -name '*.xml' ! -path '*/values*' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
    res_args+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | grep -vx "$APP_PKG" | paste -sd:)

# aapt v1 knows no res/navigation: link it as xml
cp -r src/main/res "$T/res"
mv "$T/res/navigation/"* "$T/res/xml/" && rmdir "$T/res/navigation"

aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml \
  -S "$T/res" "${res_args[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$extra" \
  -J "$T/generated-sources/r" \
  -F "$T/resources.ap_"

# R.navigation.<graph> = R.xml.<graph>
R_APP="$T/generated-sources/r/${APP_PKG//.//}/R.java"
for g in src/main/res/navigation/*.xml; do
  v=$(sed -n '/class xml {/,/}/p' "$R_APP" | grep -o "\b$(basename "$g" .xml)=0x[0-9a-f]*")
  sed -i "s#^public final class R {#&\n    public static final class navigation { public static final int $v; }#" "$R_APP"
done

javac -nowarn -encoding UTF-8 -d "$T/classes" $(find "$T/generated-sources/r" -name R.java)

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=$APP_PKG
PROPS
