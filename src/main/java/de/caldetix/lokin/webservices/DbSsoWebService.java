/*
 * Retrofit interface with one POST that sends a CdReq as the request body and parses the reply
 * into a CdResp.
 */
package de.caldetix.lokin.webservices;

import de.caldetix.lokin.model.xml.dbsso.CdReq;
import de.caldetix.lokin.model.xml.dbsso.CdResp;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface DbSsoWebService {
    final String END_POINT = "https://fahrkarten.bahn.de/webservices/singlesignon/";

    @POST("kundendaten")
    Call<CdResp> requestStateInfo(@Body final CdReq cdReq);
}
