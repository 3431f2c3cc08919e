/*
 * A documented method annotation with no attributes, kept at runtime; DeleteRepoAspect intercepts
 * methods that carry it.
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
public @interface DeleteRepo {
}
