package nz.co.meldavia.android.download;

import android.annotation.SuppressLint;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nz.co.meldavia.android.event.JSACompositeEventListener;
import nz.co.meldavia.android.event.JSAICompositeEventListener;
import nz.co.meldavia.android.event.JSAOnEventListener;
import nz.co.meldavia.android.event.events.JSAEvent;
import nz.co.meldavia.android.util.JSALogUtil;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

/**
 * Downloads files from a given URL to disk. Events can be registered for when
 * the process starts, progress updates, when the process is stopped and when
 * the file is fully downloaded.
 */
public class JSAFileDownloader implements JSAICompositeEventListener<JSAFileDownloader.DownloadEvent> {
	
	/**
	 * Event type values returned by DownloadEvent.getType().
	 */
	public static final String
		EVENT_DOWNLOAD_START = "download_start",
		EVENT_DOWNLOAD_COMPLETE = "download_complete",
		EVENT_DOWNLOAD_PROGRESS_UPDATE = "download_progress_update",
		EVENT_DOWNLOAD_ERROR = "download_error",
		EVENT_DOWNLOAD_STOPPED = "download_stopped";
	
	private static final String
		HTTP_REQUEST_HEADER_CONNECTION = "Connection",
		HTTP_REQUEST_HEADER_RANGE = "Range";
	
	/**
	 * Response header names.
	 */
	private static final String
		HTTP_RESPONSE_HEADER_CONTENT_RANGE = "Content-Range";
		
	/**
	 * Capture patterns for {@link #HTTP_RESPONSE_HEADER_CONTENT_RANGE} response header.
	 */
	private static final Pattern
		CONTENT_RANGE_RESPONSE_HEADER_PATTERN = Pattern.compile("bytes (\\d+)-(\\d+)/(\\d+)");

	/**
	 * Response code values.
	 */
	private static final int
		HTTP_RESPONSE_CODE_OK = 200,
		HTTP_RESPONSE_CODE_PARTIAL_CONTENT = 206;
	
	/**
	 * True to signal that the download should be stopped, false for no change.
	 */
	private boolean
		mStop;
	
	/**
	 * Default timeouts are 30 seconds for the connection and for each read.
	 */
	private long
		mConnectionTimeout = 30000,
		mReadTimeout = 30000;

	private State
		mCurrentState = State.NOT_STARTED;
	
	/**
	 * Default publishes a progress event for each 5% downloaded.
	 */
	private double
		mEventProgressGranularity = 0.05;
	
	private String[]
		mPermittedContentTypes;

	/**
	 * The transfer buffer is allocated once per download with this size. A value of zero or less
	 * fails when the download starts.
	 */
	private int
		mBufferSizeBytes = 1024;

	private boolean
		mUsePartFile;
	
	/**
	 * The registered listener(s).
	 */
	private final JSACompositeEventListener<DownloadEvent>
		mEventListener = new JSACompositeEventListener<DownloadEvent>();
	
	/**
	 * Class constructor.
	 */
	public JSAFileDownloader() {
		super();
	}
	
	/**
	 * Class constructor - set {@code readTimeout}.
	 * 
	 * @param readTimeout time in milliseconds after which time out occurs.
	 */
	public JSAFileDownloader(long readTimeout) {
		super();
		mReadTimeout = readTimeout;
	}
	
	/**
	 * Class constructor - set {@code connectionTimeout} and {@code readTimeout}.
	 * 
	 * @param connectionTimeout time in milliseconds after which time out occurs to establish an initial connection.
	 * @param readTimeout time in milliseconds after which time out occurs after a connection has been established.
	 */
	public JSAFileDownloader(long connectionTimeout, long readTimeout) {
		super();
		mConnectionTimeout = connectionTimeout;
		mReadTimeout = readTimeout;
	}
	
	/**
	 * Set the timeout delay in milliseconds. If a connection has been open and a time period of this delay
	 * elapses without data being read, the connection will timeout and an {@link IOException} thrown.
	 * <br /><br />
	 * This is deprecated, please use {@link #setReadTimeout(long)} instead.
	 * 
	 * @param timeoutDelay in milliseconds.
	 */
	@Deprecated
	public void setTimeoutDelay(long timeoutDelay) {
		mReadTimeout = timeoutDelay;
	}
	
	/**
	 * Set the connection timeout delay in milliseconds. If an initial connection has not been established within
	 * this delay period of time, the connection will timeout and an {@link IOException} thrown.
	 * 
	 * @param connectionTimeout timeout delay in milliseconds.
	 */
	public void setConnectionTimeout(long connectionTimeout) {
		mConnectionTimeout = connectionTimeout;
	}
	
	/**
	 * Set the read timeout delay in milliseconds. If a connection has been open and a time period of this delay
	 * elapses without data being read, the connection will timeout and an {@link IOException} thrown.
	 * 
	 * @param readTimeout timeout delay in milliseconds.
	 */
	public void setReadTimeout(long readTimeout) {
		mReadTimeout = readTimeout;
	}
	
	/**
	 * Set how granular download progress events are. For example, if 0.05 (5%) then download progress
	 * will be published each time an additional 5% of the file has been downloaded.
	 * 
	 * @param granularity how granular download progress events are.
	 */
	public void setEventProgressGranularity(double granularity) {
		mEventProgressGranularity = granularity;
	}
	
	/**
	 * Set the HTTP response content type(s) required for successful download.
	 * If files of other content-type's are attempt to be downloaded then
	 * download will be stopped.
	 * <br/><br/>
	 * Defaults to allow all content-type.
	 * 
	 * @param contentTypes array of HTTP response content types required
	 * for successful download (null for no restriction).
	 */
	public void setPermittedContentTypes(String[] contentTypes) {
		mPermittedContentTypes = contentTypes;
	}
	
	public void setUsePartFile(boolean flag) {
		mUsePartFile = flag;
	}

	/**
	 * Set the buffer size, in number of bytes, used to transfer
	 * bytes from the HTTP response to disk. Defaults to 1024
	 * bytes.
	 * 
	 * @param bufferSizeBytes size of buffer in bytes.
	 */
	public void setBufferSizeBytes(int bufferSizeBytes) {
		mBufferSizeBytes = bufferSizeBytes;
	}
	
	/**
	 * Gets the current state.
	 * 
	 * @return current state.
	 */
	public State getCurrentState() {
		return mCurrentState;
	}
	
	/**
	 * Stop the download. Note that this method will return immediately. Once the stop is processed a
	 * {@link #EVENT_DOWNLOAD_STOPPED} event will be published. However, this cannot be guaranteed as the
	 * process may have already finished or had an error and any attempt to stop the process will have no
	 * effect. The safest way to ensure that the download has reached a completed state is to use a
	 * {@link JSAOnEventListener} and listen for one of the following events:
	 * <ul>
	 *  <li>{@link #EVENT_DOWNLOAD_COMPLETE}</li>
	 *  <li>{@link #EVENT_DOWNLOAD_ERROR}</li>
	 *  <li>{@link #EVENT_DOWNLOAD_STOPPED}</li>
	 * </ul>
	 */
	public void stop() {
		mStop = true;
	}
	
	/**
	 * Attempt to download a file from a given URL to an internal file path.
	 * This method blocks the control until the file has successfully downloaded
	 * or an error has occurred.
	 * <br /><br /> 
	 * This is deprecated, please use {@link #download(String, File)} instead.
	 * 
	 * @param fromUrl URL to download file from.
	 * @param toPath internal file system path to download file to.
	 * 
	 * @return true if successful, false if unsuccessful or fails.
	 * 
	 * @throws IOException 
	 */
	@Deprecated
	public boolean download(@NonNull String fromUrl, @NonNull String toPath) throws IOException, InvalidContentTypeException {
		return download(fromUrl, new File(toPath));
	}
	
	/**
	 * Attempt to download a file from a given URL to an internal file system. This method
	 * also downloads response headers to the {@code responseHeaderOutputStream} output
	 * stream. This method blocks the control until the file has successfully downloaded
	 * or an error has occurred. 
	 * <br /><br />
	 * This method closes the {@code responseHeaderOutputStream} output stream once
	 * complete or fails.
	 * <br /><br /> 
	 * This is deprecated, please use {@link #download(String, File, OutputStream)} instead.
	 * 
	 * @param fromUrl		URL to download file from.
	 * @param toPath		internal file path to download file to.
	 * @param responseHeaderOutputStream output stream to append http response header data to,
	 * or null to discard.
	 * 
	 * @return true if successful, false if unsuccessful or fails.
	 * 
	 * @throws IOException 
	 */
	@Deprecated
	public boolean download(@NonNull String fromUrl, @NonNull String toPath, @Nullable OutputStream responseHeaderOutputStream) throws IOException, InvalidContentTypeException {
		return download(fromUrl, new File(toPath), responseHeaderOutputStream);
	}
	
	/**
	 * Attempt to download a file from a given URL to an internal file path.
	 * <br /><br /> 
	 * This is deprecated, please use {@link #download(String, File, OutputStream, List)} instead.
	 * 
	 * @param fromUrl URL to download file from.
	 * @param toPath internal file path to download file to.
	 * @param responseHeaderOutputStream output stream to append http response header data to,
	 * or null to discard.
	 * @param httpRequestHeaders optional list of headers to be supplied with the HTTP request, or null to
	 * send no additional headers.
	 * 
	 * @return true if successful, false if unsuccessful or fails.
	 * 
	 * @throws IOException 
	 */
	@Deprecated
	public boolean download(@NonNull String fromUrl, @NonNull String toPath, @Nullable OutputStream responseHeaderOutputStream,
    		@Nullable List<Header> httpRequestHeaders) throws IOException, InvalidContentTypeException {
		return download(fromUrl, new File(toPath), responseHeaderOutputStream, httpRequestHeaders);
	}
	
	/**
	 * Attempt to download a file from a given URL to an internal file path. This method
	 * blocks the control until the file has successfully downloaded
	 * or an error has occurred. If any error occurs when an exception is thrown.
	 * 
	 * @param fromUrl URL to download file from.
	 * @param toPath internal file path to download file to.
	 * 
	 * @return true if successful, false if unsuccessful or fails.
	 * 
	 * @throws IOException if any IO error occurs. An exception will be thrown even if an HTTP error occurs
	 * when downloading the requested resource, e.g. if a 404 is returned. 
	 */
	public boolean download(@NonNull String fromUrl, @NonNull File toFile) throws IOException, InvalidContentTypeException {
		return download(fromUrl, toFile, null);
	}
    
	/**
	 * Attempt to download a file from a given URL to an internal file system. This method
	 * also downloads response headers to the {@code responseHeaderOutputStream} output
	 * stream. This method blocks the control until the file has successfully downloaded
	 * or an error has occurred. If any error occurs when an exception is thrown. 
	 * <br /><br />
	 * This method closes the {@code responseHeaderOutputStream} output stream once
	 * complete or fails.
	 * 
	 * @param fromUrl URL to download file from.
	 * @param toDownloadFile internal file path to download file to.
	 * @param responseHeaderOutputStream output stream to append http response header data to,
	 * or null to discard.
	 * @return true if successful, false if unsuccessful or fails. An exception will be thrown even if an HTTP error occurs
	 * when downloading the requested resource, e.g. if a 404 is returned. 
	 * 
	 * @throws IOException if any IO error occurs.
	 * @throws InvalidContentTypeException
	 */
	public boolean download(@NonNull String fromUrl, @NonNull File toDownloadFile, @Nullable OutputStream responseHeaderOutputStream) throws IOException, InvalidContentTypeException {
		return download(fromUrl, toDownloadFile, responseHeaderOutputStream, null);
	}

	@SuppressLint("NewApi")
	public boolean download(@NonNull String fromUrl, @NonNull File toDownloadFile, @Nullable OutputStream responseHeaderOutputStream,
    		@Nullable List<Header> httpRequestHeaders) throws IOException, InvalidContentTypeException {
		return download(fromUrl, toDownloadFile, responseHeaderOutputStream, httpRequestHeaders, false);
	}
	
	/**
	 * Attempt to download a file from a given URL to an internal file path. This method
	 * blocks the control until the file has successfully downloaded
	 * or an error has occurred. If any error occurs when an exception is thrown.
	 * <br /><br />
	 * This method closes the {@code responseHeaderOutputStream} output stream once
	 * complete or fails.
	 * 
	 * @param fromUrl URL to download file from.
	 * @param toDownloadFile internal file path to download file to.
	 * @param responseHeaderOutputStream output stream to append http response header data to,
	 * or null to discard.
	 * @param httpRequestHeaders optional list of headers to be supplied with the HTTP request, or null to
	 * send no additional headers.
	 * @param resume true to resume from any prior download to the same file, false to replace if exists. 
	 * 
	 * @return true if successful, false if unsuccessful or fails. An exception will be thrown even if an HTTP error occurs
	 * when downloading the requested resource, e.g. if a 404 is returned. 
	 * 
	 * @throws IOException if any IO error occurs.
	 * @throws InvalidContentTypeException
	 */
	@SuppressLint("NewApi")
	public boolean download(@NonNull String fromUrl, @NonNull File toDownloadFile, @Nullable OutputStream responseHeaderOutputStream,
    		@Nullable List<Header> httpRequestHeaders, boolean resume) throws IOException, InvalidContentTypeException {
		// Kept outside the try so the finally block can close the stream whichever step fails.
		InputStream inputStream = null;
		File destinationFile = toDownloadFile;
		
		// Null arguments are rejected before the state changes, so a refused call leaves the state
		// as it was.
		if (fromUrl == null || toDownloadFile == null) {
			throw new IllegalArgumentException("url and to properties must be non-null: " + fromUrl + ", " + toDownloadFile);
		}

		/* Set current state. */
		mCurrentState = State.STARTED;
		
		try {
			final HttpClient client;
			{
				final BasicHttpParams httpParams = new BasicHttpParams();
				// The long timeouts are narrowed to int for the HTTP parameters, so values above
				// Integer.MAX_VALUE milliseconds wrap.
				HttpConnectionParams.setConnectionTimeout(httpParams, (int)mConnectionTimeout);
				HttpConnectionParams.setSoTimeout(httpParams, (int)mReadTimeout);
				client = new DefaultHttpClient(httpParams);
			}

			if (mUsePartFile) {
				// With part files, resume and all writes use the ".part" file. The destination
				// name appears only after the rename that follows a full download.
				destinationFile = generateTempFile(toDownloadFile);
			}
	
			/* Resume from the length of any existing file if requested. */
			long resumeOffset = 0;
			// The resume offset is the current file length. Without resume, any existing file is
			// deleted once the response is accepted, so the new bytes replace it.
			if (resume && destinationFile.exists()) {
				resumeOffset = destinationFile.length();
			}

			/* Attempt to open an input stream. */
			final HttpResponse httpResponse = initialiseConnection(client, fromUrl, httpRequestHeaders, resumeOffset);

			/* Ensure response code is valid. */
			final boolean responseCodePartialContent;
			{
				final int responseCode = httpResponse.getStatusLine().getStatusCode();
				final boolean responseCodeOK = responseCode == HTTP_RESPONSE_CODE_OK;
				responseCodePartialContent = responseCode == HTTP_RESPONSE_CODE_PARTIAL_CONTENT;
	
				if (!responseCodeOK && !responseCodePartialContent) {
					throw new HttpResponseException(responseCode, "invalid response");
				}

				String contentType = null;
				// When permitted types are configured, a response with no Content-Type header is
				// rejected, just like one that does not match.
				final Header contentTypeHeader = httpResponse.getEntity().getContentType();
				if (contentTypeHeader != null) contentType = contentTypeHeader.getValue();
				if (mPermittedContentTypes != null) {
					if (contentType == null || !contentTypePermitted(contentType)) throw new InvalidContentTypeException(contentType);
				}
			}
	
			/* Get response head data. */
			if (responseHeaderOutputStream != null) appendResponseHeadersToOutputStream(httpResponse, responseHeaderOutputStream);
	
			/* Check content-range header. */
			long toDownloadFileLengthBytes = 0;
			int byteCount = 0;
			{
				final Header contentRangeHeader = httpResponse.getFirstHeader(HTTP_RESPONSE_HEADER_CONTENT_RANGE);
				ContentRangeResponse contentRangeResponse = null;
				if (contentRangeHeader != null) contentRangeResponse = ContentRangeResponse.parse(contentRangeHeader.getValue());
				
				// A 206 response without a parsable Content-Range gives no start offset, so its
				// bytes cannot be placed in the file. A 200 response may omit the header, and then
				// the entity length is used instead.
				if (responseCodePartialContent && contentRangeResponse == null) throw new IllegalStateException("range invalid");
				if (contentRangeResponse != null) toDownloadFileLengthBytes = contentRangeResponse.mLengthBytes;
				else toDownloadFileLengthBytes = httpResponse.getEntity().getContentLength();
	
				// A local file longer than the remote resource cannot be a prefix of it, so
				// resuming from it is refused.
				if (toDownloadFileLengthBytes >= 0 && resumeOffset > toDownloadFileLengthBytes) throw new IllegalStateException("destination file length: ");
	
				/* Writing starts at the first byte of the returned range. */
				if (contentRangeResponse != null) {
					// The file position starts at the server's first returned byte, not at the
					// local resume offset. writeBytesToDisk refuses an offset past the current
					// file length, so a range the server starts later than the local file fails
					// there.
					byteCount = contentRangeResponse.mFromBytes;
				}
			}

			/* Create input stream. */
			if (!resume && destinationFile.exists() && !destinationFile.delete()) {
				throw new IOException("unable to replace file: " + destinationFile);
			}
			inputStream = httpResponse.getEntity().getContent();		

			/* Published initial event. */
			mEventListener.onEvent(new DownloadEvent(EVENT_DOWNLOAD_START));

			/* Start download. */
			final byte[] buffer = new byte[mBufferSizeBytes];
			{
				double nextProgressUpdateEventThreshold = mEventProgressGranularity;
				// mStop is checked only between reads, so a stop request takes effect after the
				// current blocking read returns. mStop is never reset, so a downloader that has
				// been stopped also stops any later download on the same instance at once.
				while (!mStop) {
					final int readBytes = inputStream.read(buffer);
					// When the total length is known, end of stream is accepted only when the byte
					// position exactly matches it. A short body raises an exception, so a truncated
					// transfer never reaches the rename or the completion event.
					if (readBytes == -1 && toDownloadFileLengthBytes >= 0 && byteCount != toDownloadFileLengthBytes) {
						throw new FileNotFoundException("input stream incomplete");
					}
					if (readBytes == -1) break;
					
					/* Output to file. */
					if (!writeBytesToDisk(destinationFile, buffer, byteCount, readBytes)) {
						throw new IllegalStateException("failure to write bytes to disk: " + destinationFile);
					}
					
					/* Output to output stream. */
					if (responseHeaderOutputStream != null) {
						responseHeaderOutputStream.write(buffer, 0, readBytes);
						responseHeaderOutputStream.flush();
					}
					byteCount += readBytes;

					// Progress is the fraction of the whole file, so on a resumed download it
					// starts from the range offset rather than zero. With a 1000-byte file resumed
					// at 400, the first 100-byte read reports 0.5.
					double progress = byteCount / (double)toDownloadFileLengthBytes;
					// The negated test also publishes when progress is NaN, because a NaN
					// comparison is false. Any progress at or above the threshold publishes.
					if (!(progress < nextProgressUpdateEventThreshold)) {
						mEventListener.onEvent(new DownloadEvent(EVENT_DOWNLOAD_PROGRESS_UPDATE, progress));
						// The next threshold is the granularity step just above the current
						// progress, so one large read that skips several steps still publishes
						// only one event. With granularity 0.05 and progress 0.23, int(0.23 /
						// 0.05) = 4, giving a next threshold of 5 * 0.05 = 0.25.
						nextProgressUpdateEventThreshold =
								((int)(progress / mEventProgressGranularity) + 1) * mEventProgressGranularity;
					}
				}
			}
	
			/* Check for state. */
			if (!mStop) {
				/* If applicable move temp file to actual file. */
				if (mUsePartFile && destinationFile != null) {
					// If the rename fails, the error event is published and false is returned. The
					// state stays STARTED, and the part file is left in place for a later resume.
					if (!destinationFile.renameTo(toDownloadFile)) {
						mEventListener.onEvent(new DownloadEvent(EVENT_DOWNLOAD_ERROR));
						return false;
					}
				}
				
				/* Set current state. */
				mCurrentState = State.FINISHED;

				/* Published finished event. */
				mEventListener.onEvent(new DownloadEvent(EVENT_DOWNLOAD_COMPLETE, 1.0));
	
				return true;
			}
			else {
				/* Set current state. */
				mCurrentState = State.STOPPED_ON_REQUEST;
				
				/* Publish stopped event. */
				final double progress = (byteCount / (double)toDownloadFileLengthBytes);
				mEventListener.onEvent(new DownloadEvent(EVENT_DOWNLOAD_STOPPED, progress));
				
				return false;
			}
		}
		catch (Exception e) {
			/* Set current state. */
			mCurrentState = State.STOPPED_ON_EXCEPTION;
			mEventListener.onEvent(new DownloadEvent(EVENT_DOWNLOAD_ERROR));
			
			if (e instanceof InvalidContentTypeException) throw (InvalidContentTypeException)e;
			if (e instanceof IOException) throw (IOException)e;

			// The IOException(Throwable) constructor exists only from API level 9. Older levels
			// keep just the message.
			if (Build.VERSION.SDK_INT >= 9) throw new IOException(e);
			else throw new IOException(e.getMessage());
		}
		finally {
			/* Close the stream. */
			if (inputStream != null) {
				try {
					// Close failures are only logged, so they never hide the result or the
					// exception from the download.
					inputStream.close();
				}
				catch (Exception e) {
					JSALogUtil.e("error closing input stream", e, JSAFileDownloader.class);
				}
			}
			
			/* Flush and close the output stream. */
			if (responseHeaderOutputStream != null) {
				try {
					responseHeaderOutputStream.flush();
				}
				catch (Exception e) {
					JSALogUtil.e("error flushing output stream", e, JSAFileDownloader.class);
				}
			}
			
			/* Close the output stream. */
			if (responseHeaderOutputStream != null) {
				try {
					responseHeaderOutputStream.close();
				}
				catch (Exception e) {
					JSALogUtil.e("error closing output stream", e, JSAFileDownloader.class);
				}
			}
		}
	}

	/**
	 * Opens an HTTP connection to {@code fromUrl}.
	 * 
	 * @param fromUrl			the url to open the connection to.
	 * 
	 * @return an open HTTP connection.
	 * 
	 * @throws IOException if a connection could not be opened.
	 * @throws MalformedURLException if the {@link URL} is malformed.
	 */
	protected HttpURLConnection openConnection(String fromUrl) throws MalformedURLException, IOException {
		URL url = new URL(fromUrl);
		return (HttpURLConnection)url.openConnection();
	}
	
	/**
	 * Appends the Http response headers to the given output stream.
	 * 
	 * @param httpResponse		the HttpResponse to read headers from.
	 * @param outputStream		the output stream to append the
	 * headers to.
	 * 
	 * @throws IOException if an error occurs writing to the {@code outputStream}.
	 */
	private void appendResponseHeadersToOutputStream(HttpResponse httpResponse, OutputStream outputStream) throws IOException {
		final StringBuilder headerStringBuilder = new StringBuilder();
		final int statusCode = httpResponse.getStatusLine().getStatusCode();
		final String reason = httpResponse.getStatusLine().getReasonPhrase();
		// The status line always says HTTP/1.1, whatever protocol version the response actually
		// used.
		headerStringBuilder.append("HTTP/1.1 " + Integer.toString(statusCode) + " " + reason + "\n");
		for (Header header : httpResponse.getAllHeaders()) {
			headerStringBuilder.append(header.getName());
			headerStringBuilder.append(": ");
			headerStringBuilder.append(header.getValue());
			headerStringBuilder.append("\n");
		}
		/* Add empty line to break header from body response. */
		headerStringBuilder.append("\n");
		// getBytes() uses the platform default charset.
		final byte[] headerBytes = headerStringBuilder.toString().getBytes();
		outputStream.write(headerBytes, 0, headerBytes.length);
	}
	
	public File generateTempFile(File destinationFile) {
		// The part file sits beside the destination, so the final rename stays in the same
		// directory.
		return new File(generateTempFileName(destinationFile.getAbsolutePath()));
	}
	
	@Deprecated
	protected String generateTempFileName(String destinationFilePath) {
		// The part file name is the destination path with ".part" appended.
		return destinationFilePath + ".part";
	}

	private boolean contentTypePermitted(String contentType) {
		if (mPermittedContentTypes == null) return true;
		// Matching is a substring test, so a configured "text/html" also accepts "text/html;
		// charset=UTF-8".
		for (String permittedContentType : mPermittedContentTypes) if (contentType.contains(permittedContentType)) return true;
		return false;
	}
	
	@Override
	public boolean isListenerRegistered(
			JSAOnEventListener<DownloadEvent> listener) {
		return mEventListener.isListenerRegistered(listener);
	}

	@Override
	public boolean registerListener(
			JSAOnEventListener<DownloadEvent> listener) {
		return mEventListener.registerListener(listener);
	}
	
	@Override
    public boolean registerListener(
    		JSAOnEventListener<DownloadEvent> listener, boolean weakReference) {
		return mEventListener.registerListener(listener, weakReference);
	}
	

	@Override
	public boolean unregisterListener(
			JSAOnEventListener<DownloadEvent> listener) {
		return mEventListener.unregisterListener(listener);
	}
	
	/**
	 * Open a new connection at the provided URL. This method may be overridden
	 * in order to set specific HTTP request headers.
	 * 
	 * @param client HTTP client used to perform GET request.
	 * @param url URL to download HTTP file from.
	 * @param httpRequestHeaders zero or more headers to include in HTTP GET request, or null for none.
	 * @param resumeFromBytesReceived number of bytes already received so can resume from this value, or
	 * 0 to start from the beginning.
	 * @return HTTP response associated with the performed GET request.
	 * 
	 * @throws ClientProtocolException
	 * @throws IOException
	 */
	protected HttpResponse initialiseConnection(@NonNull HttpClient client, @NonNull String url,
			@Nullable List<Header> httpRequestHeaders, long resumeFromBytesReceived) throws ClientProtocolException, IOException {
		final HttpGet httpGet = new HttpGet(url);
		if (httpRequestHeaders != null) {
			for (Header httpHeader : httpRequestHeaders) httpGet.addHeader(httpHeader);
		}
		// A Range header is sent only for a non-zero offset. A fresh download asks for the whole
		// resource, and the server may answer 200.
		if (resumeFromBytesReceived != 0) {
			httpGet.addHeader(JSAFileDownloader.HTTP_REQUEST_HEADER_RANGE, "bytes=" + resumeFromBytesReceived + "-");
		}
		// "Connection: close" asks the server not to keep the connection alive, because each
		// download builds its own client.
		httpGet.addHeader(JSAFileDownloader.HTTP_REQUEST_HEADER_CONNECTION, "close");
		// The caller checks the status code. This method returns whatever response the client
		// receives.
		return client.execute(httpGet);
	}

	private static boolean writeBytesToDisk(File file, byte[] bytes, int offset, int count) throws IOException {
		if (bytes == null) throw new IllegalArgumentException("bytes invalid");
		if (offset < 0) throw new IllegalArgumentException("invalid offset: " + offset);
		if (count < 0) throw new IllegalArgumentException("invalid count: " + count);
		// A write into a file that does not exist is allowed only at offset 0, and never past the
		// current end. This keeps writes contiguous, with no zero-filled gap in the file.
		if (!file.exists() && offset != 0) return false;
		if (offset > file.length()) return false;

		/* Write bytes to disk using the random access file associated with file at position offset. */
		final RandomAccessFile randomAccessFile = new RandomAccessFile(file, "rw");
		try {
			randomAccessFile.seek(offset);
			randomAccessFile.write(bytes, 0, count);
		} finally {
			randomAccessFile.close();
		}
		return true;
	}
	
	//<editor-fold desc="DownloadEvent Class">
	/**
	 * File download event.
	 */
	public static final class DownloadEvent extends JSAEvent {

	    //<editor-fold desc="Properties">
		private String 		mType;
		private double		mProgress;
	    //</editor-fold>
	    
	    //<editor-fold desc="Constructors">
	    private DownloadEvent(String type, double progress) {
	    	super();
	    	mType = type;
	    	mProgress = progress;
	    }
	    
	    /**
	     * Events built without a progress value report 0.0.
	     */
	    private DownloadEvent(String type) {
	    	super();
	    	mType = type;
	    }
	    //</editor-fold>

	    //<editor-fold desc="Getters">
	    public String getType() {
	    	return mType;
	    }
	    
	    public double getProgress() {
	    	return mProgress;
	    }
	    //</editor-fold>
	}
	//</editor-fold>
	
	/**
	 * Content range response header value for HTTP GET request with
	 * Range: bytes= request header.
	 */
	public static class ContentRangeResponse {
		
		/**
		 * From byte.
		 */
		public final int
			mFromBytes;
		
		/**
		 * To byte.
		 */
		public final int
			mToBytes;
		
		/**
		 * Total content length.
		 */
		public final int
			mLengthBytes;

		/**
		 * Values are stored as given. The parse method is the only place that reads them from a
		 * header.
		 */
		public ContentRangeResponse(int fromBytes, int toBytes, int lengthBytes) {
			super();
			mFromBytes = fromBytes;
			mToBytes = toBytes;
			mLengthBytes = lengthBytes;
		}
		
		/**
		 * Parses {@code headerValueUnparsed} in the following format:
		 * <br /><br />
		 * <b>"bytes fromBytes-toBytes/lengthBytes"</b>
		 * 
		 * @param headerValueUnparsed raw and unparsed {@link #HTTP_RESPONSE_HEADER_CONTENT_RANGE} header value.
		 * 
		 * @return parsed instance.
		 * 
		 * @throws IllegalArgumentException if {@code headerValueUnparsed} cannot be parsed.
		 */
		public static ContentRangeResponse parse(String headerValueUnparsed) {
			final Matcher matcher = CONTENT_RANGE_RESPONSE_HEADER_PATTERN.matcher(headerValueUnparsed);
			if (!matcher.matches()) throw new IllegalArgumentException();
			
			// Integer.parseInt throws NumberFormatException for numbers outside the int range, so
			// any value above 2147483647 fails to parse.
			final int
				fromBytes = Integer.parseInt(matcher.group(1)),
				toBytes = Integer.parseInt(matcher.group(2)),
				lengthBytes = Integer.parseInt(matcher.group(3));
			
			return new ContentRangeResponse(fromBytes, toBytes, lengthBytes);
		}
	}
	
	//<editor-fold desc="State Enum">
	public enum State {
		NOT_STARTED,
		STARTED,
		FINISHED,
		STOPPED_ON_REQUEST,
		STOPPED_ON_EXCEPTION;
	}
	//</editor-fold>
	
	public static final class InvalidContentTypeException extends Exception {

		private static final long serialVersionUID = 696814324888478685L;

		private String
			mContentType;
		
		private InvalidContentTypeException(String contentType, String message) {
			super(message);
			mContentType = contentType;
		}
		
		private InvalidContentTypeException(String contentType) {
			super("invalid content type: " + contentType);
			mContentType = contentType;
		}
		
		public String getContentType() {
			return mContentType;
		}
	}
}
