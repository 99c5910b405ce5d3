#!/bin/sh
# Builds melroren.jar, lays Apache Tomcat 11 out under target/ with it, the H2 jar and the
# settings of tomcat/, and runs Tomcat in the foreground on port 8080.
set -e
cd "$(dirname "$0")"
mvn -B -q -DskipTests package
export CATALINA_HOME="$PWD/target/apache-tomcat-11.0.24"
exec sh "$CATALINA_HOME/bin/catalina.sh" run
