#!/bin/sh
# Stand-in for AWS S3 (the menu bucket read by sync/SyncManager): the npm package s3rver 3.7.1 on
# 127.0.0.1:4568, bucket bestring-menus (R.string.s3_bucket), filled with every file of bucket/.
# Usage: s3.sh start | stop
DIR=$(cd "$(dirname "$0")" && pwd)
HOST=127.0.0.1
PORT=4568
BUCKET=bestring-menus
RUN="$DIR/.data"
PIDFILE="$RUN/s3rver.pid"
URL="http://$HOST:$PORT"

running() {
	[ -f "$PIDFILE" ] && kill -0 "$(cat "$PIDFILE")" 2>/dev/null
}

case "$1" in
start)
	if [ ! -d "$DIR/node_modules/s3rver" ]; then
		(cd "$DIR" && npm install --no-audit --no-fund) || exit 1
	fi
	if ! running; then
		rm -rf "$RUN"
		mkdir -p "$RUN/store"
		node "$DIR/node_modules/s3rver/bin/s3rver.js" -d "$RUN/store" -a "$HOST" -p "$PORT" \
			--configure-bucket "$BUCKET" --allow-mismatched-signatures >"$RUN/s3rver.log" 2>&1 &
		echo $! >"$PIDFILE"
	fi
	# wait until the bucket answers
	i=0
	until curl -sf -o /dev/null "$URL/$BUCKET"; do
		i=$((i + 1))
		if ! running || [ $i -gt 100 ]; then
			echo "s3rver did not start, see $RUN/s3rver.log" >&2
			"$0" stop
			exit 1
		fi
		sleep 0.2
	done
	for f in "$DIR"/bucket/*; do
		curl -sf -o /dev/null -X PUT -H "Content-Type: application/xml" --data-binary "@$f" \
			"$URL/$BUCKET/$(basename "$f")" || { echo "PUT $f failed" >&2; exit 1; }
	done
	echo "s3rver on $URL, bucket $BUCKET"
	;;
stop)
	if running; then
		kill "$(cat "$PIDFILE")"
	fi
	rm -f "$PIDFILE"
	;;
*)
	echo "usage: $0 start|stop" >&2
	exit 2
	;;
esac
