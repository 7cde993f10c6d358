/*
 * Stand-in for the schema registry's request body to add or remove tags of a schema version
 * (and change its rule set), registering the result as a new version.
 */
package io.confluent.kafka.schemaregistry.client.rest.entities.requests;

import com.fasterxml.jackson.annotation.JsonInclude;

import io.confluent.kafka.schemaregistry.client.rest.entities.RuleSet;
import io.confluent.kafka.schemaregistry.client.rest.entities.SchemaTags;

import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class TagSchemaRequest {

  private Integer newVersion;
  private List<SchemaTags> tagsToAdd;
  private List<SchemaTags> tagsToRemove;
  private RuleSet ruleSet;

  public Integer getNewVersion() {
    return newVersion;
  }

  public void setNewVersion(Integer newVersion) {
    this.newVersion = newVersion;
  }

  public List<SchemaTags> getTagsToAdd() {
    return tagsToAdd;
  }

  public void setTagsToAdd(List<SchemaTags> tagsToAdd) {
    this.tagsToAdd = tagsToAdd;
  }

  public List<SchemaTags> getTagsToRemove() {
    return tagsToRemove;
  }

  public void setTagsToRemove(List<SchemaTags> tagsToRemove) {
    this.tagsToRemove = tagsToRemove;
  }

  public RuleSet getRuleSet() {
    return ruleSet;
  }

  public void setRuleSet(RuleSet ruleSet) {
    this.ruleSet = ruleSet;
  }
}
