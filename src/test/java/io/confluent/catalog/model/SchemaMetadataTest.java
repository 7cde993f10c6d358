/*
 * Checks that SchemaMetadata converts to and from JSON. One test parses a JSON text with fromJson
 * and asserts each field, including the two tag entries. The other fills an instance through
 * setters, serializes it with the shared JacksonMapper and prints the result.
 */
package io.confluent.catalog.model;

import io.confluent.catalog.model.instance.SchemaMetadata;
import io.confluent.catalog.model.instance.SchemaTags;
import io.confluent.kafka.schemaregistry.client.rest.entities.SchemaEntity;
import io.confluent.kafka.schemaregistry.utils.JacksonMapper;

import java.util.Collections;

import org.junit.Assert;
import org.junit.Test;

public class SchemaMetadataTest {

  @Test
  public void testFromJson() throws Exception {
    // Two tag entries on sr_field paths and an empty tagsToRemove; metadata and ruleSet keys are
    // absent, which the null checks below rely on.
    String jsonString = "{\n"
        + "\"subject\": \":.:subjectA\",\n"
        + "\"id\": 100001,\n"
        + "\"version\": 2,\n"
        + "\"tagsToAdd\": [\n"
        + "  {\n"
        + "    \"schemaEntity\": {\n"
        + "      \"entityType\": \"sr_field\",\n"
        + "      \"entityPath\": \"lsrc-abcd:.:100001:myRecord.my_field1\"\n"
        + "    },\n"
        + "    \"tags\": [\"PII\", \"TAG2\"]\n"
        + "  }, \n"
        + "  {\n"
        + "    \"schemaEntity\": {\n"
        + "      \"entityType\": \"sr_field\",\n"
        + "      \"entityPath\": \"lsrc-abcd:.:100001:myRecord.my_field2\"\n"
        + "    },\n"
        + "    \"tags\": [\"TAG3\"]\n"
        + "  }"
        + "],\n"
        + "\"tagsToRemove\": []\n"
        + "}";

    SchemaMetadata schemaMetadata = SchemaMetadata.fromJson(jsonString);
    Assert.assertEquals(":.:subjectA", schemaMetadata.getSubject());
    // The getters return boxed Integers; intValue() avoids an ambiguous assertEquals overload
    // between long and Object.
    Assert.assertEquals(100001, schemaMetadata.getId().intValue());
    Assert.assertEquals(2, schemaMetadata.getVersion().intValue());
    Assert.assertTrue(schemaMetadata.getTagsToRemove().isEmpty());
    Assert.assertNull(schemaMetadata.getMetadata());
    Assert.assertNull(schemaMetadata.getRuleSet());
    // Entries keep their JSON array order, so index 0 is my_field1 and index 1 is my_field2.
    SchemaTags entity1 = schemaMetadata.getTagsToAdd().get(0);
    Assert.assertEquals("lsrc-abcd:.:100001:myRecord.my_field1",
                        entity1.getSchemaEntity().getEntityPath());
    // The lowercase "sr_field" in the JSON must map to the SR_FIELD constant.
    Assert.assertEquals(SchemaEntity.EntityType.SR_FIELD,
                        entity1.getSchemaEntity().getEntityType());
    // contains checks membership only, not tag order or count.
    Assert.assertTrue(entity1.getTags().contains("PII"));
    Assert.assertTrue(entity1.getTags().contains("TAG2"));
    SchemaTags entity2 = schemaMetadata.getTagsToAdd().get(1);
    Assert.assertEquals("lsrc-abcd:.:100001:myRecord.my_field2",
                        entity2.getSchemaEntity().getEntityPath());
    Assert.assertEquals(SchemaEntity.EntityType.SR_FIELD,
                        entity2.getSchemaEntity().getEntityType());
    Assert.assertTrue(entity2.getTags().contains("TAG3"));
  }

  @Test
  public void testToJson() throws Exception {
    // Only subject, version and tagsToAdd are set; id, tagsToRemove, metadata and ruleSet stay
    // unset.
    SchemaMetadata schemaMetadata = new SchemaMetadata();
    schemaMetadata.setSubject(":.:testSubject");
    schemaMetadata.setVersion(1);
    schemaMetadata.setTagsToAdd(
        Collections.singletonList(
            new SchemaTags(
                new SchemaEntity("default:.:1:myrecord",
                                 SchemaEntity.EntityType.SR_RECORD),
                Collections.singletonList("TAG1"))));
    // Nothing is asserted here; the test passes as long as serialization does not throw.
    System.out.println(JacksonMapper.INSTANCE.writeValueAsString(schemaMetadata));
  }
}
