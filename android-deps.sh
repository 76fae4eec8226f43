#!/usr/bin/env bash
# Run before every `mvn` (idempotent, ~6-9 s when nothing changed). Needs mvn, unzip, jar, aapt, android-framework-res.
# 1. strip <type>aar</type> from POMs in the local repo, so every androidx ref is a plain jar ref (one version per G:A)
# 2. each artifact Maven can't find as .jar: fetch its .aar, install classes.jar (+ libs/*.jar) as the .jar
# 3. aapt: app res + every aar's res -> R.java for the app and every library package + resources.ap_ for Robolectric
set -euo pipefail
cd "$(dirname "$0")"
REPO="$(realpath -m "${MAVEN_REPO_LOCAL:-$HOME/.m2/repository}")"
MVN=(mvn -B -Dstyle.color=never -Dmaven.repo.local="$REPO")
DEP=org.apache.maven.plugins:maven-dependency-plugin:3.8.1
T=target/android; OUT=target/aapt; mkdir -p "$T"
patch_poms() { local f; f=$(grep -rl --include='*.pom' '<type>aar</type>' "$REPO" 2>/dev/null || true)  # prints count
  [ -z "$f" ] && { echo 0; return; }; echo "$f" | xargs sed -i '/<type>aar<\/type>/d'; echo "$f" | wc -l; }
ok=
for round in 1 2 3 4 5 6 7 8; do
  patch_poms >/dev/null
  if "${MVN[@]}" $DEP:list -DincludeScope=test -DoutputFile="$T/deps.txt" >"$T/deps.log" 2>&1; then ok=1; break; fi
  if grep -q 'Could not resolve version conflict' "$T/deps.log"; then
    [ "$(patch_poms)" != 0 ] && continue   # aar-typed refs escape the pins until their POMs are patched
    grep ERROR "$T/deps.log" | head -3; echo "==> pin the conflicting artifact in <dependencyManagement>" >&2; exit 1
  fi
  missing=$(grep -E 'could not be resolved|Could not find artifact' "$T/deps.log" | sed -E 's/.*(could not be resolved|Could not find artifact)//' \
    | grep -oE '[A-Za-z0-9_.-]+:[A-Za-z0-9_.-]+:jar:[A-Za-z0-9_.+-]+' | sort -u || true)
  [ -n "$missing" ] || { grep -E 'ERROR|WARNING.*POM' "$T/deps.log" | head -20 >&2; exit 1; }
  echo "round $round: $(echo "$missing" | wc -l) aar-only artifacts -> installing classes.jar as .jar"
  { echo '<project><modelVersion>4.0.0</modelVersion><groupId>tmp</groupId><artifactId>aar-fetch</artifactId><version>1</version><dependencies>'
    for c in $missing; do IFS=: read -r g a _ v <<<"$c"; echo "<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version>"\
"<type>aar</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"; done
    echo '</dependencies></project>'; } > "$T/aar-fetch.pom.xml"
  "${MVN[@]}" -q -f "$T/aar-fetch.pom.xml" $DEP:resolve >"$T/aar-fetch.log" 2>&1 || { grep ERROR "$T/aar-fetch.log" | head >&2; exit 1; }
  for c in $missing; do IFS=: read -r g a _ v <<<"$c"; d="$REPO/${g//.//}/$a/$v"; x="$T/x"; rm -rf "$x"; mkdir -p "$x/c"
    unzip -q -o "$d/$a-$v.aar" classes.jar 'libs/*.jar' -d "$x" 2>/dev/null || true   # emoji2 ships libs/repackaged.jar
    for j in "$x"/classes.jar "$x"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d "$x/c"; done
    jar cf "$d/$a-$v.jar" -C "$x/c" .; rm -f "$d/$a-$v.jar.lastUpdated"
  done
done
[ -n "$ok" ] || { echo "dependency resolution did not converge, see $T/deps.log" >&2; exit 1; }
# Maven takes the NEAREST version, Gradle (what androidx is built for) the HIGHEST: report downgrades to pin
"${MVN[@]}" -q $DEP:tree -Dverbose -DoutputFile="$T/tree-verbose.txt" >/dev/null 2>&1 || true
grep -oE '[A-Za-z0-9_.-]+:[A-Za-z0-9_.-]+:jar:[^:( ]+:[a-z]+ - omitted for conflict' "$T/tree-verbose.txt" 2>/dev/null \
 | cut -d: -f1,2,4 | sort -t: -k1,2 -k3V | awk -F: '{m[$1":"$2]=$3} END{for(k in m) print k":"m[k]}' \
 | while IFS=: read -r g a want; do have=$(grep -oE " $g:$a:jar:[^: ]+" "$T/deps.txt" | head -1 | cut -d: -f4)
     [ -n "$have" ] && [ "$(printf '%s\n%s\n' "$want" "$have" | sort -V | tail -1)" != "$have" ] \
       && echo "WARNING: $g:$a resolved to $have but $want is requested: pin $want in <dependencyManagement>" >&2; done || true
# ---- resources: each resolved artifact with an .aar contributes res/ and its package (for --extra-packages)
rm -rf "$T/aars" "$OUT"; mkdir -p "$T/aars" "$OUT/gen" "$OUT/test-config/com/android/tools"
S=(); PKGS=()
for c in $(grep -oE '^ +[^ :]+:[^ :]+:jar:[^ :]+' "$T/deps.txt" | tr -d ' '); do IFS=: read -r g a _ v <<<"$c"
  aar="$REPO/${g//.//}/$a/$v/$a-$v.aar"; [ -f "$aar" ] || continue
  x="$T/aars/$g-$a"; mkdir -p "$x"; unzip -q -o "$aar" 'res/*' AndroidManifest.xml -d "$x" 2>/dev/null || true
  p=$(grep -o 'package="[^"]*"' "$x/AndroidManifest.xml" | head -1 | cut -d'"' -f2); [ -n "$p" ] && PKGS+=("$p")
  [ -d "$x/res" ] || continue
  # aapt v1 does not know the aapt2 shorthand <id name=".."/>
  find "$x/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)" */>#<item type="id" name="\1"/>#g' {} +
  S+=(-S "$x/res")
done
FW=/usr/share/android-framework-res/framework-res.apk   # Debian's framework = API 29
# shim "android" package for newer framework attrs (android:lStar, android:dataExtractionRules, API 31) with the REAL ids
mkdir -p "$T/shim/res/values"
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$T/shim/AndroidManifest.xml"
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/>
<attr name="dataExtractionRules" format="reference"/><public type="attr" name="dataExtractionRules" id="0x0101063e"/></resources>' > "$T/shim/res/values/attrs.xml"
aapt package -f -x -M "$T/shim/AndroidManifest.xml" -S "$T/shim/res" -F "$T/shim/shim.apk"
ASSETS=(); [ -d src/main/assets ] && ASSETS=(-A src/main/assets)
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -S src/main/res "${S[@]}" "${ASSETS[@]}" \
  --extra-packages "$(printf '%s\n' "${PKGS[@]}" | sort -u | paste -sd:)" -I "$FW" -I "$T/shim/shim.apk" \
  -J "$OUT/gen" -F "$OUT/resources.ap_" >"$T/aapt.log" 2>&1 || { grep -v 'ResourceType W' "$T/aapt.log" >&2; exit 1; }
grep -v 'ResourceType W' "$T/aapt.log" || true   # the shim's "entry index beyond type entryCount" warnings are harmless
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' "$PWD/src/main/AndroidManifest.xml" "$PWD/$OUT/resources.ap_" \
  > "$OUT/test-config/com/android/tools/test_config.properties"
echo "android-deps: ${#PKGS[@]} aar packages, R classes in $OUT/gen, resources in $OUT/resources.ap_"
