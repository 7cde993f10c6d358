/*
 * String helpers for tenant-scoped subject names of the form tenant_subject.
 */
package io.confluent.catalog.util;

public class CatalogTenantUtils {
  public static final String TENANT_NAME = "tenant-name";

  public static String tenantToEscaped(String tenant) {
    // Hyphens become underscores, so "a-b" gives "a_b", and null stays null.
    return tenant != null ? tenant.replace('-', '_') : null;
  }

  public static String tenantFor(String tenantSubject) {
    if (tenantSubject == null) {
      return null;
    }
    // Only the first underscore splits the name: "t1_orders_v2" gives "t1", and a name with no
    // underscore gives null.
    int ix = tenantSubject.indexOf("_");
    if (ix == -1) {
      return null;
    } else {
      return tenantSubject.substring(0, ix);
    }
  }

  public static String subjectFor(String tenant, String tenantSubject) {
    String prefix = tenant + "_";
    return tenantSubject.startsWith(prefix) ? tenantSubject.substring(prefix.length())
      : tenantSubject;
  }
}
