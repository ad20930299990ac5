#!/usr/bin/env bash
# Called by Maven at generate-sources: unpacks the AARs that dependency:copy-dependencies put in
# target/aar (their classes.jar into target/classes), then makes R.java for the app and for each
# library package with Debian's aapt, and the resource apk that Robolectric reads.
set -euo pipefail
framework_res=$1
t=target
mkdir -p $t/classes $t/generated-sources/r
res=(-S src/main/res)
pkgs=(com.tencent.bugly.crashreport)
for aar in $t/aar/*.aar; do
  d=${aar%.aar}
  rm -rf "$d"; mkdir -p "$d"; unzip -qo "$aar" -d "$d"
  if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d $t/classes -x 'META-INF/*'; fi
  if [ -d "$d/res" ]; then res+=(-S "$d/res"); fi
  pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1))
done
assets=()
if [ -d src/main/assets ]; then assets=(-A src/main/assets); fi
aapt package -f -m --auto-add-overlay -J $t/generated-sources/r -F $t/resources.ap_ \
  -M src/main/AndroidManifest.xml "${res[@]}" "${assets[@]}" -I "$framework_res" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
