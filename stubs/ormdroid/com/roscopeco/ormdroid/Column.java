// Small working replacement for ORMDroid's Column annotation, written from this app's calls; not the original.
package com.roscopeco.ormdroid;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Column {
	/** Column name; empty means the field's name. */
	String name() default "";

	boolean primaryKey() default false;
}
