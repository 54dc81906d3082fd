#!/bin/bash
# Starts a cluster node from its folder (its red5.root), with the plug-in built by mvn -B verify.
# usage: stubs/node.sh NODE_FOLDER [LAUNCHER_CLASS_AMONG_THE_TESTS]
set -e
cd "$(dirname "$0")/.."
NODE=$(realpath "$1")
JAR=target/cluster-plugin-1.0.0.jar
if [ ! -f $JAR ] || [ ! -f target/classpath.txt ]; then
	echo "build first: mvn -B verify" >&2
	exit 1
fi
mkdir -p "$NODE/plugins"
cp $JAR "$NODE/plugins/"
CP="stubs/conf:$NODE/plugins/$(basename $JAR):$(cat target/classpath.txt)"
MAIN=com.veldano.server.NodeLauncher
if [ -n "$2" ]; then
	CP="target/test-classes:$CP"
	MAIN=$2
fi
exec java -Dred5.root="$NODE" -Dred5.deployment.type=cluster -cp "$CP" $MAIN
