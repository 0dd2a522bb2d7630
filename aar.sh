#!/bin/sh
# Run by maven-antrun-plugin (generate-sources) in the project dir with every resolved .aar as argument:
# puts each AAR's classes.jar into target/classes, compiles all resources with Debian's aapt into
# target/app.ap_ (Robolectric reads it, see test_config.properties) and compiles the R classes.
set -e
# start over each time: R ids may change, and javac inlines them into the app's classes
rm -rf target/aar target/r target/classes target/test-classes
mkdir -p target/aar target/r target/classes
S= P=
for a in "$@"; do
  d=target/aar/$(basename "$a" .aar)
  unzip -qo "$a" -d "$d"
  if [ -d "$d/res" ]; then S="$S -S $d/res"; fi
  if [ -f "$d/classes.jar" ]; then
    unzip -qo "$d/classes.jar" -d target/classes
    # the AAR's package needs an R class if its classes use one
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")
    if unzip -p "$d/classes.jar" | grep -qaF "$(echo "$p" | tr . /)/R\$"; then P="$P$p:"; fi
  fi
done
# aapt 10 knows neither aapt2's <id/> tag, nor format= on an android: attr, nor forward @id/ references
sed -i -E 's/<id name=/<item type="id" name=/g; s/<attr format="[^"]*" name="android:/<attr name="android:/g' target/aar/*/res/values*/*.xml
sed -i 's|"@id/|"@+id/|g' target/aar/*/res/layout*/*.xml
aapt package -f -m --auto-add-overlay -I /usr/share/android-framework-res/framework-res.apk \
  -M src/main/AndroidManifest.xml -S src/main/res $S $([ -d src/main/assets ] && echo -A src/main/assets) \
  -J target/r -F target/app.ap_ --extra-packages "${P%:}"
javac -J-XX:TieredStopAtLevel=1 -nowarn -d target/classes $(find target/r -name R.java)
