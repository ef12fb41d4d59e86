#!/usr/bin/env bash
# Build step (run by Maven in generate-sources): puts the AARs' classes on the class path, and makes R and the
# resources apk from src/main/res and the AARs' res with Debian's aapt. Usage: android-resources.sh TARGET FRAMEWORK_APK
set -euo pipefail
target=$1; framework=$2
aar_dir=$target/aar; mkdir -p "$aar_dir" "$target/classes" "$target/test-classes" "$target/generated-sources/r"

unpack() { # AAR, classes folder
  local name; name=$(basename "$1" .aar); local dir=$aar_dir/$name
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"; unzip -qo "$1" -d "$dir"
    # aapt 1 quirks in the AARs' values
    if [ -d "$dir/res" ]; then
      find "$dir/res" -path '*values*' -name '*.xml' -print0 | xargs -0 -r sed -i -E \
        -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
        -e 's#<attr format="[^"]*" name="(android:translation[XYZ])"#<attr name="\1"#g' -e 's#(<attr name="android:translation[XYZ]") format="[^"]*"#\1#g' \
        -e '/<attr name="android:lStar"/d' -e '/<item name="android:lStar">/d' -e 's# android:lStar="[^"]*"##g'
    fi
  fi
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$2" -x 'META-INF/*'
  for j in "$dir"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$2" -x 'META-INF/*'; done
  return 0
}

res_args=(); packages=()
for aar in "$target"/aars/*.aar; do
  unpack "$aar" "$target/classes"
  dir=$aar_dir/$(basename "$aar" .aar)
  [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && res_args+=(-S "$dir/res")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  # The project keeps its own androidx/recyclerview/R.java with fixed ids.
  [ -n "$pkg" ] && [ "$pkg" != androidx.recyclerview ] && packages+=("$pkg")
done
for aar in "$target"/test-aars/*.aar; do
  [ -f "$target/aars/$(basename "$aar")" ] || unpack "$aar" "$target/test-classes"
done

extra=$(IFS=:; echo "${packages[*]}")
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  "${assets[@]}" -I "$framework" -J "$target/generated-sources/r" --extra-packages "$extra" -F "$target/resources.ap_"

# android:lStar (API 31) is unknown to aapt: put it back into ColorStateListItem, shifting the later indices.
python3 - "$target/generated-sources/r" <<'PY'
import re, sys, pathlib
for f in pathlib.Path(sys.argv[1]).rglob("R.java"):
    s = f.read_text()
    m = re.search(r"(public static final int\[\] ColorStateListItem\s*=\s*\{\s*)([^}]*)\}", s)
    if not m or "0x0101055b" in m.group(2):
        continue
    ids = [x.strip() for x in m.group(2).split(",") if x.strip()]
    pos = sum(1 for x in ids if int(x, 16) < 0x0101055b)
    ids.insert(pos, "0x0101055b")
    s = s[:m.start()] + m.group(1) + ", ".join(ids) + "\n    }" + s[m.end():]
    def shift(mm):
        v = int(mm.group(2))
        return mm.group(1) + str(v + 1 if v >= pos else v) + ";"
    s = re.sub(r"(public static final int ColorStateListItem_\w+\s*=\s*)(\d+);", shift, s)
    s = s.replace("public static final int ColorStateListItem_alpha",
                  "public static final int ColorStateListItem_android_lStar = %d;\n    public static final int ColorStateListItem_alpha" % pos, 1)
    f.write_text(s)
PY
