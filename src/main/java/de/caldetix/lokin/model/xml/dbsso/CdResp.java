/*
 * Mirrors CdReq for the reply, but both child elements are optional. A reply lacking cdhead or
 * cdcontent still deserialises and leaves that field null. The token constructor fills both
 * children with one shared local timestamp, just as CdReq does.
 */
package de.caldetix.lokin.model.xml.dbsso;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Order;
import org.simpleframework.xml.Root;

@Root
@Order(elements = { "cdhead", "cdcontent" })
public class CdResp {

    public CdResp() {
    }

    public CdResp(String token) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
        Date now = new Date();
        String timeStamp = sdf.format(now);
        cdhead = new Cdhead(timeStamp);
        cdcontent = new Cdcontent(timeStamp, token);
    }

    @Attribute
    public String version = "1.0";

    @Element(required=false)
    public Cdhead cdhead;

    @Element(required=false)
    public Cdcontent cdcontent;

}
