/* Stand-in for the Eclipse Remote System Explorer (RSE) API: written from the calls the project makes. */
package org.eclipse.rse.services.clientserver.messages;

/** A message for the user: a short first-level text and optional details. */
public class SystemMessage {
   private final String levelOne;
   private final String levelTwo;

   public SystemMessage(String levelOneText, String levelTwoText) {
      levelOne = levelOneText;
      levelTwo = levelTwoText;
   }

   public String getLevelOneText() {
      return levelOne;
   }

   public String getLevelTwoText() {
      return levelTwo;
   }

   @Override
   public String toString() {
      return levelTwo == null ? levelOne : levelOne + " " + levelTwo;
   }
}
