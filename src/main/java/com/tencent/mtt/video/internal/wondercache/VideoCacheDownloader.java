/*
 * Downloads one byte range of a video URL over HTTP on a background thread and hands each chunk to
 * a listener, acting as an IHttpDownloader. startDownload or startWithOptions sets the timeouts
 * and retry limits, then starts a DownloaderThread; doDownload runs the request loop and checks
 * the volatile stopped flag, which stop() sets, between steps. Each pass of that loop builds a
 * fresh Requester and sends the shared MttRequestBase with a Range header derived from startPos,
 * requestLength and downloadedBytes. It then branches on the status: 200/206 stream data, 3xx
 * follow Location, and other codes retry, fall back to the original URL or drop the Range header.
 * Results leave through listener callbacks for connect, progress, completion and error, and the
 * getters read the last MttResponse.
 */
package com.tencent.mtt.video.internal.wondercache;

import android.os.Build;
import android.text.TextUtils;

import com.tencent.common.http.Apn;
import com.tencent.common.http.HttpClientRequesterBase;
import com.tencent.common.http.HttpRequesterBase;
import com.tencent.common.http.MttInputStream;
import com.tencent.common.http.MttRequestBase;
import com.tencent.common.http.MttResponse;
import com.tencent.common.http.Requester;
import com.tencent.common.utils.DigitUtils;
import com.tencent.common.utils.LogUtils;
import com.tencent.common.utils.UrlUtils;
import com.tencent.mtt.video.browser.export.wc.IHttpDownloader;
import com.tencent.mtt.video.internal.engine.VideoManager;

import org.apache.http.HttpStatus;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VideoCacheDownloader implements IHttpDownloader {
	/**
	 * Overwritten by startWithOptions and again after each response: 5 for bodies under 50 MB or
	 * of unknown length, 8 otherwise.
	 */
	private int maxRetries = 0;
	/**
	 * Content-Length of the latest response, -1 until one arrives.
	 */
	private long contentLength = -1;
	/**
	 * Total size parsed after the '/' of Content-Range; stays -1 when the header is missing or its
	 * total cannot be parsed, as with '*'.
	 */
	private long totalLength = -1;
	/**
	 * Bytes passed to the listener in this run; together with requestLength it fixes the Range end
	 * and the point where the download stops.
	 */
	private long downloadedBytes = 0l;
	protected volatile boolean stopped = false;
	protected volatile DownloaderState downloadState = DownloaderState.BEGIN_START;

	protected volatile IHttpDownloaderListener listener;
	protected String originalUrl;
	protected String url;
	protected String jumpUrl;
	/**
	 * Absolute offset of the next byte wanted; clamped to 0, advanced by each delivered chunk,
	 * reset to 0 when the Range header is dropped, and passed to the listener with every chunk.
	 */
	private long startPos;

	protected boolean fileCached = false;
	/**
	 * Set when retries run out on an error status; the next pass omits Range, and the retry cap at
	 * the loop top no longer ends the loop.
	 */
	private boolean retryWithoutRange = false;
	private boolean rangeFromStart = false; // 默认是从非0位置开始
	/**
	 * Once true, after a 200/206 on a no-Range retry or a 416 on a full request, every later pass
	 * omits Range.
	 */
	private boolean noRangeRequest = false;
	private String errorMessage = "";
	private static final int DEFAULT_CONNECTION_TIMEOUT = 20 * 1000;
	private static final int DEFAULT_READ_TIMEOUT = 30 * 1000;
	private int connectTimeout = DEFAULT_CONNECTION_TIMEOUT;
	private int readTimeout = DEFAULT_READ_TIMEOUT;
	private String userAgent = "";
	private String cookie = "";
	private boolean privateBrowsing = false;
	private String referer = null;
	private IDownloaderCacheChecker cacheChecker;
	/**
	 * Bytes wanted from startPos; a negative value asks for everything up to the end of the
	 * resource.
	 */
	private long requestLength;
	/**
	 * State of the current attempt: mRequest persists across passes so redirects and headers carry
	 * over, while a new mRequester is built each pass and closed in that pass's finally block.
	 */
	private MttResponse mResponse;
	private MttRequestBase mRequest;
	private Requester mRequester;
	private int mHttpStatus;
	/**
	 * Captures start, end and total (digits or '*') of a Content-Range value such as 'bytes
	 * 200-999/1000'.
	 */
	private static final Pattern contentRangePattern = Pattern
			.compile("[^\\d]*(\\d+)\\-(\\d+)\\/(\\d+|\\*)");
	private static final Pattern contentDispositionPattern = Pattern
			.compile(
					"attachment;\\s*filename\\s*=\\s*(\"?)([^\"]*)\\1\\s*$",
					Pattern.CASE_INSENSITIVE);
	/**
	 * Location hops followed in this run; more than 20 fails the run.
	 */
	private int redirectCount = 0;
	/**
	 * Extra waits granted while no network is connected after retries are spent; two at most.
	 */
	private int networkErrorCount = 0;
	private Object attachObject;

	public VideoCacheDownloader(String originalUrl, String jumpUrl, long offset,
			long len) {
		LogUtils.d("VideoCacheHttpDownloader", "VideoCacheHttpDownloader()" +
				" url=" + originalUrl + ",jumpUrl=" + jumpUrl +
				",offset=" + offset + ",len=" + len);
		// Requests begin at the jump URL when one is given, while originalUrl stays as the
		// fallback for failed attempts.
		url = jumpUrl != null ? jumpUrl : originalUrl;
		this.originalUrl = originalUrl;
		startPos = offset;
		if (startPos < 0)
			startPos = 0;
		this.requestLength = len;
	}

	public void setListener(IHttpDownloaderListener listener) {
		this.listener = listener;
	}

	public void setUa(String ua) {
		userAgent = ua;
	}

	public void setCookie(String cookie) {
		this.cookie = cookie;
	}

	public void setPrivateBrowsing(boolean privateBrowsing) {
		this.privateBrowsing = privateBrowsing;
	}

	public void setDownloadLength(long length) {

	}

	public String getUrl() {
		return url;
	}

	public String  getJumpUrl() {
		return jumpUrl;
	}

	public int getHttpCode() {
		return mHttpStatus;
	}

	public long getConentLength() {
		return contentLength;
	}

	public boolean isFileCached() {
		return fileCached;
	}

	/**
	 * With no Content-Range total and an open-ended request, the size is taken as offset plus body
	 * length of a 206. Example: startPos 1000 and contentLength 4000 give 5000. A 200 body is the
	 * whole file.
	 */
	public long getFileContentLength() {
		if (totalLength == -1 && this.contentLength >= 0
				&& requestLength == -1) {
			return (mHttpStatus == HttpURLConnection.HTTP_PARTIAL ? startPos : 0) + contentLength;
		}
		return totalLength;
	}

	public String getConentType() {
		// Reads the last response, so it may only be called after a request has returned.
		return mResponse.getContentType() != null ? mResponse.getContentType()
				.toString() : "";
	}

	public String getHttpHeader(final String key) {
		String headerVal = null;
		// Only Accept-Ranges is answered; any other key yields null.
		if ("Accept-Ranges".equals(key))
			headerVal = mResponse.getAcceptRanges();
		return headerVal;
	}

	public DownloaderState getDownloadState() {
		return downloadState;
	}

	public void startDownload() {
		downloadState = DownloaderState.BEGIN_START;
		startThread();
	}

	public void stop() {
		LogUtils.d("VideoCacheHttpDownloader", "stop:" + this);
		// Clearing the listener stops further callbacks, and the interrupt wakes any retry or
		// progress sleep so doDownload can see stopped and exit.
		downloadState = DownloaderState.STOPPED;
		stopped = true;
		listener = null;
		if (downloadThread != null) {
			try {
				downloadThread.interrupt();
			} catch (Throwable t) {

			}
		}
	}

	Thread downloadThread;

	/**
	 * Offers the chunk to the listener until all len bytes are taken, since the listener may
	 * accept only part and returns the count it took. It waits 200 ms between partial takes.
	 * Example: len 8192, listener takes 5000 then 3192, giving 8192 after one wait. A negative
	 * return from the listener, or a null listener, yields -1.
	 */
	private int notifyProgress(VideoCacheDownloader task, byte[] buf, int len)
			throws Exception {
		int offset = 0;
		int bytes = 0;
		int remaining = 0;
		while (listener != null) {
			remaining = len - offset;
			bytes = listener.onDownloadProgress(this, buf, offset, remaining,
					startPos);
			if (bytes < 0)
				return -1;
			offset += bytes;
			if (offset == len)
				return len;
			try {
				Thread.sleep(200);
			} catch (Exception e) {

			}
		}
		return -1;
	}

	/**
	 * Sets the error state before the callback and closes the requester afterwards; doDownload
	 * returns right after each call.
	 */
	private void reportError(int errorCode, String errorMessage) {
		LogUtils.d("VideoCacheHttpDownloader", "onError url=" + originalUrl
				+ ",errorCode=" + errorCode);
		downloadState = DownloaderState.DOWNLOAD_ERROR;
		if (listener != null)
			listener.onError(this, errorCode, errorMessage);
		closeRequester();
	}

	/**
	 * offset and len are only logged; the listener learns of completion through
	 * onDownloadCompleted.
	 */
	private void reportCompletion(VideoCacheDownloader task, long offset,
			long len) {
		LogUtils.d("VideoCacheHttpDownloader", "onCompletion url="
				+ task.originalUrl + ",downloadedSize=" + offset
				+ ",totalSize=" + len);
		downloadState =DownloaderState.DOWNLOAED;
		if (listener != null)
			listener.onDownloadCompleted(this);
		closeRequester();
	}

	public boolean isCached() {
		// Without a checker the answer is false.
		return cacheChecker != null ? cacheChecker.checkCached() : false;
	}

	protected void startThread() {
		// Zero timeouts and -1 retries select the defaults in startWithOptions.
		startWithOptions(0, 0, -1);
	}

	public int startWithOptions(int connectTimeout, int readTimeout,
			int maxRetries) {
		int ret = 0;
		// Non-positive timeouts fall back to 20 s for connect and 30 s for read.
		if (connectTimeout <= 0)
			this.connectTimeout = DEFAULT_CONNECTION_TIMEOUT;
		else
			this.connectTimeout = connectTimeout;

		if (readTimeout <= 0)
			this.readTimeout = DEFAULT_READ_TIMEOUT;
		else
			this.readTimeout = readTimeout;

		// Negative means the default of 5 retries; doDownload replaces this value after its first
		// response anyway.
		if (maxRetries < 0)
			this.maxRetries = 5;
		else
			this.maxRetries = maxRetries;

		// Cleared before the thread starts so a new run is not ended by an earlier stop().
		stopped = false;
		try {
			downloadThread = new DownloaderThread(this);
			downloadThread.setName("WonderPlayer:SmttCacheDownloader");
			downloadThread.start();
		} catch (OutOfMemoryError e) {
			LogUtils.e("VideoCacheHttpDownloader", e);
			// Returns -1 when the thread cannot be allocated; no listener callback is made in that
			// case.
			ret = -1;
		}
		return ret;
	}

	private void prepareThread() {
		// stopped is left as is: startWithOptions cleared it, and a stop() before this thread ran holds
		Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
	}

	private void sleepForRetry(long interval) {
		try {
			// An interrupt from stop() cuts the wait short and is swallowed; callers rely on the
			// stopped flag instead.
			Thread.sleep(interval);
		} catch (final InterruptedException e) {
			LogUtils.d("VideoCacheHttpDownloader",
					"handleSleep while sleeping to retry - " + e);
		}
	}

	/**
	 * Builds a fresh Requester for one attempt with the current timeouts, so timeout changes made
	 * by doDownload apply to the next pass. The HttpClient-based requester is chosen on API level
	 * 8 or lower, or when the host holds an underscore, unless the APN uses a proxy. mRequest must
	 * already hold the URL.
	 */
	private Requester createRequester() {
		boolean useHttpClient = false;
		if (Build.VERSION.SDK_INT <= 8) {
			useHttpClient = true;
		}
		try {
			URL uri = new URL(mRequest.getUrl());
			String host = uri.getHost();
			if (!TextUtils.isEmpty(host) && host.contains("_")) {
				useHttpClient = true;
			}
		} catch (Exception e) {
			LogUtils.e("VideoCacheHttpDownloader",e);
		}

		Requester requester;
		if (Apn.getApnProxyInfo().apnUseProxy || !useHttpClient) {
			requester = new HttpRequesterBase();
		} else {
			requester = new HttpClientRequesterBase();
		}
		requester.setReadTimeout(readTimeout);
		requester.setConnectTimeout(connectTimeout);
		requester.setCookieEnable(true);
		if(Apn.is4GMode()){
			// In 4G mode the proxy is disabled for this requester.
			requester.setDisableProxy(true);
		}
		return requester;
	}

	/**
	 * Runs the whole download on the calling thread: it prepares one request, then makes one HTTP
	 * attempt per loop pass until data streams to the end, an error is reported, or stopped is
	 * set. tryTimes counts failed attempts and resets to 0 after each delivered chunk.
	 */
	protected void doDownload() {
		prepareThread();
		LogUtils.d("VideoCacheHttpDownloader", "Start Thread:"
				+ Thread.currentThread().getName());
		try {
			// URI.create rejects chars such as spaces; a URL it rejects is percent-encoded with
			// encodeUrl before use.
			URI.create(url);
		} catch (IllegalArgumentException e) {
			url = encodeUrl(url);
			LogUtils.d("VideoCacheHttpDownloader", "Error:" + e.getMessage());
			LogUtils.d("VideoCacheHttpDownloader", "encodeUrl:" + url
					+ ", orgUrl:" + originalUrl);
		}
		mRequest = new MttRequestBase();
		mRequest.setUrl(url);
		mRequest.setUserAgent(userAgent);
        if (cookie != null && cookie.length() > 0) {
            mRequest.setCookie(cookie);
        }
		// 处理referer
		if (!TextUtils.isEmpty(this.referer)) {
			mRequest.setReferer(this.referer);
		}
		// Counters are reset per run so a restarted download gets its full allowance.
		networkErrorCount = 0;
		int tryTimes = 0;
		redirectCount = 0;
		while (!stopped) {
			LogUtils.d("VideoCacheHttpDownloader", "tryTimes=" + tryTimes);
			// Once retryWithoutRange is set this cap no longer ends the loop; the default branch
			// ends it instead.
			if (tryTimes > maxRetries && !retryWithoutRange) {
				LogUtils.d("VideoCacheHttpDownloader", "after tryTimes="
						+ tryTimes + ", errorCode= ERRORCODE_NETWORK_ERROR");
				reportError(3,
						mHttpStatus + "," + tryTimes);
				return;
			}
			if (redirectCount > 20) {
				LogUtils.d("VideoCacheHttpDownloader", "after mRetryTimes302="
						+ redirectCount + ", errorCode= ERRORCODE_MORE_302");
				reportError(14, ""
						+ 302);
				return;
			}
			mRequester = createRequester();
			LogUtils.d("VideoCacheHttpDownloader", "startdownload:"
					+ mRequest.getUrl() + ", mStartPos=" + startPos);
			try {
				// 判断是否本地不支持Range
				if (!isNoRangeRequest() && !retryWithoutRange) {
					// 有多少还请求多少
					if (this.requestLength < 0) {
						if (startPos < 0) {
							startPos = 0;
							downloadedBytes = 0;
						}
						// Open-ended range from the current offset, e.g. 'bytes=1000-'.
						mRequest.addHeader("Range", "bytes=" + startPos + "-");
						LogUtils.d("VideoCacheHttpDownloader",
								"connectionDownload range1  bytes=" + startPos
										+ "-");
					} else {
						if (startPos < 0) {
							startPos = 0;
							downloadedBytes = 0;
						}
						// The end stays fixed as data arrives, because startPos and
						// downloadedBytes grow together. Example: startPos 1000, requestLength 500
						// and nothing downloaded give bytes=1000-1499; after 200 bytes,
						// 1200+500-200-1 is still 1499.
						long endPos = this.startPos + this.requestLength
								- downloadedBytes - 1;
						mRequest.addHeader("Range", "bytes=" + startPos + "-"
								+ endPos);
						LogUtils.d("VideoCacheHttpDownloader",
								"connectionDownload range2  bytes=" + startPos
										+ "-" + endPos);
					}
				} else {
					// Without Range the body starts at byte 0, so the offset and the count restart
					// there.
					mRequest.removeHeader("Range");
					startPos = 0;
					downloadedBytes = 0;
					LogUtils.d("VideoCacheHttpDownloader",
							"start no range request");
				}
				mRequest.setMethod((byte) 0);
				// The host's cookie for url is also applied when it is not empty, after the
				// explicit cookie.
				String str = VideoManager.getInstance()
						.getVideoHost().getCookie(url, privateBrowsing);
				if (!TextUtils.isEmpty(str)) {
					mRequest.setCookie(str);
				}
				LogUtils.d("VideoCacheHttpDownloader", "startDownload Cookie:"
						+ (TextUtils.isEmpty(mRequest.getCookie()) ? "none" : "set"));
				// Start time lets onConnected report how long the connection took.
				long startTime = System.currentTimeMillis();
				LogUtils.d("VideoCacheHttpDownloader",
						"connectionDownload() before execute ");
				mResponse = mRequester.execute(mRequest);

				LogUtils.d("VideoCacheHttpDownloader",
						"connectionDownload() after execute ");
				this.contentLength = mResponse.getContentLength();
				// Cookies from the response are stored for the URL actually requested, which may
				// be a redirect target.
				if (mResponse.getCookies() != null) {
					try {
						URL url = new URL(mRequest.getUrl());
						VideoManager
								.getInstance()
								.getVideoHost()
								.setCookie(url, mResponse.getCookies(),
										privateBrowsing);
					} catch (Exception e) {
						LogUtils.e("VideoCacheHttpDownloader",e);
					}
				}
				if (mResponse.getContentRange() != null) {
					try {
						String contentRange = mResponse.getContentRange();
						// Takes the text after '/', e.g. 1000 from 'bytes 0-99/1000'; a '*' total
						// throws, which is ignored and leaves totalLength as it was.
						String len = contentRange.substring(contentRange.indexOf("/") + 1);
						this.totalLength = Long.parseLong(len);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// The retry cap is reset from the body size on each response; an unknown length of
				// -1 counts as small.
				if (this.contentLength < 50 * 1024 * 1024l) {
					this.maxRetries = 5;
				} else {
					this.maxRetries = 8;
				}
				mHttpStatus = mResponse.getStatusCode();
				LogUtils.d("VideoCacheHttpDownloader",
						"connectionDownload() mHttpStatus=" + mHttpStatus
								+ ", mContentLen=" + this.contentLength);

				// 如果业务层通知停止，则退出
				if (stopped) {
					LogUtils.d("VideoCacheHttpDownloader",
							"mStopCommand = true, return");
					return;
				}

				switch (mHttpStatus) {
				case HttpURLConnection.HTTP_OK:
				case HttpURLConnection.HTTP_PARTIAL: {
					LogUtils.d("VideoCacheHttpDownloader", "content-type: "
							+ getConentType());
					LogUtils.d("VideoCacheHttpDownloader",
							"content-disposition: "
									+ mResponse.getContentDisposition());
					downloadState = DownloaderState.CONNECTED;
					if (listener != null) {
						listener.onConnected(this,
								System.currentTimeMillis() - startTime);
					}
					// A successful no-Range retry makes that mode permanent for this downloader.
					if (retryWithoutRange) {
						setNoRangeRequest(true);
					}
					checkRangeSupport();
					MttInputStream smttInputStream = null;
					try {
						smttInputStream = mResponse.getInputStream();
						if (smttInputStream != null) {

							// A 200 answer to a request for an offset above 0 holds the whole
							// file, so startPos bytes are skipped to reach the wanted offset; a
							// skip that returns 0 ends the skipping.
							if (mHttpStatus != HttpURLConnection.HTTP_PARTIAL
									&& startPos > 0) {
								long skiped = 0;
								while (skiped < startPos && !stopped) {
									long len = smttInputStream.getImpl().skip(startPos - skiped);
									if (len > 0) skiped += len; else break; // avoid infinite loop when skipped nothing
								}
							}
							int len = 0;
							byte[] buf = new byte[8192];
							// The first read decides between an empty body, reported at once as
							// completion, and the streaming loop.
							len = smttInputStream.read(buf, 0, buf.length);
							if (len == -1) {
								reportCompletion(this, downloadedBytes,
										this.contentLength);
								return;
							}
							// Any other negative length is reported as a response error.
							if (len < 0) {
								LogUtils.d("VideoCacheHttpDownloader",
										"connectionDownload() len<= 0"
												+ " errorCode= ERRORCODE_RESPONSE_ERROR");
								reportError(
										6,
										mHttpStatus + "," + len);
								return;
							}
							// Each pass checks stop, then the requested-length limit, then hands
							// the chunk over, and only then advances the offsets and reads the
							// next chunk.
							while (len >= 0 && listener != null) {
								if (stopped) {
									LogUtils.d("VideoCacheHttpDownloader",
											"mStopCommand = true, return");
									return;
								}
								// 下载结束
								if (requestLength != -1
										&& downloadedBytes >= requestLength) {
									reportCompletion(this, downloadedBytes,
											contentLength);
									return;
								}

								try {
									int copy = notifyProgress(this, buf, len);
									// A refused chunk ends the loop, which then reports completion
									// unless stopped.
									if (copy <= 0) {
										break;
									}
									// Each delivered chunk resets the failure count, so retries
									// are counted per stall, not per run.
									tryTimes = 0;
								} catch (IOException e) {
									LogUtils.e("VideoCacheHttpDownloader",e);
									errorMessage = e.toString();
									for (StackTraceElement t : e
											.getStackTrace()) {
										errorMessage += "  " + t.toString();
									}
									// An IOException from the listener retries the same chunk
									// after 100 ms; the offsets were not advanced yet.
									if (tryTimes < maxRetries) {
										sleepForRetry(100);
										tryTimes++;
										LogUtils.d("VideoCacheHttpDownloader",
												"_output.write IOException  will tryTimes="
														+ tryTimes);
										continue;
									}
									reportError(
											5,
											errorMessage);
									return;
								}
								startPos += len;
								downloadedBytes += len;

								len = smttInputStream.read(buf, 0, buf.length);
							}
							if (stopped) {
								LogUtils.d("VideoCacheHttpDownloader",
										"mStopCommand = true, return");
								return;
							}
							reportCompletion(this, downloadedBytes,
									contentLength);
							return;
						} else {
							LogUtils.d("VideoCacheHttpDownloader",
									"connectionDownload() mSmttInputStream==null errorCode= NETWORK_ERROR");
							reportError(
									3,
									"inputstream is null");
							return;
						}

					} catch (final Exception e) {
						// Read or skip failures land here; the next attempt starts at startPos,
						// which already counts every delivered chunk.
						LogUtils.e("VideoCacheHttpDownloader",e);
						errorMessage = e.toString();
						for (StackTraceElement t : e.getStackTrace()) {
							errorMessage += "  " + t.toString();
						}
						if (listener != null) {
							listener.onConnected(this,
									-2L);
						}
						// On a socket error with the network up, it retries at once with a 100 s
						// read timeout, without counting a try.
						if ((e instanceof SocketTimeoutException || e instanceof SocketException)
								&& Apn.isNetworkConnected()) {
							if (tryTimes < maxRetries) {
								readTimeout = 100000;
								continue;
							}
						}
						// Otherwise it waits 5 s and counts a try.
						if (tryTimes < maxRetries) {
							sleepForRetry(5000);
							tryTimes++;
							continue;
						}
						// After the cap, an IOException whose text holds 'unexpected' still
						// retries every 5 s while the network is up.
						if (e instanceof IOException) {
							if (Apn.isNetworkConnected()
									&& errorMessage.contains("unexpected")) {
								sleepForRetry(5000);
								errorMessage = "";
								continue;
							}
						}
						// With no network, up to two more 2 s waits are allowed before failing.
						if (!Apn.isNetworkConnected()
								&& networkErrorCount < 2) {
							networkErrorCount++;
							sleepForRetry(2000);
							continue;
						}
						reportError(3,
								errorMessage);
						return;
					} finally {
						try {
							if (smttInputStream != null) {
								smttInputStream.close();
							}
						} catch (Exception e) {
							LogUtils.e("VideoCacheHttpDownloader",e);
						}

					}
				}
				case HttpURLConnection.HTTP_MULT_CHOICE:
				case HttpURLConnection.HTTP_MOVED_PERM:
				case HttpURLConnection.HTTP_MOVED_TEMP:
				case HttpURLConnection.HTTP_SEE_OTHER:
				case HttpURLConnection.HTTP_NOT_MODIFIED:
				case HttpURLConnection.HTTP_USE_PROXY:
				case 306:
				case 307: {
					// Location is resolved against the URL just requested, so relative targets
					// work; redirects do not count as tries but are capped by redirectCount.
					String location = mResponse.getLocation();
					if (!TextUtils.isEmpty(location)) {
						String oldUrl = mRequest.getUrl();
						LogUtils.d("VideoCacheHttpDownloader",
								"connectionDownload() request old url:"
										+ oldUrl);
						jumpUrl = UrlUtils.resolveBase(oldUrl, location);
						jumpUrl = UrlUtils.prepareUrl(jumpUrl);  
						mRequest.setUrl(jumpUrl);
						LogUtils.d("VideoCacheHttpDownloader"
								,"connectionDownload() 302,location:" + location);
						LogUtils.d("VideoCacheHttpDownloader",
								"connectionDownload() request new url:"
										+ mRequest.getUrl());
						redirectCount++;
					} else {
						reportError(6, "" + mHttpStatus);
						return;
					}
				}
					break;
				//其他访问异常处理
				default: {
					String oldUrl = mRequest.getUrl();
					// An attempt on a redirect target that failed goes back to the original URL; a
					// 403 there is retried at once and counts a try.
					if (!TextUtils.isEmpty(this.originalUrl)
							&& !this.originalUrl.equalsIgnoreCase(oldUrl)) {
						mRequest.setUrl(this.originalUrl);
						if (mHttpStatus == HttpURLConnection.HTTP_FORBIDDEN) {
							tryTimes++;
							continue;
						}
					}
					// Restores the default read timeout; the retry paths below may raise it again
					// for the next requester.
					readTimeout = DEFAULT_READ_TIMEOUT;
					// A 416 when downloadedBytes equals a positive contentLength is taken as a
					// finished stream.
					if (mHttpStatus == HttpStatus.SC_REQUESTED_RANGE_NOT_SATISFIABLE && downloadedBytes == contentLength
							&& contentLength > 0) {
						reportCompletion(this, downloadedBytes, contentLength);
						LogUtils.d("VideoCacheHttpDownloader",
								"has downloaded this stream");
						return;
					}
					if (mHttpStatus == HttpURLConnection.HTTP_FORBIDDEN
							|| mHttpStatus == HttpStatus.SC_REQUESTED_RANGE_NOT_SATISFIABLE
							|| mHttpStatus == HttpStatus.SC_NOT_ACCEPTABLE) {
						// For an open-ended request these statuses are final, except a 416 at
						// offset 0, which switches to requests without Range; a bounded request
						// falls through to the generic retries.
						if (requestLength == -1) {
							LogUtils.d("VideoCacheHttpDownloader",
									"connectionDownload() ERRORCODE_RANGE_NOT_SUPPORTED");
							if (mHttpStatus == HttpStatus.SC_REQUESTED_RANGE_NOT_SATISFIABLE) { // 范围错误重试
								LogUtils.d("VideoCacheHttpDownloader",
										"mLen:" + requestLength + ", mStartPos"
												+ startPos);
								if (requestLength == -1 && startPos == 0) { // 如果第一次请求已是全文请求
									tryTimes++;
									setNoRangeRequest(true);
									continue;
								}
								reportError(
										10,
										"Range not supported");
								return;
							}
							reportError(
									6,
									"" + mHttpStatus);
							return;
						}
					}
					// HttpStatus.SC_ACCEPTED 需要继续请求，保持当前Header
					if (mHttpStatus == HttpStatus.SC_ACCEPTED) {
						// A 202 repeats the same request with its headers and counts a try.
						tryTimes++;
						continue;
					}
					// 503错误要等待服务器指定时间，再进行请求
					if (tryTimes < maxRetries
							&& mHttpStatus == HttpStatus.SC_SERVICE_UNAVAILABLE) {
						// Waits for the server's Retry-After value, or 5000 ms when it gives none.
						long retry = mResponse.getRetryAfter();
						if (retry <= 0) {
							retry = 5000;
						}
						if (stopped) {
							LogUtils.d("VideoCacheHttpDownloader",
									"mStopCommand = true, return");
							return;
						}
						sleepForRetry(retry);
						tryTimes++;
						continue;
					}
					// 请求超时等待再次请求
					if (tryTimes < maxRetries
							&& (mHttpStatus == HttpStatus.SC_REQUEST_TIMEOUT
									|| mHttpStatus == HttpStatus.SC_GATEWAY_TIMEOUT || mHttpStatus == HttpStatus.SC_BAD_GATEWAY)) {
						if (stopped) {
							LogUtils.d("VideoCacheHttpDownloader",
									"mStopCommand = true, return");
							return;
						}
						sleepForRetry(5000);
						tryTimes++;
						LogUtils.d("VideoCacheHttpDownloader",
								"reset read timeout to 300000");
						// Timeouts on the server side also raise the read timeout to 100 s for the
						// next requester.
						readTimeout = 100 * 1000;
						continue;
					}
					if (tryTimes < maxRetries) {
						if (stopped) {
							LogUtils.d("VideoCacheHttpDownloader",
									"mStopCommand = true, return");
							return;
						}
						// Any other status waits 1 s before retrying.
						sleepForRetry(1000);
						tryTimes++;
						continue;
					}
					if (retryWithoutRange
							|| mHttpStatus == HttpURLConnection.HTTP_GONE) {
						LogUtils.d("VideoCacheHttpDownloader", "status code:"
								+ mHttpStatus);
						reportError(6,
								"" + mHttpStatus);
						return;
					}
					// Retries are spent: one more pass is made without Range from byte 0, and a
					// failure on that pass ends the run.
					retryWithoutRange = true;
				}
					break;
				}

			} catch (NoClassDefFoundError e) {
				// A missing class is treated as a system error with no retry.
				errorMessage = e.toString();
				for (StackTraceElement t : e.getStackTrace()) {
					errorMessage += "  " + t.toString();
				}
				LogUtils.d("VideoCacheHttpDownloader",
						"connectionDownload() ERRORCODE_SYSTEM");
				reportError(15, errorMessage);
				return;
			} catch (Exception e) {
				// Failures of execute or of header handling land here; a stop ends the run
				// quietly, otherwise a retry waits 5 s, or the run fails at once if no network is
				// connected.
				LogUtils.e("VideoCacheHttpDownloader",e);
				errorMessage = e.toString();
				for (StackTraceElement t : e.getStackTrace()) {
					errorMessage += "  " + t.toString();
				}
				if (listener != null) {
					listener.onConnected(this,
							-2L);
				}

				// 用户中止状态不再重试
				if (stopped) {
					LogUtils.d("VideoCacheHttpDownloader",
							"mStopCommand = true, return");
					return;
				}
				LogUtils.d("VideoCacheHttpDownloader",
						"connectionDownload() tryTimes=" + tryTimes);
				if (tryTimes < maxRetries) {
					tryTimes++;
					if (!Apn.isNetworkConnected()) {
						LogUtils.d("VideoCacheHttpDownloader",
								"Connect error, no network connection");
						reportError(3,
								errorMessage);
						return;
					}

					sleepForRetry(5000);
					// A retry after a failed redirect target goes back to the original URL;
					// otherwise a first socket timeout on a no-Range request gets a 100 s read
					// timeout, and other cases get the default.
					String oldUrl = mRequest.getUrl();
					if (!TextUtils.isEmpty(this.originalUrl)
							&& !this.originalUrl.equalsIgnoreCase(oldUrl)) {
						mRequest.setUrl(this.originalUrl);
					} else {
						if (isNoRangeRequest() && tryTimes == 1
								&& e instanceof SocketTimeoutException) {
							LogUtils.d("VideoCacheHttpDownloader",
									"reset read timeout to 100000");
							readTimeout = 100000;
						} else {
							readTimeout = DEFAULT_READ_TIMEOUT;
						}
					}
					continue;
				}
				if (e instanceof IOException) {
					if (Apn.isNetworkConnected()
							&& errorMessage.contains("unexpected")) {
						sleepForRetry(5000);
						errorMessage = "";
						continue;
					}
				}
				if (!Apn.isNetworkConnected() && networkErrorCount < 2) {
					sleepForRetry(2000);
					networkErrorCount++;
					continue;
				}
				LogUtils.d("VideoCacheHttpDownloader",
						"connectionDownload() ERRORCODE_NETWORK_ERROR");
				reportError(3,
						errorMessage);
				return;
			} finally {
				// Every pass releases its requester, since the next pass builds a new one.
				closeRequester();
			}

		}
		// Reached only when stopped is set between passes.
		LogUtils.d("VideoCacheHttpDownloader", "mStopCommand = true, return");
	}

	/**
	 * Closes and clears the requester; a second call does nothing.
	 */
	protected void closeRequester() {
		if (mRequester != null) {
			LogUtils.d("VideoCacheHttpDownloader", "CloseQuietly");
			mRequester.close();
			mRequester = null;
		}
	}

	/**
	 * Sets rangeFromStart when the response's Content-Range starts at byte 0, e.g. 'bytes
	 * 0-99/1000', and forces it false once Range requests are disabled.
	 */
	private void checkRangeSupport() {
		LogUtils.d("VideoCacheHttpDownloader",
				"makeSureSupportRange() 确定是否支持断点续传");
		rangeFromStart = false;

		String contentRangeStr = mResponse.getContentRange();
		if (contentRangeStr != null) {
			Matcher matcher = contentRangePattern.matcher(contentRangeStr);
			if (matcher.find()) {
				long start = DigitUtils.parseLong(matcher.group(1), 0);
				LogUtils.d("VideoCacheHttpDownloader", "**** Start range - "
						+ start);
				LogUtils.d("VideoCacheHttpDownloader", "**** Start currentPos - 1");
				rangeFromStart = false;
				if (start == 0)
					rangeFromStart = true;
			}
		}
		resetRangeFlag(noRangeRequest);
	}

	private void resetRangeFlag(boolean noRange) {
		if (noRange)
			rangeFromStart = false;
	}

	public boolean isNoRangeRequest() {
		return this.noRangeRequest;
	}

	public void setNoRangeRequest(boolean notSupportRange) {
		this.noRangeRequest = notSupportRange;
	}

	/**
	 * Letters, digits and ":/=?&%." are kept, and every other char is URL-encoded as UTF-8.
	 * Keeping '%' leaves existing escapes intact. Example: "é" becomes "%C3%A9" and a space
	 * becomes "%20".
	 */
	public static String encodeUrl(String str) {
		StringBuffer buf = new StringBuffer();
		char[] chars = str.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			char c = chars[i];
			if ((c >= '0' && c <= '9') || (c >= 'a' && c <= 'z')
					|| (c >= 'A' && c <= 'Z') || ":/=?&%.".indexOf(c) >= 0) {
				buf.append(c);
			} else {
				try {
					// URLEncoder uses form encoding, where a space becomes '+'; the replace turns
					// that into %20.
					buf.append(URLEncoder.encode("" + c, "utf-8").replace("+", "%20"));
				} catch (UnsupportedEncodingException e) {
					buf.append(c);
				}
			}
		}
		return buf.toString();
	}

	@Override
	public Object getAttachObject() {
		// Opaque object held for the caller; the download itself does not read it.
		return attachObject;
	}

	@Override
	public void setAttachObject(Object obj) {
		attachObject = obj;
	}

	@Override
	public void setDownloaderCacheChecker(IDownloaderCacheChecker cacheChecker) {
		// Consulted only by isCached.
		this.cacheChecker = cacheChecker;
	}

}
