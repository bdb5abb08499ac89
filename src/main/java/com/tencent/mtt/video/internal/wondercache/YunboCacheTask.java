/*
 * Turns a piece list, given as URL-encoded JSON after a fixed prefix in the task URL, into a
 * generated M3U8 playlist, then plays each piece through its own MemoryWonderCacheTask. While
 * currentIndex is -1, fillBuffer returns the playlist bytes. seek(n, ...) replaces the piece task,
 * and fillBuffer then forwards reads to it, moving to piece n+1 when the current one reports -1.
 * As owner of the piece task, this class passes its info, error and progress callbacks on to its
 * own owners. Only one piece task exists at a time.
 */
package com.tencent.mtt.video.internal.wondercache;

import com.tencent.mtt.video.browser.export.wc.IQQBrowserContext;
import com.tencent.mtt.video.browser.export.wc.IWonderCacheTask;
import com.tencent.mtt.video.browser.export.wc.IWonderCacheTaskOwner;

import java.net.URLDecoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class YunboCacheTask extends WonderCacheTaskBase implements IWonderCacheTaskOwner {

	/**
	 * One entry of the JSON "piece_info" array: the download URL, the expected size, the cookie to
	 * send and the piece duration.
	 */
	public static class PieceInfo {
		public String url;
		public long size;
		public String cookie;
		public long pieceTime;
	};

	/**
	 * Task for the piece at currentIndex, or null in playlist mode.
	 */
	protected MemoryWonderCacheTask currentTask = null;
	private String m3u8Text = null;
	private byte[] m3u8Bytes = null;
	/**
	 * Next byte of m3u8Bytes to return in playlist mode. seek(-1, pos) sets it.
	 */
	private int readPos = 0;

	private ArrayList<PieceInfo> pieces = null;
	/**
	 * -1 means playlist mode. Otherwise it is the piece that currentTask downloads.
	 */
	protected int currentIndex;
	private long downloadedSize;

	public YunboCacheTask(IQQBrowserContext context, String url) {
		super(context, url);
		CacheLog.debug("YunboCacheTask", "create:" + url);
		assert (url.startsWith("http://video.example/") || url
				.startsWith("yunbo://"));

		String encodedJson;
		if (url.startsWith("http://video.example/")) {
			encodedJson = url.substring("http://video.example/".length());
		} else {
			// Any URL that does not start with the first prefix is cut by the length of the second
			// one.
			encodedJson = url.substring("yunbo://".length());
		}
		currentIndex = -1;
		readPos = 0;
		try {
			// The text after the prefix is URL-encoded JSON. "&quot;" entities are turned back
			// into quotes before parsing.
			String decodeJson = URLDecoder.decode(encodedJson, "utf-8");
			decodeJson = decodeJson.replaceAll("&quot;", "\"");
			JSONObject json = new JSONObject(decodeJson);

			// A missing key or malformed JSON lands in the catch block, and the task becomes
			// State_Failed.
			JSONArray infoArray = json.getJSONArray("piece_info");

			pieces = new ArrayList<PieceInfo>();
			StringBuilder buffer = new StringBuilder();
			buffer.append("#EXTM3U\n");
			buffer.append("#EXT-X-VERSION:1\n");
			buffer.append("## Created with mod_smooth_streaming(version=1.4.24)\n");
			buffer.append("#EXT-X-MEDIA-SEQUENCE:0\n");
			buffer.append("#EXT-X-ALLOW-CACHE:NO\n");
			for (int i = 0; i < infoArray.length(); ++i) {
				JSONObject piece = infoArray.getJSONObject(i);
				PieceInfo pieceInfo = new PieceInfo();
				pieceInfo.url = piece.getString("tc_url");
				pieceInfo.cookie = piece.getString("tc_cookie");
				pieceInfo.pieceTime = piece.getLong("piece_time");
				pieceInfo.size = piece.getLong("tc_size");
				CacheLog.debug("YunboCacheTask",
						"yunbo url_" + i + ":" + pieceInfo.url);
				pieces.add(pieceInfo);

				// Durations are divided by 1000 with integer division, so 9500 becomes 9.
				buffer.append(String.format("#EXTINF:%d, no desc\n",
						pieceInfo.pieceTime / 1000));
				buffer.append(pieceInfo.url);
				buffer.append("\n");
			}
			buffer.append("#EXT-X-TARGETDURATION:2\n");
			buffer.append("#EXT-X-ENDLIST\n");

			m3u8Text = buffer.toString();
			CacheLog.debug("YunboCacheTask", "m3u8 data:" + buffer);
			m3u8Bytes = m3u8Text.getBytes();

			// After a successful parse the task waits in State_Pause. start() changes only the
			// state, and no piece is fetched until seek selects one.
			setState(IWonderCacheTask.TaskState.State_Pause);
		} catch (Exception e) {
			setState(IWonderCacheTask.TaskState.State_Failed);
		}
	}

	@Override
	public boolean start() {
		CacheLog.debug("YunboCacheTask", "start");
		setState(IWonderCacheTask.TaskState.State_Downloading);
		startTime = System.currentTimeMillis();
		return true;
	}

	@Override
	public void stop() {
		CacheLog.debug("YunboCacheTask", "stop");
		setState(IWonderCacheTask.TaskState.State_Stop);
		if (currentTask != null) {
			currentTask.stop();
			currentTask = null;
		}
		// No piece is open any more, so a later seek opens one again.
		currentIndex = -1;
	}

	@Override
	public synchronized void pause(boolean byNetworkChange) {
		CacheLog.debug("YunboCacheTask", "pause:" + byNetworkChange);
		super.pause(byNetworkChange);
		if (currentTask != null) {
			currentTask.pause(byNetworkChange);
		}
	}

	@Override
	public int getVideoType() {
		return 2;
	}

	@Override
	public long getDownloadedSize() {
		return downloadedSize;
	}

	@Override
	public int getBufferedPercent() {
		return 0;
	}

	@Override
	public long getRemainingSize() {
		return 0;
	}

	@Override
	public boolean isComplete() {
		return false;
	}

	@Override
	public long getSegContentLength(int seg) {
		// Returns the size taken from the JSON, or -1 for an index outside the list.
		return (seg >= 0 && seg < pieces.size()) ? pieces.get(seg).size : -1;
	}

	@Override
	public long seek(int segment, long segPos, int tolerate) {
		CacheLog.debug("YunboCacheTask", "seek:" + segment + ", segPos:"
				+ segPos);

		if (segment == -1) {
			currentIndex = -1;
			readPos = (int) segPos;
			if (currentTask != null) {
				currentTask.stop();
				currentTask = null;
			}
		} else if (segment == currentIndex) {
			currentTask.seek(0, segPos, tolerate); // keep current task seek
											// position
		} else {
			if (currentTask != null) {
				currentTask.stop();
			}
			PieceInfo piece = pieces.get(segment);
			currentTask = new MemoryWonderCacheTask(context, piece.url);
			currentTask.setCookie(piece.cookie);
			currentTask.addOwner(this);
			if (segPos != 0) {
				currentTask.seek(0, segPos, tolerate);
			}
			currentTask.start();
			currentIndex = segment;
		}
		return 0L;
	}

	@Override
	public int fillBuffer(byte[] buffer, int offset, int maxLen) {
		int len = -1;
		if (currentIndex == -1) { // m3u8
			// Copies are clamped to the bytes left. Example: 100 bytes, readPos 90 and maxLen 32
			// copy 10. Once nothing is left, -1 is returned.
			if (m3u8Bytes.length - readPos < maxLen) {
				maxLen = m3u8Bytes.length - readPos;
			}
			if (maxLen > 0) {
				System.arraycopy(m3u8Bytes, readPos, buffer, offset, maxLen);
				readPos += maxLen;
				len = maxLen;
			}
		} else { // pieces
			len = currentTask.fillBuffer(buffer, offset, maxLen);
			// The next piece is opened, but this call still returns the -1.
			if (len == -1) { // 当前分段缓存结束, seek to next
				if (currentIndex + 1 < pieces.size()) {
					seek(currentIndex + 1, 0, 0);
				}
			}
		}

		return len;
	}

	@Override
	public void resetState(boolean startAgain) {
	}

	@Override
	public void onCacheInfo(IWonderCacheTask task) {
		for (IWonderCacheTaskOwner owner : this.owners) {
			owner.onCacheInfo(task);
		}
	}

	@Override
	public void onCacheError(IWonderCacheTask task, int error, String message) {
		CacheLog.debug("YunboCacheTask", "onCacheError:" + error + ", msg:"
				+ message);
		for (IWonderCacheTaskOwner owner : this.owners) {
			owner.onCacheError(task, error, message);
		}
	}

	@Override
	public void onCacheCompletion(IWonderCacheTask task, long downloaded,
			long total, boolean hasNext) {
	}

	@Override
	public void onCacheProgress(IWonderCacheTask task, int progress,
			long downloadedPos, int bufferedPercent) {
		// downloadedSize holds the latest position within the current piece, not a total across
		// pieces. progress and bufferedPercent are passed on as 0.
		for (IWonderCacheTaskOwner owner : owners) {
			// Set only inside the loop, so with no owners downloadedSize keeps its old value.
			downloadedSize = downloadedPos;
			owner.onCacheProgress(task, 0, downloadedPos, 0);
		}
	}

	@Override
	public String getUA() {
		return null;
	}

	@Override
	public boolean getPrivateBrowsing(String pageUrl) {
		return false;
	}

	@Override
	public int getPriority() {
		return 0;
	}

	@Override
	public boolean supportParallelDownload() {
		return false;
	}

	@Override
	public boolean canMemoryCache() {
		return true;
	}

	@Override
	public boolean canStartDownload() {
		// false while no piece task exists. Otherwise the piece task's answer is used.
		return currentTask == null ? false : currentTask.canStartDownload();
	}
}
