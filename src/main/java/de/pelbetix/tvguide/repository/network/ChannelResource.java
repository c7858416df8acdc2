/*
 * Retrofit GET for the channel list, sent with a fixed token header.
 */
package de.pelbetix.tvguide.repository.network;

import de.pelbetix.tvguide.api.model.Channel;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Headers;

import java.util.List;

public interface ChannelResource {
    @Headers("token: YOUR_API_TOKEN")
    @GET("channels")
    Call<List<Channel>> getChannels();
}
