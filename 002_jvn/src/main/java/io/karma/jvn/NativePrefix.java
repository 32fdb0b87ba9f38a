/*
 * Runtime-visible method annotation holding one required string, which the marshal processor puts
 * before the renamed native method's name.
 */
package io.karma.jvn;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface NativePrefix {
    String value();
}
