/*
 * Stand-in for the GThread library the maker's DRM client was linked against. The Java side
 * only loads it (M3u8Proxy.init) and calls nothing in it, so it is empty.
 */
typedef int gthread_standin_empty;
