package com.alsanix.android.server;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.ResponseBody;
import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;
import okio.Source;

/**
 * Response body which reports the progress of reading it, e.g. of a tour file download. A resumed
 * download names the bytes already on disk, so progress is given for the whole file.
 */
public class ProgressResponseBody extends ResponseBody
{
    private final ResponseBody mResponseBody;
    private final ProgressListener mProgressListener;
    /**
     * Added to every reported file length; 0 for a download from the start.
     */
    private final long mPreviousFileSize;
    private BufferedSource mBufferedSource;


    /**
     * Constructor
     * @param responseBody The body to read
     * @param progressListener Told after every read
     * @param previousFileSize Bytes of the file already downloaded before this response
     */
    public ProgressResponseBody(ResponseBody responseBody, ProgressListener progressListener, long previousFileSize)
    {
        mResponseBody = responseBody;
        mProgressListener = progressListener;
        mPreviousFileSize = previousFileSize;
    }


    @Override
    public MediaType contentType()
    {
        return mResponseBody.contentType();
    }


    @Override
    public long contentLength()
    {
        // Counts only this response's bytes, not the whole file; -1 when the server gave no
        // length.
        return mResponseBody.contentLength();
    }


    /**
     * The same source on every call, so reads continue where the last one stopped.
     */
    @Override
    public BufferedSource source()
    {
        if (mBufferedSource == null)
        {
            // Wrapped only once: a second wrapper would restart the byte count and lose bytes
            // already buffered by the first.
            mBufferedSource = Okio.buffer(progressSource(mResponseBody.source()));
        }
        return mBufferedSource;
    }


    private Source progressSource(Source source)
    {
        return new ForwardingSource(source)
        {
            // Counts only this response's bytes; a listener that wants the file total adds
            // previousFileSize itself.
            private long mTotalBytesRead = 0L;

            @Override
            public long read(Buffer sink, long byteCount) throws IOException
            {
                long bytesRead = super.read(sink, byteCount);
                boolean done = (bytesRead == -1);
                // -1 marks the end and is not a byte count, so it is not added.
                if (!done)
                {
                    mTotalBytesRead += bytesRead;
                }

                // The length of this response is only the rest of the file, so the bytes already
                // on disk are added to give the whole file; -1 stays "unknown".
                long contentLength = mResponseBody.contentLength();
                // Example: 1000 bytes already on disk and a response of 4000 give 5000.
                long fileLength = (contentLength == -1) ? -1 : contentLength + mPreviousFileSize;

                // Called on every read, on the reading thread, including the final read with done
                // set and no new bytes.
                mProgressListener.update(mTotalBytesRead, fileLength, mPreviousFileSize, done);
                return bytesRead;
            }
        };
    }


    /**
     * Told the progress of reading a response body.
     */
    public interface ProgressListener
    {
        /**
         * @param bytesRead Bytes of this response read so far
         * @param contentLength Length of the whole file (this response plus previousFileSize), or -1 if unknown
         * @param previousFileSize Bytes of the file downloaded before this response
         * @param done True once the body has been read to its end
         */
        void update(long bytesRead, long contentLength, long previousFileSize, boolean done);
    }
}
