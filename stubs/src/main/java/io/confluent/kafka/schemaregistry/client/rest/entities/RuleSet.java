/*
 * Stand-in for the schema registry's rule set: migration rules and domain rules.
 */
package io.confluent.kafka.schemaregistry.client.rest.entities;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class RuleSet {

  private final List<Rule> migrationRules;
  private final List<Rule> domainRules;

  /**
   * Missing lists become empty, so a rule set equals itself after a JSON round trip.
   */
  @JsonCreator
  public RuleSet(@JsonProperty("migrationRules") List<Rule> migrationRules,
                 @JsonProperty("domainRules") List<Rule> domainRules) {
    this.migrationRules = migrationRules != null ? new ArrayList<>(migrationRules)
        : new ArrayList<>();
    this.domainRules = domainRules != null ? new ArrayList<>(domainRules) : new ArrayList<>();
  }

  @JsonProperty("migrationRules")
  public List<Rule> getMigrationRules() {
    return migrationRules;
  }

  @JsonProperty("domainRules")
  public List<Rule> getDomainRules() {
    return domainRules;
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof RuleSet)) {
      return false;
    }
    RuleSet that = (RuleSet) o;
    return migrationRules.equals(that.migrationRules) && domainRules.equals(that.domainRules);
  }

  @Override
  public int hashCode() {
    return Objects.hash(migrationRules, domainRules);
  }
}
