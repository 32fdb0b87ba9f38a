/*
 * Declares a runtime-visible field annotation whose int value has no default, so every use must
 * supply it.
 */
package io.karma.jvn;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface FieldOffset {
    int value();
}
