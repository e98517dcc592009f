package com.inet.gui.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Indicates that calling a method annotated with @EdtRequired is required while running inside
 * the event dispatch thread of swing.<br>
 *
 * For Example changing the properties of a Swing-Component is required inside the EDT
 * because almost every operation on swing-component is not thread safe. (with some rare exceptions)
 */
@Retention(RetentionPolicy.CLASS)
@Target(value = {ElementType.METHOD, ElementType.CONSTRUCTOR})
public @interface EdtRequired {

}
