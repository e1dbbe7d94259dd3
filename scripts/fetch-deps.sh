#!/usr/bin/env bash
# Fetches, by package name, what Maven cannot put on a class path by itself and unpacks it into .deps/
# (git-ignored): React Native 0.63.4's AAR from the npm registry with an R class made from its R.txt,
# the classes of the AARs named in pom.xml's aar.* properties, and the browser scripts that
# JalteVikView loads from the class path (tronweb, eventemitter3).
set -euo pipefail
cd "$(dirname "$0")/.."
DEPS=.deps
[ -f "$DEPS/done" ] && exit 0
rm -rf "$DEPS" && mkdir -p "$DEPS/lib" "$DEPS/tmp" "$DEPS/res/raw"

aar_classes() { # aar-file name
  unzip -q -o "$1" classes.jar -d "$DEPS/tmp/$2" && mv "$DEPS/tmp/$2/classes.jar" "$DEPS/lib/$2.jar"
}

# A library's R class is made when an app is built: make it from the AAR's R.txt, as Android's build does.
r_class() { # aar-file package
  local dir="$DEPS/r-src/${2//.//}"
  mkdir -p "$dir"
  unzip -p "$1" R.txt | sort -s -k2,2 | awk -v pkg="$2" 'BEGIN { print "package " pkg ";\npublic final class R {" }
    $2 != t { if (t != "") print "  }"; t = $2; print "  public static final class " $2 " {" }
    $1 == "int" { print "    public static final int " $3 " = " $4 ";" }
    $1 == "int[]" { $1 = $2 = ""; n = $3; $3 = ""; sub(/^ +/, ""); print "    public static final int[] " n " = " $0 ";" }
    END { print "  }\n}" }' > "$dir/R.java"
}

( cd "$DEPS/tmp" && npm pack --silent react-native@0.63.4 tronweb@4.4.0 eventemitter3@5.0.1 >/dev/null )
tar -xzf "$DEPS/tmp/react-native-0.63.4.tgz" -C "$DEPS/tmp" package/android/com/facebook/react/react-native/0.63.4/react-native-0.63.4.aar
RN_AAR="$DEPS/tmp/package/android/com/facebook/react/react-native/0.63.4/react-native-0.63.4.aar"
aar_classes "$RN_AAR" react-native
r_class "$RN_AAR" com.facebook.react

for gav in $(sed -n 's:.*<aar\.[a-z-]*>\(.*\)</aar\.[a-z-]*>.*:\1:p' pom.xml); do
  mvn -q -B -Dstyle.color=never dependency:copy -Dartifact="$gav:aar" -DoutputDirectory="$DEPS/tmp/aar"
  a=$(echo "$gav" | cut -d: -f2); v=$(echo "$gav" | cut -d: -f3)
  aar_classes "$DEPS/tmp/aar/$a-$v.aar" "$a"
  if [ "$a" = core ]; then r_class "$DEPS/tmp/aar/$a-$v.aar" androidx.core; fi
done
mkdir -p "$DEPS/tmp/r-classes"
javac -nowarn -d "$DEPS/tmp/r-classes" $(find "$DEPS/r-src" -name R.java)
jar cf "$DEPS/lib/r-classes.jar" -C "$DEPS/tmp/r-classes" .

tar -xzf "$DEPS/tmp/tronweb-4.4.0.tgz" -C "$DEPS/tmp" package/dist/TronWeb.js
mv "$DEPS/tmp/package/dist/TronWeb.js" "$DEPS/res/raw/tronweb.js"
tar -xzf "$DEPS/tmp/eventemitter3-5.0.1.tgz" -C "$DEPS/tmp" package/dist/eventemitter3.umd.min.js
mv "$DEPS/tmp/package/dist/eventemitter3.umd.min.js" "$DEPS/res/raw/eventemitter.js"
rm -rf "$DEPS/tmp"
touch "$DEPS/done"
