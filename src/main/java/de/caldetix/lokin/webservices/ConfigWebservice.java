/*
 * Retrofit interface for static JSON documents on one config host, covering app config, stations,
 * regions, topics, lounges, shopping and legal texts. Each method issues a GET for a fixed path,
 * and the converter parses the body into the given model. The paths have no leading slash, so
 * Retrofit resolves them under the path of the base URL the service is built with.
 */
package de.caldetix.lokin.webservices;

import de.caldetix.lokin.model.json.RegionList;
import de.caldetix.lokin.model.json.hacon.StationFinder;
import de.caldetix.lokin.models.config.ConfigItem;
import de.caldetix.lokin.models.config.Topics;
import de.caldetix.lokin.models.faq.FAQItems;
import de.caldetix.lokin.models.imprint.ImprintResult;
import de.caldetix.lokin.models.lounge.LoungeResult;
import de.caldetix.lokin.models.privacy.PrivacyResult;
import de.caldetix.lokin.models.shopping.ShoppingStation;
import de.caldetix.lokin.models.tac.TacResult;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;

public interface ConfigWebservice {

    // The main url
    final String URL_API = "http://config.app.example/";

    // The main paths from json files

    public static final String PATH_CONFIG = "api/config.json";
    /**
     * Fields in an interface are implicitly public static final, which lets these constants serve
     * as the annotation values below.
     */
    public static final String PATH_SHOPPING = "api/einkaufsbahnhof/einkaufsbahnhof_config.json";
    public static final String PATH_STATIONS = "api/stations.json";
    public static final String PATH_LOUNGE = "api/lounges/lounges.json";
    public static final String PATH_IMPRINT = "api/imprint.json";
    public static final String PATH_TOPICS = "api/topics.json";
    public static final String PATH_REGIONS = "api/regions.json";
    public static final String PATH_FAQ = "api/faq.json";
    public static final String PATH_PRIVACY = "api/privacy.json";
    public static final String PATH_TAC = "api/tac.json";

    @GET(PATH_PRIVACY)
    Call<PrivacyResult> getPrivacy();

    @GET(PATH_FAQ)
    Call<FAQItems> getFAQ();

    @GET(PATH_REGIONS)
    Call<RegionList> getRegions();

    @GET(PATH_TOPICS)
    Call<Topics> getTopics();

    @GET(PATH_IMPRINT)
    Call<ImprintResult> getImprint();

    @GET(PATH_STATIONS)
    Call<StationFinder> getStations();

    @GET(PATH_CONFIG)
    Call<ConfigItem> getConfig();

    /**
     * This document's root is a JSON array, hence the List result.
     */
    @GET(PATH_SHOPPING)
    Call<List<ShoppingStation>> getShopingStations();

    @GET(PATH_LOUNGE)
    Call<LoungeResult> getLounges();

    @GET(PATH_TAC)
    Call<TacResult> getTac();
}
