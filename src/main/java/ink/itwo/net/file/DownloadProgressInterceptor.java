/*
 * Reports download progress by wrapping each response body that the OkHttp chain returns. The
 * interceptor lets the request proceed, then swaps in a body whose source counts bytes as the
 * caller reads them. After each read it passes the listener a running total, the declared length
 * and an end flag. Nothing is reported until the body is read, so progress moves at the reader's
 * pace.
 */
package ink.itwo.net.file;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;

/**
 * 下载进度拦截器：读取响应体时报告进度
 */
public class DownloadProgressInterceptor implements Interceptor {

    private DownloadProgressListener listener;

    public DownloadProgressInterceptor(DownloadProgressListener listener) {
        this.listener = listener;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Response response = chain.proceed(chain.request());
        return response.newBuilder()
                .body(new DownloadProgressResponseBody(response.body(), listener))
                .build();
    }

    private static class DownloadProgressResponseBody extends ResponseBody {

        private ResponseBody responseBody;
        private DownloadProgressListener listener;
        /**
         * Built on the first call to source() and reused after that, so all reads share one
         * counter; a second wrapper would start counting from zero again.
         */
        private BufferedSource bufferedSource;

        DownloadProgressResponseBody(ResponseBody responseBody, DownloadProgressListener listener) {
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
            if (bufferedSource == null) {
                bufferedSource = Okio.buffer(new ForwardingSource(responseBody.source()) {
                    long totalBytesRead = 0L;

                    @Override
                    public long read(Buffer sink, long byteCount) throws IOException {
                        long bytesRead = super.read(sink, byteCount);
                        // read returns -1 once the body has ended.
                        totalBytesRead += bytesRead != -1 ? bytesRead : 0;
                        // Called on every read, including the final one that returns -1, so the
                        // last update has done set and the same total as the update before it.
                        // contentLength is -1 when the server sends no length.
                        listener.update(totalBytesRead, responseBody.contentLength(), bytesRead == -1);
                        return bytesRead;
                    }
                });
            }
            return bufferedSource;
        }
    }
}
