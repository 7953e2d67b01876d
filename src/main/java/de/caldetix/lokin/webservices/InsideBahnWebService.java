/*
 * Retrofit interface that fetches a single feed from END_POINT and parses it into InsideBahn.
 */
package de.caldetix.lokin.webservices;

import de.caldetix.lokin.models.insidebahn.InsideBahn;

import retrofit2.Call;
import retrofit2.http.GET;

public interface InsideBahnWebService {
    final String END_POINT = "https://news.feed.example/";

    @GET("#")
    Call<InsideBahn> getFeed();
}
