#!/usr/bin/env bash
# Android resource/AAR step of the Maven build (run by exec-maven-plugin at generate-sources).
#   android-build.sh <basedir> <builddir> <framework-res.apk>
# Tools : Debian's package `aapt` ships /usr/bin/aapt2 (2.19-debian);
#         android-framework-res gives framework-res.apk (API 29) to link against.
# Inputs: <builddir>/aar-main.txt, <builddir>/aar-all.txt  (':'-separated AAR paths written by
#         maven-dependency-plugin:build-classpath, in POM declaration order)
# Output: <builddir>/classes/**          classes.jar (+ libs/*.jar) of every main AAR, unpacked
#         <builddir>/test-classes/**     classes.jar of test-only AARs (androidx.test:monitor, ...)
#         <builddir>/generated-sources/aapt/**/R.java  app R + R of every library package whose classes
#                                        use their own R, except packages with a hand-written R
#         <builddir>/resources.ap_       compiled resources + manifest + assets (for Robolectric)
set -euo pipefail

BASE=${1:?basedir}
OUT=${2:?builddir}
FW=${3:-/usr/share/android-framework-res/framework-res.apk}
TOOL=aapt2
MANIFEST="$BASE/src/main/AndroidManifest.xml"

if ! command -v "$TOOL" >/dev/null 2>&1 || [ ! -f "$FW" ]; then
  echo "android-build.sh: need Debian's $TOOL and $FW:" >&2
  echo "  apt-get update && apt-get install -y aapt android-framework-res" >&2
  exit 1
fi
for t in unzip perl; do command -v $t >/dev/null || { echo "android-build.sh: need $t" >&2; exit 1; }; done

WORK="$OUT/android"                  # scratch: exploded AARs, compiled res, pins
GEN="$OUT/generated-sources/aapt"
rm -rf "$WORK" "$GEN"
mkdir -p "$WORK/aar" "$GEN" "$OUT/classes" "$OUT/test-classes"

manifest_package() { sed -n 's/.*package="\([^"]*\)".*/\1/p' "$1" | head -n1; }
APP_PKG=$(manifest_package "$MANIFEST")

# Library R classes kept hand-written in src/main/java/<pkg>/R.java (androidx.cardview, androidx.recyclerview)
# are not generated (javac would see duplicate classes); their numeric ids are pinned instead (below).
HANDWRITTEN_R=" "
HANDWRITTEN_FILES=()
while IFS= read -r f; do
  p=${f#"$BASE/src/main/java/"}; p=${p%/R.java}; p=${p//\//.}
  [ "$p" = "$APP_PKG" ] && continue
  HANDWRITTEN_R+="$p "
  HANDWRITTEN_FILES+=("$f")
done < <(find "$BASE/src/main/java" -name R.java 2>/dev/null | sort)

IFS=: read -r -a MAIN_AARS <<<"$(cat "$OUT/aar-main.txt" 2>/dev/null || true)"
IFS=: read -r -a ALL_AARS  <<<"$(cat "$OUT/aar-all.txt"  2>/dev/null || true)"

RES_DIRS=()   # AAR res dirs in POM order (= precedence, highest first)
EXTRA=()      # library packages that need an R class
explode() {   # $1 = aar, $2 = where its classes go, $3 = main|test
  local aar=$1 dest=$2 kind=$3 name d pkg j
  name=$(basename "$aar" .aar)
  d="$WORK/aar/$name"
  mkdir -p "$d"
  unzip -qq -o "$aar" -d "$d"
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    [ -f "$j" ] || continue
    unzip -qq -o "$j" -d "$dest" -x 'META-INF/*' 'module-info.class' 2>/dev/null || [ $? -eq 11 ]
  done
  [ "$kind" = main ] || return 0
  pkg=$(manifest_package "$d/AndroidManifest.xml")
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then RES_DIRS+=("$d/res"); fi
  # androidx.core 1.9 names android:lStar (API 31), which the API 29 framework-res lacks
  [ ! -d "$d/res/values" ] || perl -ni -e 'print unless m{<attr name="android:lStar"/>}' "$d"/res/values/*.xml
  # a library needs <pkg>.R iff its own classes reference <pkg>/R$...
  if [ -f "$d/classes.jar" ] && [[ "$HANDWRITTEN_R" != *" $pkg "* ]] \
     && [ "$( { unzip -p "$d/classes.jar" || true; } | grep -ac "${pkg//.//}/R\\\$")" != 0 ]; then
    EXTRA+=("$pkg")
  fi
}

declare -A IS_MAIN=()
for a in "${MAIN_AARS[@]}"; do
  [ -n "$a" ] || continue
  IS_MAIN["$a"]=1
  explode "$a" "$OUT/classes" main
done
for a in "${ALL_AARS[@]}"; do
  [ -n "$a" ] && [ -z "${IS_MAIN[$a]:-}" ] && explode "$a" "$OUT/test-classes" test
done

# "type name 0xid" for every field of the hand-written R classes (styleable arrays are not resources)
PINS="$WORK/pins.txt"
: > "$PINS"
if [ ${#HANDWRITTEN_FILES[@]} -gt 0 ]; then
  perl -ne '
    if (/static\s+final\s+class\s+(\w+)/) { $t = $1; next }
    next if $t eq "styleable";
    if (/static\s+(?:final\s+)?int\s+(\w+)\s*=\s*(0x[0-9a-fA-F]+|\d+)\s*;/) {
      my ($n, $v) = ($1, $2); $v = hex($v) if $v =~ /^0x/i;
      $n =~ s/_/./g if $t eq "style";
      printf "%s %s 0x%08x\n", $t, $n, $v unless $seen{"$t/$n"}++;
    }' "${HANDWRITTEN_FILES[@]}" > "$PINS"
fi

ASSET_ARGS=()
[ -d "$BASE/src/main/assets" ] && ASSET_ARGS=(-A "$BASE/src/main/assets")
EXTRA_JOINED=$(IFS=:; echo "${EXTRA[*]}")

echo "android-build.sh: $TOOL, ${#MAIN_AARS[@]} main AARs, ${#RES_DIRS[@]} with res/, $(wc -l < "$PINS") pinned ids"
echo "android-build.sh: R generated for: $APP_PKG $EXTRA_JOINED"
echo "android-build.sh: R hand-written for:$HANDWRITTEN_R"

# ---- aapt2: compile each res dir to a .flat zip, link with overlay semantics (last -R wins) ----
mkdir -p "$WORK/flat"
R_ARGS=()
for ((i=${#RES_DIRS[@]}-1; i>=0; i--)); do            # lowest precedence first
  dir=${RES_DIRS[$i]}; name=$(basename "$(dirname "$dir")")
  aapt2 compile --dir "$dir" -o "$WORK/flat/$name.zip"
  R_ARGS+=(-R "$WORK/flat/$name.zip")
done
aapt2 compile --dir "$BASE/src/main/res" -o "$WORK/flat/app.zip"
R_ARGS+=(-R "$WORK/flat/app.zip")                        # the app's own res win
# pin the hand-written ids: "<pkg>:<type>/<name> = 0x7fTTEEEE"
awk -v p="$APP_PKG" '{ printf "%s:%s/%s = %s\n", p, $1, $2, $3 }' "$PINS" > "$WORK/stable-ids.txt"
aapt2 link \
  -o "$OUT/resources.ap_" \
  -I "$FW" \
  --manifest "$MANIFEST" \
  --auto-add-overlay \
  --stable-ids "$WORK/stable-ids.txt" \
  --emit-ids "$WORK/emitted-ids.txt" \
  --java "$GEN" \
  ${EXTRA_JOINED:+--extra-packages "$EXTRA_JOINED"} \
  "${ASSET_ARGS[@]}" \
  "${R_ARGS[@]}"
echo "android-build.sh: wrote $OUT/resources.ap_ and $(find "$GEN" -name R.java | wc -l) R.java files"
