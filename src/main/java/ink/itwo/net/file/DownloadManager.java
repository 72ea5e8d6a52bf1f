/*
 * Downloads a file over Retrofit and writes it to a local path, returning an Observable that emits
 * the saved File. A lazily created singleton holds one base OkHttpClient and Retrofit. When a
 * progress listener is set, a download uses a per-call copy with a progress interceptor; otherwise
 * it uses the base client as is. The request runs on the IO scheduler, the disk write on the
 * computation scheduler, and the result arrives on the Android main thread.
 */
package ink.itwo.net.file;

import ink.itwo.net.NetManager;
import ink.itwo.net.http.ApiService;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;

/**
 * @Title: DownloadManager
 * @Description: 下载文件统一管理器
 */
public class DownloadManager {

    /**
     * Connect timeout in seconds. Only the connect timeout is set, so read and write timeouts stay
     * at OkHttp's defaults.
     */
    private static final int DEFAULT_TIMEOUT = 15;

    private Retrofit retrofit;

    private OkHttpClient okHttpClient;

    //构造方法私有
    private DownloadManager() {
        okHttpClient = new OkHttpClient.Builder()
                .retryOnConnectionFailure(true)
                .connectTimeout(DEFAULT_TIMEOUT, TimeUnit.SECONDS)
                .build();

        // NetManager.BASE_URL is read once here, so changing it after the singleton exists has no
        // effect; the full download URL is passed per call.
        retrofit = new Retrofit.Builder()
                .baseUrl(NetManager.BASE_URL)
                .client(okHttpClient)
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build();
    }

    //获取单例
    public static DownloadManager getInstance() {
        // Double-checked locking: the second null check inside the lock stops two threads from
        // both constructing an instance, and the volatile field publishes the built object.
        if (singleton == null) {
            synchronized (DownloadManager.class) {
                if (singleton == null) {
                    singleton = new DownloadManager();
                }
            }
        }
        return singleton;
    }

    private static volatile DownloadManager singleton;


    /**
     * Shortcut for a download with default options: the old file is deleted and there is no
     * progress listener.
     */
    public Observable<File> down(String downLoadUrl, String savePath) {
        return down(DownloadManager.Builder.newBuilder().setDownLoadUrl(downLoadUrl).setSavePath(savePath));
    }

    public Observable<File> down(Builder downBuild) {

        // Works on a local reference so the shared retrofit field is never replaced by a
        // listener-specific copy.
        Retrofit retrofit = this.retrofit;
        if (downBuild.listener != null) {
            DownloadProgressInterceptor interceptor = new DownloadProgressInterceptor(downBuild.listener);
            // Each time, the client is rebuilt from the original okHttpClient, so only one
            // progress interceptor is attached. The rebuilt retrofit serves this download only.
            retrofit = retrofit.newBuilder()
                    .client(okHttpClient.newBuilder()
                            .addInterceptor(interceptor)
                            .build())
                    .build();
        }

        final File file = new File(downBuild.savePath);
        // The request and its unsubscription both run on the IO scheduler, and the response body
        // becomes a raw byte stream before the thread switch.
        return retrofit.create(ApiService.class).download(downBuild.downLoadUrl)
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .flatMap(new Function<ResponseBody, ObservableSource<InputStream>>() {
                    @Override
                    public ObservableSource<InputStream> apply(ResponseBody responseBody) throws Exception {
                        return Observable.just(responseBody.byteStream());
                    }
                })
                .observeOn(Schedulers.computation()) // 用于计算任务
                .flatMap(new Function<InputStream, ObservableSource<File>>() {
                    @Override
                    public ObservableSource<File> apply(InputStream inputStream) throws Exception {
                        try {
                            if (!file.getParentFile().exists())
                                file.getParentFile().mkdirs();
                            // isDeleteOld defaults to true. Even when it is false, writeFile opens
                            // the file without append, so existing contents are still replaced.
                            if (file.exists() && downBuild.isDeleteOld) {
                                file.delete();
                            }

                            writeFile(inputStream, file);
                            return Observable.just(file);
                        } catch (IOException e) {
                            e.printStackTrace();
                            throw new Exception(e.getMessage(), e);
                        }
                    }
                })
                .observeOn(AndroidSchedulers.mainThread()); // 操作UI主要在UI线程
    }

    /**
     * Copies the stream in 131072-byte chunks (1024 * 128) until read returns -1, then flushes.
     * The finally block closes both streams whether or not the copy succeeded, which also releases
     * the response body's stream.
     */
    private void writeFile(InputStream in, File file) throws IOException {

        FileOutputStream out = new FileOutputStream(file);
        try {
            byte[] buffer = new byte[1024 * 128];

            int len = -1;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            out.flush();
        } finally {
            out.close();
            in.close();
        }

    }

    /**
     * Collects the URL, save path, delete-old flag and optional progress listener. A null listener
     * means the shared client is used without a progress interceptor.
     */
    public static class Builder {
        private String downLoadUrl;//文件下载的地址
        private String savePath;//文件保存地址
        private boolean isDeleteOld = true;

        private DownloadProgressListener listener;

        public Builder setDownLoadUrl(String downLoadUrl) {
            this.downLoadUrl = downLoadUrl;
            return this;
        }

        public Builder setSavePath(String savePath) {
            this.savePath = savePath;
            return this;
        }

        public Builder setDeleteOld(boolean deleteOld) {
            this.isDeleteOld = deleteOld;
            return this;
        }

        public Builder setDownloadProgressListener(DownloadProgressListener listener) {
            this.listener = listener;
            return this;
        }


        public static Builder newBuilder() {
            return new Builder();
        }

        private Builder() {

        }

        /**
         * Runs the download through the shared singleton, building it on first use.
         */
        public Observable<File> execute() {
            return getInstance().down(this);
        }
    }
}
