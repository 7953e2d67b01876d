/*
 * Nested element with required token and hsso attributes, both read and written by Simple XML.
 */
package de.caldetix.lokin.model.xml.dbsso;

import org.simpleframework.xml.Attribute;

public class SsoToken {

    @Attribute
    public String token;

    @Attribute
    public String hsso;

}
