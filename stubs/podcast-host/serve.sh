#!/bin/sh
# Stand-in for the podcasts' web host, which this project can't reach: serves the sample feed and
# episodes of this folder on 127.0.0.1:38413, where the track arrays of the app point.
cd "$(dirname "$0")" && exec python3 -m http.server 38413 --bind 127.0.0.1
