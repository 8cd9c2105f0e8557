#!/bin/bash
# Starts the program in MicroEmulator (240x320) with the stand-ins from stubs/: the content server on
# 127.0.0.1:8765 (the port src/main/resources/app.jad names), the SMS center (messages in target/sms.txt)
# and the audio device (target/classes comes before MicroEmulator's jars).
set -e
cd "$(dirname "$0")"
mvn -q -B compile
CP=target/classes:$(cat target/classpath.txt)
java -cp "$CP" stubs.ContentServer 8765 stubs/data target/sms.txt &
server=$!
trap 'kill $server' EXIT
java -Dfile.encoding=UTF-8 -Dsms.center.file=target/sms.txt -cp "$CP" org.microemu.app.Main \
  --appclassloader system --resizableDevice 240 320 --propertiesjad src/main/resources/app.jad \
  --impl org.microemu.cldc.file.FileSystem --impl stubs.SmsCenter com.yy.app.YYMidlet
