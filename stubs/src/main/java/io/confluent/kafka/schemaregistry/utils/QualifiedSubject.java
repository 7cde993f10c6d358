/*
 * Stand-in for the schema registry's subject name qualified by tenant and context. A subject in
 * a context other than the default one (".") is written ":<context>:<subject>"; a tenant other
 * than "default" prefixes it with "<tenant>_".
 */
package io.confluent.kafka.schemaregistry.utils;

public class QualifiedSubject {

  public static final String DEFAULT_TENANT = "default";
  public static final String DEFAULT_CONTEXT = ".";
  private static final String CONTEXT_DELIMITER = ":";

  private final String tenant;
  private final String context;
  private final String subject;

  public QualifiedSubject(String tenant, String context, String subject) {
    this.tenant = tenant;
    this.context = context == null || context.isEmpty() ? DEFAULT_CONTEXT : context;
    this.subject = subject;
  }

  /**
   * The context of a (tenant-prefixed) subject name, "." when it names none.
   */
  public static String contextFor(String tenant, String qualifiedSubject) {
    String name = qualifiedSubject;
    String prefix = tenant + "_";
    if (!DEFAULT_TENANT.equals(tenant) && name.startsWith(prefix)) {
      name = name.substring(prefix.length());
    }
    if (name.startsWith(CONTEXT_DELIMITER)) {
      int end = name.indexOf(CONTEXT_DELIMITER, 1);
      if (end > 1) {
        return name.substring(1, end);
      }
    }
    return DEFAULT_CONTEXT;
  }

  public String toQualifiedSubject() {
    String name = DEFAULT_CONTEXT.equals(context)
        ? subject
        : CONTEXT_DELIMITER + context + CONTEXT_DELIMITER + subject;
    return tenant == null || DEFAULT_TENANT.equals(tenant) ? name : tenant + "_" + name;
  }
}
