/*
 * Two Retrofit calls for programmes: a GET with start and stop query values, and a POST that takes
 * a ready-made body; both send the token header.
 */
package de.pelbetix.tvguide.repository.network;

import de.pelbetix.tvguide.api.model.Programme;

import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Query;

import java.util.List;

public interface ProgrammeResource {
    @Headers({
        "token: YOUR_API_TOKEN"
    })
    @GET("programmes")
    Call<List<Programme>> getProgrammes(
            @Query("start") long start, @Query("stop") long stop);

    /**
     * The Content-Type header matches the application/json body built by the caller.
     */
    @Headers({
        "token: YOUR_API_TOKEN",
        "Content-Type: application/json"
    })
    @POST("programmes")
    Call<List<Programme>> postProgrammes(@Body RequestBody request);
}
