#!/usr/bin/env bash
# Run by Maven before compiling (pom.xml), as Android's Gradle plugin would: puts the classes of the
# AARs in android-deps.txt on the class path and links all resources and assets with Debian's aapt.
set -euo pipefail
cd "$(dirname "$0")"
T=target/android CAP=node_modules/@capacitor/android/capacitor/src/main
rm -rf $T && mkdir -p $T/ext/res/values $T/assets $T/gen target/classes target/test-classes/com/android/tools

# The AARs' POMs name their AAR dependencies as jars, so each is fetched alone.
{ echo '<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>x</artifactId><version>1</version><dependencies>'
  while IFS=: read -r g a v t s; do
    echo "<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>$t</type>"
    echo '<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>'
  done < android-deps.txt
  echo '</dependencies></project>'; } > $T/pom.xml
mvn -q -f $T/pom.xml dependency:copy-dependencies -DoutputDirectory=lib

res=() pkgs=com.getcapacitor.android
while IFS=: read -r g a v t s; do
  f=$T/lib/$a-$v.$t d=target/${s:+$s-}classes
  if [ "$t" = jar ]; then unzip -qo "$f" -d "$d"; continue; fi
  unzip -qo "$f" -d $T/$a
  for j in $T/$a/classes.jar $T/$a/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$d"; done
  if [ -z "$s" ] && [ -d $T/$a/res ]; then
    # aapt 10 knows ids only as items.
    find $T/$a/res -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    res+=(-S $T/$a/res) pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $T/$a/AndroidManifest.xml)
  fi
done < android-deps.txt

# androidx.core declares android:lStar (API 31), which Debian's framework-res (API 29) lacks.
echo '<manifest package="android"/>' > $T/ext/AndroidManifest.xml
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' > $T/ext/res/values/attrs.xml
aapt package -f -x -M $T/ext/AndroidManifest.xml -S $T/ext/res -F $T/ext.apk

cp -r src/main/assets/. $CAP/assets/. $T/assets/
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -I $T/ext.apk -S src/main/res -S $CAP/res "${res[@]}" \
  -A $T/assets -J $T/gen --extra-packages $pkgs -F $T/resources.ap_ 2> $T/aapt.log || { cat $T/aapt.log; exit 1; }
# The committed R.java, with the ids that res/values/public.xml pins, is the app's R.
rm $T/gen/com/velbevio/app/R.java
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.velbevio.app\n' \
  "$PWD/src/main/AndroidManifest.xml" "$PWD/$T/resources.ap_" > target/test-classes/com/android/tools/test_config.properties
