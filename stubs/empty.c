/*
 * Stand-in for libffmpeg.so and libmp3lame.so, which the app loads by path before its converter
 * library: a shared object with nothing in it. The stand-in converter, mediaconvert.c, runs
 * Debian's ffmpeg instead.
 */
