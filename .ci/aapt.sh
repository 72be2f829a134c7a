# Unpacks the androidx AARs into target/classes and compiles src/main/res with Debian's aapt into target/app.ap_ and R.java.
set -e
T=${1:-target}; mkdir -p $T/generated-sources/r $T/test-classes/com/android/tools $T/classes
S=""; P=""
for a in $T/aar/*.aar; do d=${a%.aar}; rm -rf $d; mkdir -p $d
  (cd $d && jar xf ../$(basename $a) classes.jar AndroidManifest.xml res 2>/dev/null || true)
  [ -f $d/classes.jar ] && (cd $T/classes && jar xf ../aar/$(basename $d)/classes.jar)
  if [ -d $d/res ]; then S="$S -S $d/res"; P="$P:$(grep -oE 'package="[^"]+"' $d/AndroidManifest.xml | cut -d'"' -f2)"; fi
done
M=src/main/AndroidManifest.xml
aapt package -f -m --auto-add-overlay --extra-packages ${P#:} -J $T/generated-sources/r -M $M -S src/main/res $S \
  -I /usr/share/android-framework-res/framework-res.apk -F $T/app.ap_
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=%s\n' \
  "$PWD/$T/app.ap_" "$PWD/$M" ru.daldatia.assistant > $T/test-classes/com/android/tools/test_config.properties
