/*
 * Retrofit interface that POSTs a web token string as the body to the relative "token" path, with
 * caller headers, and returns a TokenResponse call.
 */
package yo.comments.google.api;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.HeaderMap;
import retrofit2.http.POST;

import yo.comments.google.api.model.TokenResponse;

public interface GoogleTokenApi {

    @POST("token")
    public Call<TokenResponse> requestToken(@HeaderMap Map<String, String> headers, @Body String webToken);
}
