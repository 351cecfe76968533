#!/usr/bin/env bash
# Android's part of the build, run by Maven before javac (pom.xml, generate-sources):
# unpacks the AARs that the dependency plugin copied to target/aars (their classes into
# target/classes, the test-only ones into target/test-classes) and links their res with
# src/main/res through aapt2 into target/resources.ap_ and R classes in target/generated-sources/r.
# The two R classes in src/main/java stay the ones that compile: --stable-ids gives every
# resource that they name the id that they give.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf $T/aar $T/res-flat $T/generated-sources/r
mkdir -p $T/aar $T/res-flat $T/classes $T/test-classes $T/generated-sources/r

links=()
packages=()
for aar in $T/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$T/aar/$name
    unzip -q -o "$aar" -d "$dir"
    case $name in
        monitor-*|espresso-*) out=$T/test-classes ;;
        *) out=$T/classes ;;
    esac
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -q -o "$jar" -d $out; fi
    done
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        aapt2 compile --dir "$dir/res" -o $T/res-flat/$name.zip
        links+=(-R $T/res-flat/$name.zip)
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
aapt2 compile --dir src/main/res -o $T/res-flat/app.zip

# One line "ru.sollevia.iptv:TYPE/NAME = 0x..." for each int field of the committed R classes.
sed -E -n -e 's/.*static final class ([a-z]+).*/T \1/p' \
    -e 's/.*public static int ([A-Za-z0-9_]+) *= *(0x[0-9a-fA-F]+);.*/V \1 \2/p' \
    src/main/java/ru/sollevia/iptv/R.java src/main/java/androidx/recyclerview/R.java |
    awk '$1 == "T" { type = $2 }
         $1 == "V" && type != "styleable" { name = $2; if (type == "style") gsub("_", ".", name);
                                            print "ru.sollevia.iptv:" type "/" name " = " $3 }' > $T/stable-ids.txt

aapt2 link -I $FRAMEWORK --manifest src/main/AndroidManifest.xml --auto-add-overlay \
    "${links[@]}" -R $T/res-flat/app.zip \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    --stable-ids $T/stable-ids.txt \
    --java $T/generated-sources/r -o $T/resources.ap_
rm -f $T/generated-sources/r/ru/sollevia/iptv/R.java $T/generated-sources/r/androidx/recyclerview/R.java
