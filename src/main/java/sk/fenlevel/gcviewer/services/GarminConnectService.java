/*
 * Retrofit interface for the remote calls made by GarminConnectApi. Most methods take the full
 * address through @Url; only getUsername uses a path relative to the base URL.
 */
package sk.fenlevel.gcviewer.services;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Multipart;
import retrofit2.http.Part;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Url;

public interface GarminConnectService {
    @GET
    Call<String> getStatus(@Url String url);

    @GET
    Call<ResponseBody> get(@Url String url);

    @PUT
    Call<String> putJson(@Url String url, @Header("Content-Type") String mediaType, @Body String body);

    /**
     * A POST whose X-HTTP-Method-Override header carries the real verb; the response body is
     * discarded as Void.
     */
    @POST
    Call<Void> removeLike(@Url String url, @Header("X-HTTP-Method-Override") String method);

    @GET
    Call<String> loginGet(@Url String url);

    @FormUrlEncoded
    @POST
    Call<String> loginPost(@Url String url, @Field("username") String username, @Field("password") String password, @Field("_eventId") String eventId, @Field("embed") String embed, @Field("lt") String lt);

    @GET("userprofile-service/socialProfile")
    Call<String> getUsername();

    @FormUrlEncoded
    @POST
    Call<String> postValue(@Url String url, @Field("value") String value);

    /**
     * Multipart upload with the file in the part named data; addHealth below differs only in
     * naming the part fitFile.
     */
    @Multipart
    @POST
    Call<String> upload(@Url String url, @Part("data") RequestBody data, @Part("responseContentType") String responseContentType);

    @Multipart
    @POST
    Call<String> addHealth(@Url String url, @Part("fitFile") RequestBody data, @Part("responseContentType") String responseContentType);
}
