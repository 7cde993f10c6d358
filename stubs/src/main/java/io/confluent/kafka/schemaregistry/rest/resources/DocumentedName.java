/*
 * Stand-in for the schema registry's annotation giving a resource method its documented name.
 */
package io.confluent.kafka.schemaregistry.rest.resources;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface DocumentedName {
  String value();
}
