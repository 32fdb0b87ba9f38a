/*
 * Runtime-visible type annotation giving a feature class its string name, such as
 * InvokeFeature.NAME.
 */
package io.karma.jvn.feature;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Feature {
    String value();
}
