package com.vmware.vide.logging.supportbundle;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Adds a piece of text, built at the time the contribution is made, to the support bundle as one
 * entry. Each call to {@link #getInputStream()} returns a new stream over the same UTF-8 bytes.
 */
public class StringBundleContribution
      implements ISupportBundleContribution {

   private final String name;

   private final String description;

   private final String content;

   public StringBundleContribution(String inName,
         String inDescription,
         String inContent) {
      name = inName;
      description = inDescription;
      content = inContent == null ? "" : inContent;
   }

   @Override
   public String getDescription() {
      return description;
   }

   @Override
   public String getName() {
      return name;
   }

   @Override
   public InputStream getInputStream() {
      return new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8));
   }
}
