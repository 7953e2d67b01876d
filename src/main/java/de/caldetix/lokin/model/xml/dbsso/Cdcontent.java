/*
 * Content element whose pnr, token and hsso attributes are written in that order, alongside
 * optional nested ssoToken and cd elements.
 */
package de.caldetix.lokin.model.xml.dbsso;

import de.caldetix.lokin.helpers.DbSsoHelper;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Order;

@Order(attributes = { "pnr", "token", "hsso" })
public class Cdcontent {

    public Cdcontent() {

    }

    public Cdcontent(String ts, String token) {
        // hsso comes from DbSsoHelper.md5 over the timestamp joined to a fixed string, so it must
        // use the same ts as the matching Cdhead.
        hsso = DbSsoHelper.md5(ts + "SSO_SECRET_PLACEHOLDER");
        this.token = token;
    }

    @Attribute(required = false)
    public String pnr = "10070";

    @Element(required = false)
    public SsoToken ssoToken;

    @Attribute(required = false)
    public String hsso;

    @Attribute(required = false)
    public String token;

    @Element(required = false)
    public Cd cd;
}
