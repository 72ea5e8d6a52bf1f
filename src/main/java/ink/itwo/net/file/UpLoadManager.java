/*
 * Uploads files as multipart requests through Retrofit, returning an Observable of the raw
 * response body. A lazily created singleton holds one OkHttpClient and one Retrofit, built from
 * NetManager.BASE_URL on first use. The three up overloads build their parts differently. One
 * sends a list of plain file parts under a single field name. One sends a single file wrapped for
 * progress reporting. One is driven by the Builder and combines text fields with progress-wrapped
 * files. Each request is subscribed on the IO scheduler and delivered on the Android main thread.
 */
package ink.itwo.net.file;

import android.support.annotation.NonNull;

import ink.itwo.net.NetManager;
import ink.itwo.net.http.ApiService;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;

/**
 * @Title: UpLoadManager
 * @Description: 上传文件统一管理器
 */
public class UpLoadManager {


    /**
     * Connect timeout in seconds; read and write timeouts keep OkHttp's defaults.
     */
    private static final int DEFAULT_TIMEOUT = 15;
    private Retrofit retrofit;
    private OkHttpClient okHttpClient;

    //构造方法私有
    private UpLoadManager() {
        okHttpClient = new OkHttpClient.Builder()
                .retryOnConnectionFailure(true)
                .connectTimeout(DEFAULT_TIMEOUT, TimeUnit.SECONDS)
                .build();

        retrofit = new Retrofit.Builder()
                .baseUrl(NetManager.BASE_URL)
                .client(okHttpClient)
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build();
    }

    //获取单例
    public static UpLoadManager getInstance() {
        // Double-checked locking over the volatile singleton field, so only one instance is built
        // even when several threads make their first call at once.
        if (singleton == null) {
            synchronized (UpLoadManager.class) {
                if (singleton == null) {
                    singleton = new UpLoadManager();
                }
            }
        }
        return singleton;
    }

    private static volatile UpLoadManager singleton;


    /**
     * Every path becomes its own part under the same field name, which falls back to "file" when
     * fileParam is null. These parts carry no progress reporting.
     */
    public Observable<ResponseBody> up(String url,  String fileParam, List<String> filePaths){
        List<MultipartBody.Part> list = new ArrayList<>();
        for(String filePath: filePaths){
            list.add(prepareFilePart(new File(filePath), fileParam==null? "file" : fileParam));
        }
        return retrofit.create(ApiService.class).uploadFiles(url, list)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread());
    }

    public Observable<ResponseBody> up(String url,  String fileParam, String filePath, UploadProgressListener listener){
        File file = new File(filePath);

        // The single file is always reported to the listener as index 0.
        UploadProgressResponseBody mProgressWrapper = new UploadProgressResponseBody(filePath, 0, file, listener);
        MultipartBody.Part body = MultipartBody.Part.createFormData(fileParam==null? "file" : fileParam, file.getName(), mProgressWrapper);
        return retrofit.create(ApiService.class).uploadFile(url, body)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    public Observable<ResponseBody> up(Builder builder){
        Map<String, RequestBody> params = new HashMap<>();
        if(builder.params!=null) {
            for(String p : builder.params.keySet()) {
                // Each value is turned into text with String.valueOf, so a null value is sent as
                // the text "null". The parts are typed as text/plain.
                params.put(p, RequestBody.create(MediaType.parse("text/plain"), String.valueOf(builder.params.get(p))));
            }
        }

        List<MultipartBody.Part> list = new ArrayList<>();
        if(builder.fileParams!=null){
            // number counts files across all field names, giving each progress wrapper a distinct
            // index. The order follows HashMap iteration rather than call order. With fields a
            // (two paths) and b (one path), the indices are 0, 1, 2, but which field gets 0
            // depends on that iteration.
            int number = 0;
            for(String fileParam: builder.fileParams.keySet()){
                List<String> filePaths = builder.fileParams.get(fileParam);
                for(String filePath : filePaths) {
                    File file = new File(filePath);
                    UploadProgressResponseBody mProgressWrapper = new UploadProgressResponseBody(filePath, number, file, builder.listener);
                    MultipartBody.Part body = MultipartBody.Part.createFormData(fileParam, file.getName(), mProgressWrapper);
                    list.add(body);
                    number++;
                }
            }
        }

        return retrofit.create(ApiService.class).uploadFiles(builder.url, params, list)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * 转换文件
     * @return MultipartBody.Part
     */
    @NonNull
    private MultipartBody.Part prepareFilePart(File file, String partName) {
        // Uses multipart/form-data (MultipartBody.FORM) as the part's content type and the file's
        // own name as the filename.
        RequestBody requestFile = RequestBody.create(MultipartBody.FORM, file);
        return MultipartBody.Part.createFormData(partName, file.getName(), requestFile);
    }

    public static class Builder {
        private String url;
        private Map<String, Object> params;
        private Map<String, List<String>> fileParams;

        private UploadProgressListener listener;

        private Builder(){

        }
        public Builder url(String url) {
            this.url = url;
            return this;
        }

        /**
         * A repeated name replaces the earlier value.
         */
        public Builder params(String param, Object value) {
            if(params==null)
                params= new HashMap<>();
            params.put(param, value);
            return this;
        }
        /**
         * Paths accumulate: calling this twice with the same field name appends to one list, and a
         * path given twice is uploaded twice. With no paths, the field is still registered with an
         * empty list.
         */
        public Builder fileParams(String param, String ...filePath) {
            if(fileParams==null)
                fileParams= new HashMap<>();
            List<String> list = fileParams.get(param);
            if(list==null)
                list = new ArrayList<>();
            list.addAll(Arrays.asList(filePath));

            fileParams.put(param, list);
            return this;
        }

        public Builder listener(UploadProgressListener listener) {
            this.listener = listener;
            return this;
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        /**
         * Sends the assembled request through the shared singleton.
         */
        public Observable<ResponseBody> execute() {
            return getInstance().up(this);
        }
    }
}
