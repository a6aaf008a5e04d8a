#!/bin/bash
# Installs (where missing) and starts the hosts of the tests and the example, with fresh state:
# ejabberd on 127.0.0.1 (c2s 5222, BOSH http://localhost:5280/bosh) with the test users, and
# tinyproxy on 127.0.0.1:8888 (Basic user/pass). Processes of an earlier run are stopped by PID.
set -e
HERE="$(cd "$(dirname "$0")" && pwd)"
DIR=/tmp/xmpp-extensions-server
USERS="alice bob carol dave erin"

if ! command -v ejabberdctl >/dev/null || ! command -v tinyproxy >/dev/null; then
    apt-get update -qq
    DEBIAN_FRONTEND=noninteractive apt-get install -y -qq ejabberd tinyproxy >/dev/null
fi

for pidfile in "$DIR/ejabberd.pid" "$DIR/tinyproxy.pid"; do
    pid="$(cat "$pidfile" 2>/dev/null || true)"
    if [ -n "$pid" ] && kill "$pid" 2>/dev/null; then
        while kill -0 "$pid" 2>/dev/null; do sleep 0.2; done
    fi
done

rm -rf "$DIR/spool" "$DIR/logs"
mkdir -p "$DIR/etc" "$DIR/spool" "$DIR/logs"
cp "$HERE/ejabberd.yml" /etc/ejabberd/inetrc "$DIR/etc/"
{ cat "$HERE/ejabberdctl.cfg"; echo "EJABBERD_PID_PATH=$DIR/ejabberd.pid"; } > "$DIR/etc/ejabberdctl.cfg"
chmod -R a+rX "$DIR/etc"
chown ejabberd "$DIR" "$DIR/spool" "$DIR/logs"
CTL="ejabberdctl --config-dir $DIR/etc --spool $DIR/spool --logs $DIR/logs"

$CTL start
for i in $(seq 120); do
    $CTL status >/dev/null 2>&1 && (exec 3<>/dev/tcp/127.0.0.1/5222) 2>/dev/null && break
    [ "$i" = 120 ] && { echo "ejabberd did not start"; cat "$DIR/logs/"*.log; exit 1; }
    sleep 1
done
for user in $USERS; do
    $CTL register "$user" localhost secret >/dev/null
done

tinyproxy -d -c "$HERE/tinyproxy.conf" >"$DIR/logs/tinyproxy.log" 2>&1 &
echo $! > "$DIR/tinyproxy.pid"
for i in $(seq 30); do
    (exec 3<>/dev/tcp/127.0.0.1/8888) 2>/dev/null && break
    [ "$i" = 30 ] && { echo "tinyproxy did not start"; cat "$DIR/logs/tinyproxy.log"; exit 1; }
    sleep 0.5
done
echo "ejabberd on 127.0.0.1:5222 and :5280/bosh, tinyproxy on 127.0.0.1:8888"
