// Small working replacement for ActiveAndroid's Table annotation, written from this app's calls; not the original.
package com.activeandroid.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Table {
	/**
	 * ActiveAndroid also has id(); here the key column is always Id.
	 */
	String name();
}
