/*
 * Stand-in for the maker's encryption library. The Java side loads it (M3u8Proxy.init*); no
 * native method the app reaches lives here, so it is empty. It holds no keys.
 */
typedef int uitvenc_standin_empty;
