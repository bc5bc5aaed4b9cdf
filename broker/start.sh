#!/usr/bin/env bash
# Starts Debian's mosquitto on localhost for the tests and the example, unless it already runs.
# Listeners: 11883 anonymous; 11884 login (user/secret); 18883 TLS; 18884 TLS with a client certificate.
# Certificates and config live under target/broker/; the client key's password is "clientpass".
set -e
cd "$(dirname "$0")/.."
dir="$PWD/target/broker"
if ! command -v mosquitto >/dev/null || ! command -v openssl >/dev/null; then
    apt-get update -qq && apt-get install -y -qq mosquitto openssl >/dev/null
fi
mkdir -p "$dir" && cd "$dir"
if [ -f mosquitto.pid ] && kill -0 "$(cat mosquitto.pid)" 2>/dev/null; then
    echo "mosquitto already runs, pid $(cat mosquitto.pid)"; exit 0
fi
if [ ! -f client.crt ]; then
    openssl req -x509 -newkey rsa:2048 -nodes -keyout ca.key -out ca.crt -days 3650 -subj /CN=test-ca 2>/dev/null
    printf 'subjectAltName=DNS:localhost,IP:127.0.0.1\n' > server.ext
    openssl req -newkey rsa:2048 -nodes -keyout server.key -out server.csr -subj /CN=localhost 2>/dev/null
    openssl x509 -req -in server.csr -CA ca.crt -CAkey ca.key -CAcreateserial -out server.crt -days 3650 -extfile server.ext 2>/dev/null
    openssl req -newkey rsa:2048 -keyout client.key -passout pass:clientpass -out client.csr -subj /CN=client 2>/dev/null
    openssl x509 -req -in client.csr -CA ca.crt -CAkey ca.key -CAcreateserial -out client.crt -days 3650 2>/dev/null
fi
rm -f passwd && touch passwd && chmod 600 passwd && mosquitto_passwd -b passwd user secret
tls="cafile $dir/ca.crt
certfile $dir/server.crt
keyfile $dir/server.key
allow_anonymous true"
cat > mosquitto.conf <<CONF
user root
pid_file $dir/mosquitto.pid
log_dest file $dir/mosquitto.log
per_listener_settings true
listener 11883 127.0.0.1
allow_anonymous true
listener 11884 127.0.0.1
allow_anonymous false
password_file $dir/passwd
listener 18883 127.0.0.1
$tls
listener 18884 127.0.0.1
$tls
require_certificate true
CONF
mosquitto -c mosquitto.conf -d
for i in $(seq 50); do
    (exec 3<>/dev/tcp/127.0.0.1/18884) 2>/dev/null && { echo "mosquitto started, pid $(cat mosquitto.pid)"; exit 0; }
    sleep 0.2
done
echo "mosquitto did not start; see $dir/mosquitto.log" >&2; exit 1
