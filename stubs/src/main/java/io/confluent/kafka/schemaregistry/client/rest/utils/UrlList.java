/*
 * Stand-in for the schema registry client's list of base URLs.
 */
package io.confluent.kafka.schemaregistry.client.rest.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class UrlList {

  private final List<String> urls;

  /**
   * Comma-separated base URLs.
   */
  public UrlList(String urls) {
    this(Arrays.asList(urls.split("\\s*,\\s*")));
  }

  public UrlList(List<String> urls) {
    if (urls.isEmpty()) {
      throw new IllegalArgumentException("Expected at least one URL");
    }
    this.urls = new ArrayList<>(urls);
  }

  /**
   * The URL requests go to.
   */
  public String current() {
    // Always the first URL here, unlike the public class, which moves on to another URL after a
    // failure.
    return urls.get(0);
  }

  @Override
  public String toString() {
    return String.join(",", urls);
  }
}
