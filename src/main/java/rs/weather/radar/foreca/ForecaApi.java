/*
 * Retrofit interface for the Foreca radar service. authorize posts the user and password as query
 * parameters, and getTileImage fetches one tile image using the Authorization header value the
 * caller passes.
 */
package rs.weather.radar.foreca;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Streaming;

public interface ForecaApi {

    @POST("authorize/token")
    Call<ResponseBody> authorize(@Query("user") String user, @Query("password") String password);

    @Streaming
    @GET("api/v1/image/tile/{z}/{x}/{y}/{time}/{id}")
    Call<ResponseBody> getTileImage(
            @Path("z") int z,
            @Path("x") int x,
            @Path("y") int y,
            @Path("time") String time,
            @Path("id") int id,
            @Header("Authorization") String bearer);
}
