// Stand-in for ig-json-parser's annotation com.instagram.common.json.annotation.JsonType (not served here).
// No annotation processor runs: the *__JsonHelper classes are checked in.
package com.instagram.common.json.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a class that has a {@code <Class>__JsonHelper}.
 */
@Retention(RetentionPolicy.CLASS)
@Target(ElementType.TYPE)
public @interface JsonType {
}
