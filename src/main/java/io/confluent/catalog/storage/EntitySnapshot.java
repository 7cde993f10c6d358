/*
 * Carries a set of entity strings as one page of a possibly multi-page snapshot, mapped to JSON as
 * entities, pageNumber and totalPages. Unknown JSON fields are ignored, and a null entities set is
 * omitted on output.
 */
package io.confluent.catalog.storage;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;
import java.util.Set;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class EntitySnapshot {

    private Set<String> entities;

    /**
     * Primitive ints are never null, so NON_NULL still writes pageNumber and totalPages, as 0 and
     * 1 when they were never set.
     */
    private int pageNumber; // pageNumber is optional
    private int totalPages;

    /**
     * With no arguments, or with only entities, the snapshot describes page 0 of 1, a single
     * complete page. Jackson uses this constructor and then fills the fields through the annotated
     * setters.
     */
    public EntitySnapshot() {
        this.entities = null;
        this.pageNumber = 0;
        this.totalPages = 1;
    }

    public EntitySnapshot(Set<String> entities) {
        this.entities = entities;
        this.pageNumber = 0;
        this.totalPages = 1;
    }

    public EntitySnapshot(Set<String> entities, int pageNumber, int totalPages) {
        this.entities = entities;
        this.pageNumber = pageNumber;
        this.totalPages = totalPages;
    }

    @JsonProperty("entities")
    public void setEntities(Set<String> entities) {
        this.entities = entities;
    }

    @JsonProperty("entities")
    public Set<String> getEntities() {
        return entities;
    }

    @JsonProperty("pageNumber")
    public void setPageNumber(int pageNumber) {
        this.pageNumber = pageNumber;
    }

    @JsonProperty("pageNumber")
    public int getPageNumber() {
        return pageNumber;
    }

    @JsonProperty("totalPages")
    public void setTotalPages(int totalPages) {
        this.totalPages = totalPages;
    }

    @JsonProperty("totalPages")
    public int getTotalPages() {
        return totalPages;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        EntitySnapshot that = (EntitySnapshot) o;
        // Two snapshots are equal only when both page fields and the entity sets match. Set
        // equality ignores element order, and hashCode uses the same three fields so equal
        // snapshots hash alike.
        return pageNumber == that.pageNumber &&
                totalPages == that.totalPages &&
                Objects.equals(entities, that.entities);
    }

    @Override
    public int hashCode() {
        return Objects.hash(entities, pageNumber, totalPages);
    }

    @Override
    public String toString() {
        return "EntitySnapshot{" +
                "pageNumber=" + pageNumber +
                ", totalPages=" + totalPages +
                ", entities=" + entities +
                '}';
    }
}
