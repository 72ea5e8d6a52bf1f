/*
 * Holds the mutable settings that HTTPManager.init reads to build the client, with setters
 * returning this so calls can be chained. The same instance stays reachable through
 * HTTPManager.getConfig. The token and common-parameter interceptors read it on each request, so
 * changes to the access token, the request parameters and their enable flags apply to later
 * requests without another init. Timeouts, cache, TLS settings and the interceptor list only take
 * effect when init runs.
 */
package ink.itwo.net.http;

import android.util.ArrayMap;

import java.io.InputStream;
import java.util.List;

import okhttp3.Interceptor;

import retrofit2.Converter;

public class Config {

    /**
     * Null makes HTTPManager fall back to a lenient Gson converter.
     */
    private Converter.Factory converterFactory;//Converter Factory 数据方式转换器
    /**
     * A header interceptor is installed with this map only when it is non-null at init.
     */
    private ArrayMap<String, String> requestHeader;//请求header
    /**
     * Merged into GET query strings and into form or empty POST bodies; null or empty sends
     * nothing extra.
     */
    private ArrayMap<String, String> requestParams;//全局添加请求参数
    /**
     * Must be true at init for the parameter interceptor to be installed, and is checked again on
     * each request.
     */
    private boolean requestParamsEnable = false;
    /**
     * All three timeouts are in seconds.
     */
    private long defaultConnectTimeout = 10;//默认超时时长
    private long defaultWriteTimeout = 10;//默认写入时长
    private long defaultReadTimeout = 10;//默认读取时长
    private String cacheFileName = "httpCache";//缓存的目录名称
    /**
     * Given in megabytes; init multiplies by 1024 twice, so 50 gives 52428800 bytes.
     */
    private int cacheSize = 50;//缓存大小 单位m
    private boolean cookSave = false;//是否保存cookie
    /**
     * Like requestParamsEnable, this must be true at init to install the token interceptor, and it
     * is re-read on each request.
     */
    private boolean tokenEnable = false;//是否自动添加token （默认参数名为"accessToken"）
    /**
     * Null or empty makes the token interceptor leave requests untouched.
     */
    private String accessToken;//token，可动态更新
    /**
     * Used both as the GET query parameter name and as the POST form field name.
     */
    private String tokenParams = "accessToken";//token参数名
    /**
     * The certificate fields below are read only when this is true.
     */
    private boolean isHTTPS = false;//是否是https请求
    //    证书使用1：只使用cer信任证书  （getCertificates()）
    //    证书使用2：使用bks证书并且采用流的传参方式，此种中getBksFile（）、getCertificates（）和密码都不能为空
    private InputStream[] certificates;//cer证书文件流
    /**
     * Used only together with a non-empty password and non-null certificates; otherwise init falls
     * back to the certificates alone.
     */
    private InputStream bksFile;//bks证书文件流
    private String inputStreamPassword;//流文件证书密码
    /**
     * Added after the built-in interceptors and before the debug logger.
     */
    private List<? extends Interceptor> interceptors;//自定义interceptor


    public Converter.Factory getConverterFactory() {
        return converterFactory;
    }

    public Config setConverterFactory(Converter.Factory converterFactory) {
        this.converterFactory = converterFactory;
        return this;
    }

    public ArrayMap<String, String> getRequestHeader() {
        return requestHeader;
    }

    public Config setRequestHeader(ArrayMap<String, String> requestHeader) {
        this.requestHeader = requestHeader;
        return this;
    }

    public ArrayMap<String, String> getRequestParams() {
        return requestParams;
    }

    public Config setRequestParams(ArrayMap<String, String> requestParams) {
        this.requestParams = requestParams;
        return this;
    }

    public long getDefaultConnectTimeout() {
        return defaultConnectTimeout;
    }

    public Config setDefaultConnectTimeout(long defaultConnectTimeout) {
        this.defaultConnectTimeout = defaultConnectTimeout;
        return this;
    }

    public long getDefaultWriteTimeout() {
        return defaultWriteTimeout;
    }

    public Config setDefaultWriteTimeout(long defaultWriteTimeout) {
        this.defaultWriteTimeout = defaultWriteTimeout;
        return this;
    }

    public long getDefaultReadTimeout() {
        return defaultReadTimeout;
    }

    public Config setDefaultReadTimeout(long defaultReadTimeout) {
        this.defaultReadTimeout = defaultReadTimeout;
        return this;
    }

    public String getCacheFileName() {
        return cacheFileName;
    }

    public Config setCacheFileName(String cacheFileName) {
        this.cacheFileName = cacheFileName;
        return this;
    }

    public int getCacheSize() {
        return cacheSize;
    }

    public Config setCacheSize(int cacheSize) {
        this.cacheSize = cacheSize;
        return this;
    }

    public boolean isCookSave() {
        return cookSave;
    }

    public Config setCookSave(boolean cookSave) {
        this.cookSave = cookSave;
        return this;
    }

    public boolean isHTTPS() {
        return isHTTPS;
    }

    public Config setHTTPS(boolean HTTPS) {
        isHTTPS = HTTPS;
        return this;
    }

    public InputStream[] getCertificates() {
        return certificates;
    }

    public Config setCertificates(InputStream[] certificates) {
        this.certificates = certificates;
        return this;
    }

    public InputStream getBksFile() {
        return bksFile;
    }

    public Config setBksFile(InputStream bksFile) {
        this.bksFile = bksFile;
        return this;
    }

    public String getInputStreamPassword() {
        return inputStreamPassword;
    }

    public Config setInputStreamPassword(String inputStreamPassword) {
        this.inputStreamPassword = inputStreamPassword;
        return this;
    }

    public boolean isTokenEnable() {
        return tokenEnable;
    }

    public Config setTokenEnable(boolean tokenEnable) {
        this.tokenEnable = tokenEnable;
        return this;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public Config setAccessToken(String accessToken) {
        this.accessToken = accessToken;
        return this;
    }

    public String getTokenParams() {
        return tokenParams;
    }

    public Config setTokenParams(String tokenParams) {
        this.tokenParams = tokenParams;
        return this;
    }

    public boolean isRequestParamsEnable() {
        return requestParamsEnable;
    }

    public Config setRequestParamsEnable(boolean requestParamsEnable) {
        this.requestParamsEnable = requestParamsEnable;
        return this;
    }

    public List<? extends Interceptor> getInterceptors() {
        return interceptors;
    }

    public Config setInterceptors(List<? extends Interceptor> interceptors) {
        this.interceptors = interceptors;
        return this;
    }
}
