/*
 * A request body that streams a file in 8 KiB steps. After each step is flushed, it tells the
 * listener how many bytes have gone out of the file's length. The path and index are passed back
 * unchanged, so one listener can tell several files apart.
 */
package ink.itwo.net.file;

import java.io.File;
import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import okio.BufferedSink;
import okio.Okio;
import okio.Source;

/**
 * 上传文件的请求体：写出文件时报告进度
 */
public class UploadProgressResponseBody extends RequestBody {

    private static final long SEGMENT_SIZE = 8 * 1024;

    private String filePath;
    private int index;
    private File file;
    private UploadProgressListener listener;

    public UploadProgressResponseBody(String filePath, int index, File file, UploadProgressListener listener) {
        this.filePath = filePath;
        this.index = index;
        this.file = file;
        this.listener = listener;
    }

    @Override
    public MediaType contentType() {
        // The same media type as the file parts built without progress.
        return MultipartBody.FORM;
    }

    @Override
    public long contentLength() {
        return file.length();
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        long contentLength = contentLength();
        long bytesWritten = 0;
        long read;
        try (Source source = Okio.source(file)) {
            // Each loop moves at most SEGMENT_SIZE bytes into the sink's buffer and flushes them,
            // so a progress call follows every step. When each read fills its step, a 20000-byte
            // file reports 8192, 16384 and 20000, with done set only on the last. An empty file
            // makes no call at all.
            while ((read = source.read(sink.buffer(), SEGMENT_SIZE)) != -1) {
                bytesWritten += read;
                sink.flush();
                if (listener != null) {
                    listener.update(filePath, index, bytesWritten, contentLength, bytesWritten == contentLength);
                }
            }
        }
    }
}
