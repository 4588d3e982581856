#!/bin/bash
# Runs Maven 3.9 (Tycho 4 needs it) on the Temurin JDK; the machine's Maven fetches it once.
set -e
export JAVA_HOME=${JAVA_HOME:-$(ls -d /usr/lib/jvm/temurin-25-jdk-* | head -1)}
MAVEN=$HOME/.m2/apache-maven-3.9.16
if [ ! -x "$MAVEN/bin/mvn" ]; then
	(cd "$HOME" && JAVA_HOME= mvn -q dependency:copy -Dartifact=org.apache.maven:apache-maven:3.9.16:tar.gz:bin -DoutputDirectory="$HOME/.m2")
	tar xzf "$MAVEN-bin.tar.gz" -C "$HOME/.m2"
fi
exec "$MAVEN/bin/mvn" -B "$@"
