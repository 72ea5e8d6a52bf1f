package ink.itwo.net.file;

import java.io.Serializable;

/**
 * Set through the download Builder, which passes it to DownloadProgressInterceptor. Sizes are in
 * bytes.
 */
public interface DownloadProgressListener extends Serializable {

    /**
     * 显示进度
     * @param bytesRead 已下载大小（B）
     * @param contentLength 文件总大小（B）
     * @param done 是否下载完成
     */
    void update(long bytesRead, long contentLength, boolean done);
}
