#!/bin/bash
# Chamado pelo Maven antes de compilar: abre os AARs (classes em target/classes) e monta com o aapt
# o apk de recursos que o Robolectric lê por test_config.properties.
set -e
cd "$(dirname "$0")"
[ -d node_modules/@capacitor/android ] || npm install
cap=node_modules/@capacitor/android/capacitor/src/main
t=$PWD/target/android
rm -rf $t && mkdir -p $t/assets $t/r target/classes target/test-classes/com/android/tools
recursos="-S src/main/res -S $cap/res" pacotes=com.getcapacitor.android
for aar in target/aar/*.aar; do
    d=$t/$(basename $aar .aar)
    unzip -qo $aar -d $d
    unzip -qo $d/classes.jar -d target/classes
    [ -d $d/res ] || continue
    sed -i 's/<id name=\("[^"]*"\)\s*\/>/<item type="id" name=\1\/>/g' $d/res/values/*.xml 2>/dev/null || true
    recursos="$recursos -S $d/res"
    [ ! -s $d/R.txt ] || pacotes="$pacotes:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)"
done
cp -r $cap/assets/. src/main/assets/. $t/assets
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml $recursos \
    -I /usr/share/android-framework-res/framework-res.apk -J $t/r --extra-packages $pacotes -F $t/recursos.apk
# Com as entradas de pasta, sem as quais o Robolectric não lista subpastas.
(cd $t && jar uf recursos.apk assets)
# O R do app é o R.java da própria fonte.
rm $t/r/com/raldavel/pdvoffline/R.java
cat > target/test-classes/com/android/tools/test_config.properties <<FIM
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_resources=$PWD/src/main/res
android_merged_assets=$t/assets
android_resource_apk=$t/recursos.apk
android_custom_package=com.raldavel.pdvoffline
FIM
