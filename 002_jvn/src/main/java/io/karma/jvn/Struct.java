/*
 * Declares a runtime-visible annotation for types that carries one int value, which defaults to 8
 * when omitted.
 */
package io.karma.jvn;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Struct {
    int value() default 8;
}
