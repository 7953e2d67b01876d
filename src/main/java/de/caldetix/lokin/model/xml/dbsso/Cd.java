/*
 * Maps one XML element that carries a single required kundennr attribute, filled by Simple XML.
 */
package de.caldetix.lokin.model.xml.dbsso;

import org.simpleframework.xml.Attribute;

public class Cd {

    @Attribute
    public String kundennr;
}
