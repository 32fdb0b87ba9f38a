/*
 * Runtime-visible type annotation that lists the feature classes a feature is declared to come
 * after.
 */
package io.karma.jvn.feature;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface AfterFeature {
    Class<? extends IFeature<?>>[] value();
}
