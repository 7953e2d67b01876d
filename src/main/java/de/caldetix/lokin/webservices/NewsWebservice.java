/*
 * Retrofit interface for article lists and single articles. getDetailArticles puts its argument
 * into the {id} path segment, and both paths carry fixed query settings.
 */
package de.caldetix.lokin.webservices;

import de.caldetix.lokin.models.news.NewsArticles;
import de.caldetix.lokin.models.news.NewsDetailArticles;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;

public interface NewsWebservice {

    final String URL_API = "http://www.welt.de/";

    final String PATH_NEWS = "/?config=feeds_loki";

    final String PATH_DETAIL = "/{id}/?config=android_article&noredirect=true";

    @GET(PATH_NEWS)
    Call<NewsArticles> getArticles();

    @GET(PATH_DETAIL)
    Call<NewsDetailArticles> getDetailArticles(@Path("id") String version);
}
