/*
 * Runtime-retained annotation for fields, holding one string value; PromotionDialog marks its
 * table model and info label with it.
 */
package com.quaroria.rms.i18n.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface I18nRes {
    public String value() default "";
}
