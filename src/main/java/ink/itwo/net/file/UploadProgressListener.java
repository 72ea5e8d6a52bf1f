package ink.itwo.net.file;

import java.io.Serializable;

/**
 * index is the file's position in the upload order, and it is always 0 for a single-file upload.
 */
public interface UploadProgressListener extends Serializable {

    /**
     * 显示进度
     * @param filePath 文件路径
     * @param index 文件下标
     * @param bytesWritten 已上传大小（B）
     * @param contentLength 文件总大小（B）
     * @param done 是否上传完成
     */
    void update(String filePath, int index, long bytesWritten, long contentLength, boolean done);
}
