/*
 * Checks that CrnUtils.buildCrnSuffix turns name/value argument pairs into "/name=value" segments
 * in argument order and percent-encodes the values. It also checks that no arguments give an empty
 * suffix and that an odd argument count throws IllegalArgumentException.
 */
package io.confluent.catalog.util;

import org.junit.Assert;
import org.junit.Test;

public class CrnUtilsTest {

  @Test
  public void testBuildCrnSuffix() {
    Assert.assertEquals("/kafka=kafka1", CrnUtils.buildCrnSuffix("kafka", "kafka1"));
    Assert.assertEquals("/cloud-cluster=kafka2/kafka=kafka1", CrnUtils.buildCrnSuffix("cloud-cluster", "kafka2", "kafka", "kafka1"));
    Assert.assertEquals(
        "/cloud-cluster=kafka2/kafka=kafka1/pipeline=pl-1234",
        CrnUtils.buildCrnSuffix("cloud-cluster", "kafka2", "kafka", "kafka1", "pipeline", "pl-1234"));
    // "@" becomes %40 and "^%$" becomes %5E%25%24, so a literal percent sign is escaped too, while
    // letters, digits and hyphens stay as they are.
    Assert.assertEquals(
        "/cloud-cluster=kafka2/kafka=kafka%40/topic=topic%5E%25%24",
        CrnUtils.buildCrnSuffix("cloud-cluster", "kafka2", "kafka", "kafka@", "topic", "topic^%$"));
    Assert.assertEquals("", CrnUtils.buildCrnSuffix());
    // Three arguments leave one name without a value, and the method rejects that rather than
    // dropping it.
    Assert.assertThrows(
        "Odd number of arguments should return error",
        IllegalArgumentException.class,
        () -> CrnUtils.buildCrnSuffix("cloud-cluster", "kafka2", "kafka"));
    Assert.assertThrows(
        "Odd number of arguments should return error",
        IllegalArgumentException.class,
        () -> CrnUtils.buildCrnSuffix("cloud-cluster"));
  }

}
