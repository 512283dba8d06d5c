#!/bin/sh
# Starts or stops the stand-in servers of stubs/servers (stubs.StandInServer: the app's backend at
# /backend and the other outside hosts under their own paths) on 127.0.0.1. The classes come from
# the Maven build (target/test-classes), gson from the local Maven repository.
#   stubs/stand-ins.sh start [port]   (default 8089; pid in target/stand-ins.pid, log in target/stand-ins.log)
#   stubs/stand-ins.sh stop
cd "$(dirname "$0")/.." || exit 1
ROOT=$(pwd)
PID_FILE="$ROOT/target/stand-ins.pid"
LOG_FILE="$ROOT/target/stand-ins.log"
CLASSES="$ROOT/target/test-classes"
GSON_JAR="$HOME/.m2/repository/com/google/code/gson/gson/2.10.1/gson-2.10.1.jar"

case "$1" in
start)
    PORT="${2:-8089}"
    if [ -f "$PID_FILE" ] && kill -0 "$(cat "$PID_FILE")" 2>/dev/null; then
        echo "stand-ins already running (pid $(cat "$PID_FILE"))"
        exit 1
    fi
    if [ ! -f "$CLASSES/stubs/StandInServer.class" ]; then
        echo "no $CLASSES/stubs/StandInServer.class: build the test classes first" >&2
        exit 1
    fi
    java -cp "$CLASSES:$GSON_JAR" stubs.StandInServer "$PORT" > "$LOG_FILE" 2>&1 &
    echo $! > "$PID_FILE"
    # wait (up to 10 s) until it listens
    i=0
    while [ $i -lt 50 ]; do
        if grep -q "listening" "$LOG_FILE" 2>/dev/null; then
            echo "stand-ins on http://127.0.0.1:$PORT (pid $(cat "$PID_FILE"), log $LOG_FILE)"
            exit 0
        fi
        if ! kill -0 "$(cat "$PID_FILE")" 2>/dev/null; then
            break
        fi
        sleep 0.2
        i=$((i + 1))
    done
    echo "stand-ins failed to start; see $LOG_FILE" >&2
    cat "$LOG_FILE" >&2
    kill "$(cat "$PID_FILE")" 2>/dev/null
    rm -f "$PID_FILE"
    exit 1
    ;;
stop)
    if [ -f "$PID_FILE" ]; then
        kill "$(cat "$PID_FILE")" 2>/dev/null
        rm -f "$PID_FILE"
        echo "stand-ins stopped"
    else
        echo "stand-ins not running"
    fi
    ;;
*)
    echo "usage: $0 start [port] | stop" >&2
    exit 2
    ;;
esac
