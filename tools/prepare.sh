#!/usr/bin/env bash
# Called by maven-antrun-plugin in generate-sources, after dependency:copy-dependencies copied the
# AAR files to target/aars/{main,test}/*.aar (unpack-dependencies can't: "No such archiver: 'aar'").
set -euo pipefail
T=target
FW=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/test-classes $T/aapt/stripped $T/generated-sources/r $T/native

# 0) explode each AAR into target/aars/<scope>/<name>/
for aar in $T/aars/*/*.aar; do
  d=${aar%.aar}
  if [ ! -d "$d" ] || [ "$aar" -nt "$d" ]; then rm -rf "$d"; unzip -qo "$aar" -d "$d"; fi
done

# 1) AAR classes.jar (+ libs/*.jar) -> target/classes (main) / target/test-classes (test)
for scope in main test; do
  dest=$T/classes; [ $scope = test ] && dest=$T/test-classes
  for jar in $T/aars/$scope/*/classes.jar $T/aars/$scope/*/libs/*.jar; do
    [ -f "$jar" ] || continue
    unzip -qo "$jar" -d "$dest"
  done
  rm -rf "$dest/module-info.class" "$dest/META-INF/versions" "$dest/META-INF/MANIFEST.MF"
done

# 2) resources: app res + every AAR res dir (main+test), overlay, one R class per library package
res_args=(); pkgs=()
for d in $T/aars/main/* $T/aars/test/*; do
  [ -f "$d/AndroidManifest.xml" ] || continue
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # aapt (v1, Debian 10.x) needs fixes for aapt2-era AAR resources -> work on a copy
    r=$T/aapt/res/$(basename "$d"); rm -rf "$r"; mkdir -p "$r"; cp -r "$d/res/." "$r/"
    find "$r" -name '*.xml' -path '*/values*' -exec sed -i -E \
      -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e '/<attr name="android:lStar"\/>/d' {} +
    res_args+=(-S "$r"); pkgs+=("$pkg")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
rm -rf $T/generated-sources/r/*
# Debian's framework-res predates android:dataExtractionRules (API 31): aapt gets a manifest without
# it, while Robolectric reads the whole one copied below
sed 's/ android:dataExtractionRules="[^"]*"//' src/main/AndroidManifest.xml > $T/aapt/stripped/AndroidManifest.xml
aapt package -f --auto-add-overlay -m \
  -M $T/aapt/stripped/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  ${extra:+--extra-packages "$extra"} \
  -I $FW -F $T/aapt/resources.ap_ -J $T/generated-sources/r
cp src/main/AndroidManifest.xml $T/aapt/AndroidManifest.xml
# android:lStar was dropped from core's ColorStateListItem styleable, but core's bytecode reads
# R.styleable.ColorStateListItem_android_lStar -> alias it to the app-namespace lStar index
find $T/generated-sources/r -name R.java -exec sed -i -E \
  's#^([[:space:]]*public static final int ColorStateListItem_lStar *= *([0-9]+);)#\1 public static final int ColorStateListItem_android_lStar = \2;#' {} +

# 3) compile the generated R.java files (plain constants, no deps) straight into target/classes
find $T/generated-sources/r -name '*.java' > $T/aapt/r-sources.txt
"$JAVA_HOME/bin/javac" -nowarn -d $T/classes --release 17 @$T/aapt/r-sources.txt

# 4) libwhistle.so: the engine library's stand-in (stubs/whistle), on the tests' java.library.path
gcc -shared -fPIC -O2 -I"$JNI_JAVA_HOME/include" -I"$JNI_JAVA_HOME/include/linux" \
  -o $T/native/libwhistle.so stubs/whistle/*.c -lm
