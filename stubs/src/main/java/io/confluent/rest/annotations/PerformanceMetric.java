/*
 * Stand-in for the REST framework's annotation naming the metric recorded for a resource method.
 */
package io.confluent.rest.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface PerformanceMetric {
  String value() default "";
}
