package io.confluent.catalog.util;

public class TenantUtils {
  public static final String TENANT_NAME = "tenant-name";

  public static String tenantToEscaped(final String tenant) {
    // Hyphens in tenant names are replaced with underscores
    return tenant != null ? tenant.replace('-', '_') : null;
  }

  public static String tenantFor(final String tenantSubject) {
    if (tenantSubject == null) {
      return null;
    }

    // Splits at the first underscore, so "ab_c_d" yields tenant "ab".
    final int ix = tenantSubject.indexOf("_");
    if (ix == -1) {
      // Tenant subjects are of the form <tenant_name>_<subject_name>; without an underscore
      // there is no tenant.
      return null;
    }

    return tenantSubject.substring(0, ix);
  }

  public static String subjectFor(final String tenant, final String tenantSubject) {
    // A null tenant gives the prefix "null_"; subjects lacking the prefix are returned unchanged.
    final String prefix = tenant + "_";
    return tenantSubject.startsWith(prefix)
           ? tenantSubject.substring(prefix.length()) : tenantSubject;
  }
}
