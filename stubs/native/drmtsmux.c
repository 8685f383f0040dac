/*
 * Stand-in for the maker's DRM transport-stream muxer library. The Java side only loads it
 * (M3u8Proxy.init) and calls nothing in it, so it is empty.
 */
typedef int drmtsmux_standin_empty;
