/*
 * Owns the single Retrofit instance used for all API calls, built by init from a Config and handed
 * out through create. init checks that NetManager already holds a context and a base URL. It then
 * configures an OkHttp client with timeouts, a disk cache under the app cache directory, optional
 * TLS settings and interceptors in a fixed order. The Config is kept so the interceptors and
 * refreshAccessToken share it after init, and both create and getConfig depend on init having run
 * first.
 */
package ink.itwo.net.http;

import android.text.TextUtils;

import com.google.gson.GsonBuilder;

import ink.itwo.net.NetManager;
import ink.itwo.net.interceptor.CommonParamsInterceptor;
import ink.itwo.net.interceptor.CookiesInterceptor;
import ink.itwo.net.interceptor.HeaderInterceptor;
import ink.itwo.net.interceptor.LoggingInterceptor;
import ink.itwo.net.interceptor.ReceivedCookiesInterceptor;
import ink.itwo.net.interceptor.TokenInterceptor;

import java.io.File;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;

import retrofit2.Converter;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * retrofit 管理器
 */

public class HTTPManager {

    /**
     * volatile lets the double-checked lock in getInstance publish a fully constructed instance to
     * other threads.
     */
    private static volatile HTTPManager singleton;

    private HTTPManager() {
    }

    public static HTTPManager getInstance() {
        if (singleton == null) {
            synchronized (HTTPManager.class) {
                if (singleton == null) {
                    singleton = new HTTPManager();
                }
            }
        }
        return singleton;
    }

    private Retrofit retrofit;
    /**
     * The builders persist across calls, so a second init adds its converter and interceptors
     * after those from the first.
     */
    private Retrofit.Builder retrofitBuilder;
    private OkHttpClient.Builder okHttpClientBuilder;
    private Config config;

    public void init(Config config) {
        if (NetManager.sContext == null) {
            throw new ExceptionInInitializerError("请先在全局Application中初始化！");
        }
        if (TextUtils.isEmpty(NetManager.BASE_URL)) {
            throw new ExceptionInInitializerError("请设置baseURL");
        }
        // A null argument means all Config defaults, for example 10 second timeouts and a 50 MB
        // cache.
        if (config == null) {
            config = new Config();
        }
        this.config = config;

        if (retrofitBuilder == null) {
            retrofitBuilder = new Retrofit.Builder();
        }

        if (okHttpClientBuilder == null) {
            okHttpClientBuilder = new OkHttpClient.Builder();
        }


        Converter.Factory converterFactory = config.getConverterFactory();
        if (converterFactory == null) {
            converterFactory = GsonConverterFactory.create(new GsonBuilder().setLenient().create());
        }
        retrofitBuilder.addConverterFactory(converterFactory);
        retrofitBuilder.baseUrl(NetManager.BASE_URL);
        retrofitBuilder.addCallAdapterFactory(RxJava2CallAdapterFactory.create());

        //超时时间 默认10秒
        okHttpClientBuilder.connectTimeout(config.getDefaultConnectTimeout(), TimeUnit.SECONDS);
        okHttpClientBuilder.writeTimeout(config.getDefaultWriteTimeout(), TimeUnit.SECONDS);
        okHttpClientBuilder.readTimeout(config.getDefaultReadTimeout(), TimeUnit.SECONDS);

        //设置缓存 默认50M
        File httpCacheDirectory = new File(NetManager.sContext.getCacheDir(), config.getCacheFileName());
        // The size is multiplied in int arithmetic, so a cacheSize of 2048 or more overflows
        // before it reaches the long parameter.
        Cache cache = new Cache(httpCacheDirectory, config.getCacheSize() * 1024 * 1024);
        okHttpClientBuilder.cache(cache);


        //添加https支持
        if (config.isHTTPS()) {
            // Chooses the TLS mode. Password, BKS stream and certificates together use all three,
            // and certificates alone use only them. Anything else takes the no-argument form, such
            // as a password and BKS stream with null certificates.
            if (!TextUtils.isEmpty(config.getInputStreamPassword()) && config.getBksFile() != null && config.getCertificates() != null) {
                //bks证书 + cer证书流
                SSLUtils.SSLParams sslParams = SSLUtils.getSslSocketFactory(config.getBksFile(), config.getInputStreamPassword(), config.getCertificates());
                okHttpClientBuilder.sslSocketFactory(sslParams.sSLSocketFactory, sslParams.trustManager);
            } else if (config.getCertificates() != null) {
                //只使用cer证书流
                SSLUtils.SSLParams sslParams = SSLUtils.getSslSocketFactory(config.getCertificates());
                okHttpClientBuilder.sslSocketFactory(sslParams.sSLSocketFactory, sslParams.trustManager);
            } else {
                //未提供证书
                SSLUtils.SSLParams sslParams = SSLUtils.getSslSocketFactory();
                okHttpClientBuilder.sslSocketFactory(sslParams.sSLSocketFactory, sslParams.trustManager);
            }
        }

        //设置全局header
        if (config.getRequestHeader() != null) {
            // Interceptors run in the order added: headers, common parameters, cookies, token,
            // custom, then logging, so the logger sees the fully rewritten request.
            okHttpClientBuilder.addInterceptor(new HeaderInterceptor(config.getRequestHeader()));
        }

        //设置全局的请求参数 （Map<String,String>）
        if (config.isRequestParamsEnable()) {
            // Common parameters are added before the token, so the token interceptor receives the
            // form body already rebuilt here.
            okHttpClientBuilder.addInterceptor(new CommonParamsInterceptor());
        }

        //cookie保存
        if (config.isCookSave()) {
            okHttpClientBuilder.addInterceptor(new CookiesInterceptor()).addInterceptor(new ReceivedCookiesInterceptor());
        }

        //是否需要添加全局token
        if (config.isTokenEnable()) {
            okHttpClientBuilder.addInterceptor(new TokenInterceptor());
        }


        //添加自定义interceptor
        if (config.getInterceptors() != null && !config.getInterceptors().isEmpty()) {
            for (Interceptor interceptor : config.getInterceptors()) {
                okHttpClientBuilder.addInterceptor(interceptor);
            }
        }

        //添加日志输出
        if (NetManager.DEBUG) {
            okHttpClientBuilder.addInterceptor(new LoggingInterceptor());
        }
        retrofitBuilder.client(okHttpClientBuilder.build());

        retrofit = retrofitBuilder.build();
    }


    /**
     * 根据传入的接口返回相应的api实现类
     *
     * @param service 传入的接口，其中包含了对接口请求的注解，通过返回的实现类可直接调用注解中对应请求方法的函数
     * @return 接口的实现类对象
     */
    public <T> T create(final Class<T> service) {
        // retrofit is null until init has run, so calling this earlier throws
        // NullPointerException.
        return retrofit.create(service);
    }


    /***
     * 刷新token
     * @param token token字符串
     */
    public void refreshAccessToken(String token) {
        // Takes effect on the next request because the token interceptor reads the config each
        // time; config is null before init.
        config.setAccessToken(token);
    }


    public Config getConfig() {
        return config;
    }


}
