/*
 * Declares one Retrofit call that posts the caller's map as form fields to the relative path
 * v2/weather.
 */
package yo.ugc.api;

import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface WeatherApi {
    @FormUrlEncoded
    @POST("v2/weather")
    Call<ResponseBody> fetchWeather(@FieldMap Map<String, String> payload);
}
