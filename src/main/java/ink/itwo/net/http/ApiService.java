/*
 * Declares the Retrofit endpoints that HTTPManager.create turns into a working client. Every
 * method takes its address through @Url, so a relative path resolves against the base URL set in
 * HTTPManager.init, while an absolute URL is used as given. JSON calls return JsonObject through
 * the installed converter. Uploads and downloads return the raw ResponseBody. All results are
 * RxJava Observables.
 */
package ink.itwo.net.http;

import com.google.gson.JsonObject;

import io.reactivex.Observable;

import java.util.List;
import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.PartMap;
import retrofit2.http.QueryMap;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

public interface ApiService {


    /**
     * Map values become form fields. CommonParamsInterceptor and TokenInterceptor add their fields
     * only to form or empty POST bodies, so they fit this call best.
     */
    @POST
    @FormUrlEncoded
    Observable<JsonObject> post(@Url String url, @FieldMap Map<String, Object> params);

    /**
     * The body object is serialized by the converter factory, which is Gson unless Config supplies
     * another.
     */
    @POST
    Observable<JsonObject> postJson(@Url String url, @Body Object params);

    /***
     * 使用此方式上传post时，http header中需要添加
     * "Content-Type: application/json",
     * "Accept: application/json"
     */
    @POST
    @Headers({"Content-Type: application/json", "Accept: application/json"})
    Observable<JsonObject> post(@Url String url, @Body RequestBody params);

    /**
     * Unlike the overload above, no headers are forced here, so the content type comes from the
     * RequestBody itself.
     */
    @POST
    Observable<JsonObject> postBody(@Url String url, @Body RequestBody params);

    @GET
    Observable<JsonObject> get(@Url String url);

    @GET
    Observable<JsonObject> get(@Url String url, @QueryMap Map<String, String> params);

    @DELETE
    Observable<JsonObject> delete(@Url String url, @QueryMap Map<String, String> params);

    /**
     * 使用retrofit进行文件上传
     */
    @Multipart
    @POST
    Observable<ResponseBody> uploadFile(@Url String url, @Part MultipartBody.Part part);

    /**
     * Map keys become part names, and each list entry must already carry its own name and body.
     */
    @Multipart
    @POST
    Observable<ResponseBody> uploadFiles(@Url String url, @PartMap Map<String, RequestBody> requestBodyMap, @Part final List<MultipartBody.Part> parts);

    @Multipart
    @POST
    Observable<ResponseBody> uploadFiles(@Url String url, @Part final List<MultipartBody.Part> parts);


    /***
     * 服务器响应超大文件时，要配合streaming类型使用
     */
    @Streaming
    @GET
    Observable<ResponseBody> download(@Url String url);



}
