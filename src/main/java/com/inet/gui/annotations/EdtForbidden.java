package com.inet.gui.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Indicates that calling a method annotated with {@link EdtForbidden} is forbidden while running inside
 * the event dispatch thread.<br>
 *
 * For example blocking inside the EDT should be avoided.
 */
@Retention(RetentionPolicy.CLASS)
@Target(value = {ElementType.METHOD, ElementType.CONSTRUCTOR})
public @interface EdtForbidden {

}
