/*
 * Stand-in for the schema registry's store value. Values are written as JSON whose "keytype"
 * names the record kind.
 */
package io.confluent.kafka.schemaregistry.storage;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "keytype")
@JsonSubTypes({
    @JsonSubTypes.Type(value = SchemaValue.class, name = "SCHEMA"),
    @JsonSubTypes.Type(value = DeleteSubjectValue.class, name = "DELETE_SUBJECT"),
    @JsonSubTypes.Type(value = ClearSubjectValue.class, name = "CLEAR_SUBJECT")
})
@JsonIgnoreProperties(ignoreUnknown = true)
public abstract class SchemaRegistryValue {
}
