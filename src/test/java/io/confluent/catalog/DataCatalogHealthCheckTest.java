/*
 * Checks that DataCatalogResourceExtension.healthy() follows the JanusGraphBadState system
 * property: with "true" it reports unhealthy, while other values such as "foo" or "false" leave it
 * healthy.
 */
package io.confluent.catalog;

import io.confluent.kafka.schemaregistry.rest.extensions.SchemaRegistryResourceExtension;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class DataCatalogHealthCheckTest extends DataCatalogTest {

  @Before
  @Override
  public void setUp() throws Exception {
    super.setUp();
  }

  @Test
  public void testHealthCheck() {
    for (SchemaRegistryResourceExtension resourceExtension : this.resourceExtensions) {
      if (resourceExtension instanceof DataCatalogResourceExtension) {
        DataCatalogResourceExtension catalogResourceExtension =
            (DataCatalogResourceExtension) resourceExtension;
        Assert.assertTrue(catalogResourceExtension.healthy());

        // System properties are JVM-wide, so the test ends by setting "false" to leave a healthy
        // state for later tests.
        System.setProperty("JanusGraphBadState", "foo");
        Assert.assertTrue(catalogResourceExtension.healthy());

        System.setProperty("JanusGraphBadState", "true");
        Assert.assertFalse(catalogResourceExtension.healthy());

        System.setProperty("JanusGraphBadState", "false");
        Assert.assertTrue(catalogResourceExtension.healthy());
      }
    }
  }
}
