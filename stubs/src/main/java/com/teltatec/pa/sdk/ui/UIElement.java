// Stand-in for the access gateway's SDK: only the members the rules and the gateway stand-in call.
// Describes a configuration field of a rule, as ConfigurationBuilder reads it.
package com.teltatec.pa.sdk.ui;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface UIElement {
    int order();

    ConfigurationType type();

    String label();

    boolean required() default false;

    String defaultValue() default "";

    boolean advanced() default false;

    Class<?> modelAccessor() default Void.class;

    Help help() default @Help;
}
