#!/bin/sh
# Builds the native stand-ins (libDClient, libdecodemp3, libdecodeaac) into the folder $1.
# $2 is the JDK whose JNI headers they compile against.
set -e
out=$1
jni="-I$2/include -I$2/include/linux"
gcc -O2 -fPIC -shared $jni -o "$out/libDClient.so" dclient.c -lm
av="$(pkg-config --cflags --libs libavformat libavcodec libswresample libavutil)"
gcc -O2 -fPIC -shared $jni -DDECODER=BelletoMP3DecoderImpl -o "$out/libdecodemp3.so" decode.c $av
gcc -O2 -fPIC -shared $jni -DDECODER=BelletoAACDecoderImpl -o "$out/libdecodeaac.so" decode.c $av
