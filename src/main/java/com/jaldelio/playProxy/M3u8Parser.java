/*
 * Fetches HLS playlists, decrypts playlists that open with a #KEYURI header, and converts
 * playlists between online, offline-storage and local-playback forms. parseEncryptedPlaylist and
 * toOfflinePlaylist share PlayProxyConfig.keyCache, keyed by each key URL's version parameter, so
 * a key fetched once is reused by later calls. Key bytes are XORed with localXorKey or
 * remoteXorKey, which callers must set through setLocalKey and setRemoteKey before any key is
 * handled. The usual flow is: an online playlist is rewritten by toOfflinePlaylist for storage,
 * then rewritten by toLocalPlaylist into proxy URLs for playback; getTsSegments lists segment
 * lines from any of these forms.
 */
package com.jaldelio.playProxy;

import android.util.Pair;

import com.jaldelio.playProxy.ssl.M3u8HttpClient;
import com.jaldelio.playProxy.utils.CommonUtils;
import com.jaldelio.playProxy.utils.CryptoUtils;
import com.jaldelio.playProxy.utils.HttpRequester;
import com.jaldelio.playProxy.utils.LogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

/*
本地内存 m3u8 文件格式：
#EXTM3U-OFFLINE							替换原先的 #EXTM3U
#EXT-X-MEDIA-SEQUENCE;0						同在线状态
#EXT-X-TARGETDURATION:60					同在线状态
#EXTINF:10,									同在线状态
original_ts_filename.ts						同在线状态，只保留原在线 ts文件名，去掉路径参数
#EXT-X-KEY-OFFLINE:IV=0392039203920300,KEY=本地Key加密密钥		替换原先的 #EXT-X-KEY:xxx
#EXT-X-ENDLIST									同在线状态
*/
public class M3u8Parser {
	// length 24
		private static byte[] localXorKey;

	/**
	 * Sets the 24-byte mask that xorWithLocalKey applies to key data from non-https key URLs.
	 * toOfflinePlaylist also passes the same array to CryptoUtils.encrypt3DES as the key.
	 */
	public static void setLocalKey(byte[] xorKey){
		localXorKey = xorKey;
	}

	// length 24
	private static byte[] remoteXorKey;

	/**
	 * Sets the 24-byte mask that xorWithRemoteKey applies to key data fetched from https key URLs.
	 */
	public static void setRemoteKey(byte[] xorKey){
		remoteXorKey = xorKey;
	}

	/**
	 * @return pair.first 点播解密后的 m3u8 列表
	 */
	public static Pair<String, Integer> parseEncryptedPlaylist(String playlistUrl, String userToken) throws Exception {
		// The second pair value starts as the playlist's character count; key bytes are added to
		// it only when a key is actually downloaded. Cache hits add nothing.
		String result = HttpRequester.getString2(playlistUrl, PlayProxyConfig.connectTimeoutMs, PlayProxyConfig.maxRetries).url;
		int downloadedDataLen = result.length();
		// #KEYURI 开头表示列表已加密
		if (result.startsWith("#KEYURI")) {
			// Uses CRLF when any CRLF occurs; otherwise it splits on LF.
			String sep = result.contains("\r\n") ? "\r\n" : "\n";
			String[] lines = result.split(sep);
			// Drops the 8-character "#KEYURI" prefix plus the character after it, which leaves the
			// key URL.
			String keyUrl = lines[0].substring(8);
			// Everything after the first six characters of the second line is passed to
			// decrypt3DES below as the data to decrypt, with keyData as the key.
			String iv = lines[1].substring(6);
			String version = CommonUtils.getUrlParam(keyUrl, "version");

			// 解密 key
			byte[] keyData;
			// The scheme selects both the HTTP client (M3u8HttpClient for https, HttpRequester
			// otherwise) and the XOR mask (remote or local).
			if (keyUrl.toLowerCase(Locale.ENGLISH).startsWith("https")) {
				byte[] encryptedKeyData = null;
				if (PlayProxyConfig.keyCache.containsKey(version)) {
					encryptedKeyData = PlayProxyConfig.keyCache.get(version);
				} else {
					// 自带加密的key
					encryptedKeyData = M3u8HttpClient.postBytes(keyUrl, PlayProxyConfig.getUserToken(userToken, true), PlayProxyConfig.connectTimeoutMs, PlayProxyConfig.maxRetries);
					downloadedDataLen += encryptedKeyData.length;
					// The cache stores the raw encrypted bytes, not the XOR result, so
					// toOfflinePlaylist can reuse them as they are.
					PlayProxyConfig.keyCache.put(version, encryptedKeyData);
				}
				// Needs at least 24 bytes, or the loop in xorWithRemoteKey goes past the array's
				// end.
				keyData = xorWithRemoteKey(encryptedKeyData);
			} else {
				byte[] encryptedKeyData = null;
				if (PlayProxyConfig.keyCache.containsKey(version)) {
					encryptedKeyData = PlayProxyConfig.keyCache.get(version);
				} else {
					// 自带加密的key
					encryptedKeyData = HttpRequester.postBytes(keyUrl, PlayProxyConfig.getUserToken(userToken, false), PlayProxyConfig.connectTimeoutMs, PlayProxyConfig.maxRetries);
					downloadedDataLen += encryptedKeyData.length;
					PlayProxyConfig.keyCache.put(version, encryptedKeyData);
				}
				keyData = xorWithLocalKey(encryptedKeyData);
			}

			// 解密 m3u8
			result = CryptoUtils.decrypt3DES(iv, keyData);
		} else if (!result.startsWith("#EXTM3U")) {
			// Anything that is neither a #KEYURI header nor #EXTM3U is returned as an empty
			// string. The downloaded length is still reported.
			result = "";
		}
		return new Pair<String, Integer>(result, downloadedDataLen);
	}

	/**
	 * Rewrites an online playlist into the offline form described above the class. #EXTM3U becomes
	 * #EXTM3U-OFFLINE, each segment line is cut to its file name, and each #EXT-X-KEY line becomes
	 * #EXT-X-KEY-OFFLINE with the key re-encrypted by localXorKey. Null or empty input comes back
	 * unchanged.
	 */
	public static String toOfflinePlaylist(String playlist, String userToken) throws Exception {
		if (CommonUtils.isNullOrEmpty(playlist))
			return playlist;
		String sep = playlist.contains("\r\n") ? "\r\n" : "\n";
		String[] lines = playlist.split(sep);
		int lineCount = lines.length;

		for (int i = 0; i < lineCount; i++) {
			String line = lines[i];
			if (line.equals("#EXTM3U")) {
				lines[i] = "#EXTM3U-OFFLINE";
			} else if (line.startsWith("#EXTINF:")) {
				// 下一行为 ts 地址，只保留文件名
				i++;
				// Skips past the URL line so it is never tested as a tag. A trailing #EXTINF with
				// no following line is left alone.
				if (i < lineCount)
					lines[i] = CommonUtils.getFileName(lines[i]);
			} else if (line.startsWith("#EXT-X-KEY:")) {
				// 解析并保存本地 m3u8 相关行信息
				String uri = line.substring(line.indexOf("URI=") + 4);
				final String keyUrl = uri.startsWith("\"") ? uri.substring(1, uri.indexOf("\"", 1)) : uri.split(",")[0];
				// Takes exactly the 34 characters after IV=. A shorter value, or a missing IV=,
				// throws StringIndexOutOfBoundsException.
				String iv = line.substring(line.indexOf("IV=") + 3, line.indexOf("IV=") + 37);

				// 保存本地 key
				String version = CommonUtils.getUrlParam(keyUrl, "version");
				// Either branch yields the hex of the still-encrypted key bytes, not the XOR
				// result. parseEncryptedPlaylist caches the same form, so both sources agree.
				byte[] keyData = null;
				String keyHex = "";
				if (PlayProxyConfig.keyCache.containsKey(version)) {
					keyData = PlayProxyConfig.keyCache.get(version);
					keyHex = CommonUtils.bytesToHexString(keyData);
				} else {
					// Runs the key request on a pool thread, but future.get() blocks this thread
					// until it finishes.
					ExecutorService executor = Executors.newFixedThreadPool(10);
					FutureTask<byte[]> future = new FutureTask<byte[]>(
							new Callable<byte[]>() {
								@Override
								public byte[] call() throws Exception {
									if (keyUrl.toLowerCase(Locale.ENGLISH).startsWith("https")) {
										return M3u8HttpClient.postBytes(keyUrl, PlayProxyConfig.getUserToken(userToken, true), PlayProxyConfig.connectTimeoutMs, PlayProxyConfig.maxRetries);
									} else {
										return HttpRequester.postBytes(keyUrl, PlayProxyConfig.getUserToken(userToken, false), PlayProxyConfig.connectTimeoutMs, PlayProxyConfig.maxRetries);
									}
								}
							});
					executor.submit(future);
					// shutdown() lets the pool's thread end once the single submitted task is
					// done.
					executor.shutdown();
					byte[] encryptedKeyData;
					try {
						encryptedKeyData = future.get();
					} catch (Exception e) {
						// A failed request reaches here as the exception from future.get(). It is
						// logged and rethrown, so the caller gets no partial playlist.
						LogUtils.d("m3u8", "SSLHelper.postBytes() failed: " + e.toString());
						throw e;
					}
					PlayProxyConfig.keyCache.put(version, encryptedKeyData);
					keyHex = CommonUtils.bytesToHexString(encryptedKeyData);
				}
				// 本地 key 加密后保存
				String localKey = CryptoUtils.encrypt3DES(keyHex, localXorKey);
				// Replaces the whole #EXT-X-KEY line. Any attributes other than IV and the key are
				// dropped.
				lines[i] = String.format(Locale.US, "#EXT-X-KEY-OFFLINE:IV=%s,KEY=%s", iv, localKey);
			}
		}

		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < lineCount; i++) {
			sb.append(lines[i]);
			// i - 1 < lineCount holds for every i in the loop, so every line, including the last,
			// is followed by sep.
			if (i - 1 < lineCount)
				sb.append(sep);
		}

		return sb.toString();
	}

	public static String toLocalPlaylist(String fileDir, String localPlaylist) {
		if (CommonUtils.isNullOrEmpty(localPlaylist))
			return localPlaylist;
		String sep = localPlaylist.contains("\r\n") ? "\r\n" : "\n";
		String[] lines = localPlaylist.split(sep);
		int lineCount = lines.length;

		for (int i = 0; i < lineCount; i++) {
			String line = lines[i];
			if (line.equals("#EXTM3U-OFFLINE")) {
				lines[i] = "#EXTM3U";
			} else if (line.startsWith("#EXTINF:")) {
				i++;
				// A trailing #EXTINF with no segment line ends the rewrite early. The remaining
				// lines are still joined below.
				if (i >= lineCount)
					break;
				String fileName = CommonUtils.getFileNameWithoutExtension(lines[i]);
				String segUrl = "file://" + fileDir + "/" + fileName;
				lines[i] = M3u8Proxy.getInstance().getPlayUrlOfflineTs(segUrl);
			}
		}

		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < lineCount; i++) {
			sb.append(lines[i]);
			if (i - 1 < lineCount)
				sb.append(sep);
		}

		return sb.toString();
	}

	/**
	 * @return pair.first 视频流变体地址
	 */
	public static Pair<String, Integer> getStreamVariant(String playlistUrl, int streamIndex) throws Exception {
		// Returns the URL line that follows the streamIndex-th #EXT-X-STREAM-INF tag, counting
		// from 0, together with the playlist's character count. If there are fewer variants than
		// that, it returns an empty string.
		String result = HttpRequester.getString2(playlistUrl, PlayProxyConfig.connectTimeoutMs, PlayProxyConfig.maxRetries).url;
		int downloadedDataLen = result.length();
		String sep = result.contains("\r\n") ? "\r\n" : "\n";
		String[] lines = result.split(sep);
		String streamUrl = "";
		int index = -1;

		for (int i = 0; i < lines.length; i++) {
			String line = lines[i];
			if (line.startsWith("#EXT-X-STREAM-INF")) {
				i++;
				index++;
				// With streamIndex 1, the first tag raises index to 0 and is passed over; the
				// second tag raises it to 1 and its next line is returned.
				if (index == streamIndex) {
					streamUrl = lines[i];
					break;
				}
			}
		}

		return new Pair<String, Integer>(streamUrl, downloadedDataLen);
	}

	/**
	 * XORs the first 24 bytes of buffer with localXorKey. Any bytes beyond 24 are ignored. Both
	 * arrays must hold at least 24 bytes, and setLocalKey must have been called.
	 */
	private static byte[] xorWithLocalKey(byte[] buffer) {
		byte[] result = new byte[24];
		byte[] key = localXorKey;
		for (int i = 0; i < 24; i++) {
			result[i] = (byte) (buffer[i] ^ key[i]);
		}
		return result;
	}

	/**
	 * Same as xorWithLocalKey, but uses remoteXorKey set through setRemoteKey.
	 */
	private static byte[] xorWithRemoteKey(byte[] buffer) {
		byte[] result = new byte[24];
		byte[] key = remoteXorKey;
		for (int i = 0; i < 24; i++) {
			result[i] = (byte) (buffer[i] ^ key[i]);
		}
		return result;
	}

	/**
	 * Collects the line after each #EXTINF tag in order. These lines may be full URLs or bare file
	 * names, depending on which playlist form is given.
	 */
	public static List<String> getTsSegments(String playlist) {
		List<String> result = new ArrayList<>();
		// Only null is treated as empty here. An empty string splits into one blank line with no
		// #EXTINF, and also gives an empty list.
		if (playlist == null)
			return result;
		String sep = playlist.contains("\r\n") ? "\r\n" : "\n";
		String[] lines = playlist.split(sep);

		for (int i = 0; i < lines.length; i++) {
			String line = lines[i];
			if (line.startsWith("#EXTINF")) {
				i++;
				if (i < lines.length)
					result.add(lines[i]);
			}
		}

		return result;
	}

}
