#!/bin/sh
# Run by Maven (exec-maven-plugin, generate-sources) after dependency:copy-dependencies put the AARs in
# target/aar. Unpacks each AAR: classes.jar into target/classes (so compile and test see it), res/ into
# one aapt run against Debian's API-29 framework-res that writes R.java for the app and for each
# library package (target/r) and the resources APK that Robolectric loads (target/app.apk).
set -e
T=target; S=; P=
for a in $T/aar/*.aar; do
  d=${a%.aar}; mkdir -p $d; unzip -qo $a -d $d
  [ -f $d/classes.jar ] && unzip -qo $d/classes.jar -d $T/classes
  if [ -d $d/res ]; then
    grep -rl '<id ' $d/res | xargs -r sed -i 's/<id name=/<item type="id" name=/'  # aapt2-only tag
    S="$S -S $d/res"; P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)"
  fi
done
mkdir -p $T/r
aapt package -f -m --auto-add-overlay --extra-packages ${P#:} -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res $S -J $T/r -F $T/app.apk
