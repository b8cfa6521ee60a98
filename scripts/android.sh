#!/bin/bash
# Build step (run by Maven in generate-sources): unpacks the AARs that Maven resolved,
# puts their classes on the class path, builds R and the resource package with aapt,
# and writes Robolectric's test_config.properties.
set -euo pipefail
FRAMEWORK=${1:-/usr/share/android-framework-res/framework-res.apk}
T=target
mkdir -p $T/aar $T/classes $T/test-classes/com/android/tools $T/generated-sources/r $T/r-txt
tr ':' '\n' < $T/aar-todos.txt | grep . > $T/aar-lista.txt || true
RES_ARGS=()
for aar in $(cat $T/aar-lista.txt); do
  n=$(basename "$aar" .aar); d=$T/aar/$n
  if [ ! -f $d/.hecho ]; then
    rm -rf $d; mkdir -p $d; unzip -q -o "$aar" -d $d
    if grep -q "$aar" $T/aar-runtime.txt; then dest=$T/classes; else dest=$T/test-classes; fi
    for j in $d/classes.jar $d/libs/*.jar; do [ -f "$j" ] && unzip -qq -o "$j" -d $dest -x 'META-INF/MANIFEST.MF' 'module-info.class' 'META-INF/versions/*' 2>/dev/null || true; done
    if [ -d $d/res ]; then
      find $d/res -name '*.xml' -path '*values*' -exec sed -i -E \
        -e 's/<id name=/<item type="id" name=/g' \
        -e 's/(<attr name="android:[^"]*") format="[^"]*"/\1/g' \
        -e 's/<attr format="[^"]*" (name="android:[^"]*")/<attr \1/g' {} +
      if [ -f $d/R.txt ] && grep -q '^int id ' $d/R.txt; then
        mkdir -p $d/res/values
        { echo '<resources>'; awk '$1=="int" && $2=="id" {print "<item type=\"id\" name=\"" $3 "\"/>"}' $d/R.txt; echo '</resources>'; } > $d/res/values/zz_aar_ids.xml
      fi
    fi
    touch $d/.hecho
  fi
  grep -q "$aar" $T/aar-runtime.txt && [ -d $d/res ] && RES_ARGS+=(-S $d/res)
done
ASSETS=(); [ -d src/main/assets ] && ASSETS=(-A src/main/assets)
aapt package -f -m --auto-add-overlay --no-crunch --custom-package com.telrofen.nativo \
  -M src/main/AndroidManifest.xml -I "$FRAMEWORK" -S src/main/res "${RES_ARGS[@]}" "${ASSETS[@]}" \
  -J $T/generated-sources/r --output-text-symbols $T/r-txt -F $T/app.ap_
# An R class for each library, with the names of its own R.txt and the values of the app's table.
for aar in $(cat $T/aar-lista.txt); do
  d=$T/aar/$(basename "$aar" .aar)
  [ -s $d/R.txt ] && grep -q "$aar" $T/aar-runtime.txt || continue
  pkg=$(grep -o 'package="[^"]*"' $d/AndroidManifest.xml | head -1 | cut -d'"' -f2)
  out=$T/generated-sources/r/${pkg//.//}; mkdir -p $out
  awk -v pkg="$pkg" 'NR==FNR { k=$2" "$3; v[k]=$0; next }
    FNR==1 { print "package " pkg ";\npublic final class R {" }
    { k=$2" "$3; if (k in v && !(k in hecho)) { hecho[k]=1; split(v[k], p, " "); val=v[k]; sub(/^[^ ]+ [^ ]+ [^ ]+ /, "", val); t[$2]=t[$2] "    public static final " p[1] " " p[3] " = " val ";\n" } }
    END { for (x in t) print "  public static final class " x " {\n" t[x] "  }"; print "}" }' \
    $T/r-txt/R.txt $d/R.txt > $out/R.java
done
base=$(pwd)
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$base/$T/app.ap_
android_custom_package=com.telrofen.nativo
PROPS
