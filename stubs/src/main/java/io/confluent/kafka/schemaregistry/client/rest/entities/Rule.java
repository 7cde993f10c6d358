/*
 * Stand-in for the schema registry's data rule (a named transform or condition with tags and
 * parameters).
 */
package io.confluent.kafka.schemaregistry.client.rest.entities;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

public class Rule {

  public enum RuleKind { TRANSFORM, CONDITION }

  public enum RuleMode { UPGRADE, DOWNGRADE, UPDOWN, WRITE, READ, WRITEREAD }

  private final String name;
  private final String doc;
  private final RuleKind kind;
  private final RuleMode mode;
  private final String type;
  private final SortedSet<String> tags;
  private final SortedMap<String, String> params;
  private final String expr;
  private final String onSuccess;
  private final String onFailure;
  private final boolean disabled;

  /**
   * Missing tags and params become empty, so a rule equals itself after a JSON round trip.
   */
  @JsonCreator
  public Rule(@JsonProperty("name") String name,
              @JsonProperty("doc") String doc,
              @JsonProperty("kind") RuleKind kind,
              @JsonProperty("mode") RuleMode mode,
              @JsonProperty("type") String type,
              @JsonProperty("tags") Set<String> tags,
              @JsonProperty("params") Map<String, String> params,
              @JsonProperty("expr") String expr,
              @JsonProperty("onSuccess") String onSuccess,
              @JsonProperty("onFailure") String onFailure,
              @JsonProperty("disabled") boolean disabled) {
    this.name = name;
    this.doc = doc;
    this.kind = kind;
    this.mode = mode;
    this.type = type;
    this.tags = tags != null ? new TreeSet<>(tags) : new TreeSet<>();
    this.params = params != null ? new TreeMap<>(params) : new TreeMap<>();
    this.expr = expr;
    this.onSuccess = onSuccess;
    this.onFailure = onFailure;
    this.disabled = disabled;
  }

  @JsonProperty("name")
  public String getName() {
    return name;
  }

  @JsonProperty("doc")
  public String getDoc() {
    return doc;
  }

  @JsonProperty("kind")
  public RuleKind getKind() {
    return kind;
  }

  @JsonProperty("mode")
  public RuleMode getMode() {
    return mode;
  }

  @JsonProperty("type")
  public String getType() {
    return type;
  }

  @JsonProperty("tags")
  public SortedSet<String> getTags() {
    return tags;
  }

  @JsonProperty("params")
  public SortedMap<String, String> getParams() {
    return params;
  }

  @JsonProperty("expr")
  public String getExpr() {
    return expr;
  }

  @JsonProperty("onSuccess")
  public String getOnSuccess() {
    return onSuccess;
  }

  @JsonProperty("onFailure")
  public String getOnFailure() {
    return onFailure;
  }

  @JsonProperty("disabled")
  public boolean isDisabled() {
    return disabled;
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof Rule)) {
      return false;
    }
    Rule that = (Rule) o;
    return disabled == that.disabled && Objects.equals(name, that.name)
        && Objects.equals(doc, that.doc) && kind == that.kind && mode == that.mode
        && Objects.equals(type, that.type) && tags.equals(that.tags)
        && params.equals(that.params) && Objects.equals(expr, that.expr)
        && Objects.equals(onSuccess, that.onSuccess) && Objects.equals(onFailure, that.onFailure);
  }

  @Override
  public int hashCode() {
    return Objects.hash(name, doc, kind, mode, type, tags, params, expr, onSuccess, onFailure,
        disabled);
  }
}
