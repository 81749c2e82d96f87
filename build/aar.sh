#!/usr/bin/env bash
# Maven puts no AAR on a class path. Unpacks each AAR that maven-dependency-plugin copied to
# target/aar/<scope>/ into target/aar/<scope>/<name>/ (res, R.txt, manifest for build/res.sh) and
# its classes.jar + libs/*.jar into target/classes (test-scope AARs: target/test-classes), no META-INF.
set -euo pipefail
cd "$(dirname "$0")/.."
for aar in target/aar/*/*.aar; do
  scope=$(basename "$(dirname "$aar")"); x=${aar%.aar}
  dest=target/classes; [ "$scope" = test ] && dest=target/test-classes
  rm -rf "$x"; mkdir -p "$x" "$dest"; unzip -qo "$aar" -d "$x"
  for jar in "$x"/classes.jar "$x"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d "$dest"; fi
  done
done
rm -rf target/classes/META-INF target/test-classes/META-INF
