// Stand-in for the host tool's API (not the host itself): only what the plug-in calls.
package org.jkiss.dbeaver.model.meta;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Property {
    int order() default 0;

    String category() default "";

    String features() default "";

    String requiredFeatures() default "";

    boolean hidden() default false;

    String hideExpr() default "";

    boolean password() default false;

    boolean required() default false;

    boolean nonSecuredProperty() default false;

    String keyName() default "";

    Class<?> listProvider() default Object.class;

    Class<?> visibleIf() default Object.class;

    Class<?> localizationOwner() default Object.class;
}
