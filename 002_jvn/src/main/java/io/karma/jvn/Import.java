package io.karma.jvn;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Import {
    String module();

    String value();

    /**
     * Defaults to -1 when a use does not set vParams.
     */
    int vParams() default -1;

    /**
     * Loads the module from the caller's resources under natives/&lt;platform pair&gt;.
     */
    boolean embedded() default false;
}
