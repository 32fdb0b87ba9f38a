/*
 * Runtime-visible type annotation read by AbstractFeature to make the annotated processor depend
 * on each listed processor class.
 */
package io.karma.jvn.feature;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface AfterProcessor {
    Class<? extends IClassProcessor<? extends IFeature<?>>>[] value();
}
