/*
 * Header element whose six attributes are written in the order ts, tnr, d, os, v, app. Field
 * initialisers run for both constructors, so each instance takes its tnr from a
 * DbSsoHelper.generateTrn call and the device model and Android release from Build. The
 * one-argument constructor then replaces the default ts with a real timestamp.
 */
package de.caldetix.lokin.model.xml.dbsso;

import android.os.Build;

import de.caldetix.lokin.helpers.DbSsoHelper;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Order;

@Order(attributes = { "ts", "tnr", "d", "os", "v", "app" })
class Cdhead {

    public Cdhead() {

    }

    public Cdhead(String ts) {
        this.ts = ts;
    }

    @Attribute(required = false)
    public String ts = "1.0";

    @Attribute(required = false)
    public String tnr = DbSsoHelper.generateTrn();

    @Attribute(required = false)
    public String d = Build.MODEL;

    @Attribute(required = false)
    public String os = "Android " + Build.VERSION.RELEASE;

    @Attribute(required = false)
    public String v = "3.0.0";

    @Attribute(required = false)
    public String app = "Lokin";

}
