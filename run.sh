#!/usr/bin/env bash
# ./run.sh test: builds and runs all tests. ./run.sh start: starts the app in its host, Robolectric.
set -e
cd "$(dirname "$0")"
[ "$(id -u)" = 0 ] || sudo=sudo
missing=
command -v aapt >/dev/null || missing="$missing aapt"
[ -f /usr/share/android-framework-res/framework-res.apk ] || missing="$missing android-framework-res"
command -v unzip >/dev/null || missing="$missing unzip"
command -v ping >/dev/null || missing="$missing iputils-ping"
if [ -n "$missing" ]; then $sudo apt-get update -q && $sudo apt-get install -y -q $missing; fi
grep -q "www.bing.com www.baidu.com" /etc/hosts || echo "127.0.0.1 www.bing.com www.baidu.com" | $sudo tee -a /etc/hosts
$sudo java stubs/ArchiveServer.java & server=$!
trap '$sudo kill $server' EXIT
until (exec 3<>/dev/tcp/127.0.0.1/80) 2>/dev/null; do sleep 1; done
case "$1" in
    test) mvn -B test ;;
    start) mvn -B -q test -Dtest=Launcher ;;
    *) echo "usage: ./run.sh test|start"; exit 2 ;;
esac
