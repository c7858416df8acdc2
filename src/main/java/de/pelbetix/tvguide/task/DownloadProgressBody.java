/*
 * Wraps another OkHttp response body and counts bytes as the consumer reads them. Type and length
 * come straight from the wrapped body. Every read, including the final one that finds the end,
 * calls the listener, so a caller can draw a bar. MainActivity receives these calls through
 * EpgViewModel.setListener.
 */
package de.pelbetix.tvguide.task;

import okhttp3.MediaType;
import okhttp3.ResponseBody;
import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;

import java.io.IOException;

/**
 * A response body over another one that reports, as it is read, the bytes read so far, the
 * content length (-1 when unknown) and whether the end has been reached.
 */
public final class DownloadProgressBody extends ResponseBody {

    private final ResponseBody responseBody;
    private final DownloadProgressListener listener;
    private BufferedSource bufferedSource;

    public DownloadProgressBody(ResponseBody responseBody, DownloadProgressListener listener) {
        this.responseBody = responseBody;
        this.listener = listener;
    }

    @Override
    public MediaType contentType() {
        return responseBody.contentType();
    }

    @Override
    public long contentLength() {
        return responseBody.contentLength();
    }

    @Override
    public BufferedSource source() {
        // Built once and then reused, so every read goes through the same counter; a second call
        // to source does not start counting from zero.
        if (bufferedSource == null) {
            bufferedSource = Okio.buffer(new ForwardingSource(responseBody.source()) {
                private long totalBytesRead = 0L;

                @Override
                public long read(Buffer sink, long byteCount) throws IOException {
                    long bytesRead = super.read(sink, byteCount);
                    // -1 marks the end of the body and adds nothing to the total.
                    totalBytesRead += bytesRead != -1 ? bytesRead : 0;
                    // Runs on whatever thread reads the body. For example, with a length of 2000,
                    // reads of 800, 800 and 400 bytes followed by -1 report 800, 1600, 2000 and
                    // then 2000 with done true; done is true only on that last call.
                    listener.onProgress(totalBytesRead, responseBody.contentLength(), bytesRead == -1);
                    return bytesRead;
                }
            });
        }
        return bufferedSource;
    }

    public interface DownloadProgressListener {
        void onProgress(long bytesRead, long contentLength, boolean done);
    }
}
