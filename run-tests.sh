#!/usr/bin/env bash
# Installs and starts what the tests need (a MariaDB server and the S3Proxy S3 stand-in, both on
# 127.0.0.1), then builds the program and runs the tests: bash run-tests.sh
set -euo pipefail
cd "$(dirname "$0")"
D=$(mktemp -d /tmp/extractor-test.XXXXXX)
MYSQL_HOST=127.0.0.1 MYSQL_PORT=${MYSQL_PORT:-13306} MYSQL_USER=extractor MYSQL_PASSWORD=extractor
S3_ENDPOINT=http://127.0.0.1:${S3_PORT:-9090}

if ! command -v mariadbd >/dev/null; then
  apt-get update -q && DEBIAN_FRONTEND=noninteractive apt-get install -y -q mariadb-server
fi
mkdir -p "$D/data"
mariadb-install-db --no-defaults --user=root --datadir="$D/data" --auth-root-authentication-method=normal >"$D/install.log"
/usr/sbin/mariadbd --no-defaults --user=root --datadir="$D/data" --socket="$D/mysqld.sock" --pid-file="$D/mysqld.pid" \
  --bind-address=127.0.0.1 --port="$MYSQL_PORT" --server-id=1 --log-bin="$D/data/mysql-bin" \
  --binlog-format=ROW --binlog-row-image=FULL --log-error="$D/error.log" &
MARIADB=$!
trap 'kill $MARIADB 2>/dev/null || true' EXIT
for i in $(seq 1 30); do mariadb-admin --socket="$D/mysqld.sock" -uroot ping >/dev/null 2>&1 && break; sleep 1; done
for U in "'$MYSQL_USER'@'%'" "'$MYSQL_USER'@'localhost'"; do
  mariadb --socket="$D/mysqld.sock" -uroot <<SQL
CREATE USER $U IDENTIFIED BY '$MYSQL_PASSWORD';
GRANT SELECT, RELOAD, SHOW DATABASES, REPLICATION SLAVE, REPLICATION CLIENT, BINLOG MONITOR, LOCK TABLES ON *.* TO $U;
CREATE DATABASE IF NOT EXISTS singlestore;
GRANT ALL ON singlestore.* TO $U;
CREATE DATABASE IF NOT EXISTS extractor_test;
GRANT ALL ON extractor_test.* TO $U;
SQL
done

mvn -q -B dependency:copy -Dartifact=org.gaul:s3proxy:2.2.0:jar:jar-with-dependencies -DoutputDirectory="$D"
mkdir -p "$D/s3/warehouse"
cat >"$D/s3proxy.conf" <<CONF
s3proxy.endpoint=$S3_ENDPOINT
s3proxy.authorization=aws-v2-or-v4
s3proxy.identity=access-key
s3proxy.credential=secret-key
jclouds.provider=filesystem
jclouds.filesystem.basedir=$D/s3
s3proxy.ignore-unknown-headers=true
CONF
java -jar "$D/s3proxy-2.2.0-jar-with-dependencies.jar" --properties "$D/s3proxy.conf" >"$D/s3proxy.log" 2>&1 &
S3PROXY=$!
trap 'kill $MARIADB $S3PROXY 2>/dev/null || true' EXIT
for i in $(seq 1 30); do (echo >/dev/tcp/127.0.0.1/${S3_PORT:-9090}) 2>/dev/null && break; sleep 1; done

# exported only now: the mariadb client above would take MYSQL_HOST over its socket
export MYSQL_HOST MYSQL_PORT MYSQL_USER MYSQL_PASSWORD S3_ENDPOINT
mvn -B package
