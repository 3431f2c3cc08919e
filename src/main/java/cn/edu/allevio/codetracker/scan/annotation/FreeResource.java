/*
 * A documented marker annotation with no attributes that is kept at runtime and may be placed only
 * on methods.
 */
package cn.edu.allevio.codetracker.scan.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface FreeResource {
}
