#!/usr/bin/env bash
# Stand-in for the phone that streams the readings: sends each line read from standard input as
# one UDP datagram to the program on this machine (port 7777), about 50 a second.
while IFS= read -r line; do
  printf '%s\n' "$line" > /dev/udp/127.0.0.1/7777
  sleep 0.02
done
