#!/usr/bin/env bash
# Starts the stand-in game with the mod loaded on the world folder given first; further options:
# --voice (Simple Voice Chat stand-in), --numismatics (Create: Numismatics stand-in), --gemini KEY (local Gemini stand-in).
set -euo pipefail
cd "$(dirname "$0")"
export JAVA_HOME=${JAVA_HOME:-$(ls -d /usr/lib/jvm/temurin-25-jdk-* | head -n 1)}
[ -f mod/target/start.classpath ] || mvn -B -q package -DskipTests >&2
exec "$JAVA_HOME/bin/java" -Djava.awt.headless=true -cp "mod/target/classes:$(cat mod/target/start.classpath)" standin.Game "$@"
