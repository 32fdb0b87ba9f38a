/*
 * Declares a runtime-visible annotation for fields that carries one int value, which defaults to 1
 * when omitted.
 */
package io.karma.jvn;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface BitField {
    int value() default 1;
}
