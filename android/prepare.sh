#!/usr/bin/env bash
# Run by pom.xml (args: local repository, offline=..). Maven puts no AAR on a class path: fetch
# android/deps.txt flat, unpack the classes into target/(test-)classes, and have aapt compile the
# app's and libraries' resources into target/resources.ap_ (for Robolectric) and R classes.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target/aar
mkdir -p $t target/classes target/test-classes
{
  echo '<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>aar</artifactId><version>1</version><dependencies>'
  scope=compile
  grep -v '^#' android/deps.txt | while read -r g v arts; do
    [ "$g" = "[test]" ] && scope=test && continue
    for a in $arts; do
      type=aar; [ "${a%.jar}" != "$a" ] && type=jar a=${a%.jar}
      echo "<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>$type</type><scope>$scope</scope><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"
    done
  done
  echo '</dependencies></project>'
} >$t/pom.xml
o=; [ "${2:-}" = offline=true ] && o=-o
mvn -B -q $o -Dmaven.repo.local="$1" -f $t/pom.xml org.apache.maven.plugins:maven-dependency-plugin:3.8.1:copy-dependencies \
  -Dmdep.useSubDirectoryPerScope=true -DoutputDirectory="$PWD/$t/lib"
rm -rf $t/x target/r; mkdir -p $t/x target/r
args=(); pkgs=()
for scope in compile test; do
  out=target/classes; [ $scope = test ] && out=target/test-classes
  for f in $t/lib/$scope/*; do
    case $f in
      *.jar) unzip -qo "$f" -d $out ;;
      *.aar)
        d=$t/x/$(basename "$f" .aar); unzip -qo "$f" -d "$d"
        for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $out; done
        if [ $scope = compile ] && [ -s "$d/R.txt" ]; then
          sed -i 's/<id name=/<item type="id" name=/; /android:lStar/d' "$d"/res/values*/*.xml 2>/dev/null || true
          [ -d "$d/res" ] && args+=(-S "$d/res")
          pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
        fi ;;
    esac
  done
  rm -rf $out/module-info.class $out/META-INF/versions
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -J target/r -F target/resources.ap_
find target/r -name R.java -exec sed -i "s/public static final int ColorStateListItem_lStar = \([0-9]*\);/& public static final int ColorStateListItem_android_lStar = \1;/" {} +
javac -nowarn -encoding UTF-8 -d target/classes $(find target/r -name R.java)
