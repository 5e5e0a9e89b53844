package com.vmware.vide.ws.sso;

import com.vmware.vide.ws.sso.model.Token;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the auth keys handed out after a verified sign-in, each with its token.
 */
public class TokenStorageManager {
   /** How long an auth key stays valid after it was issued (milliseconds). */
   private static final long TOKEN_LIFETIME = 8L * 60 * 60 * 1000;

   private final Map<String, Token> tokens = new ConcurrentHashMap<String, Token>();

   private static class TokenStorageManagerHolder {
      private static final TokenStorageManager INSTANCE = new TokenStorageManager();
   }

   public static TokenStorageManager getInstance() {
      return TokenStorageManagerHolder.INSTANCE;
   }

   public Token get(String key) {
      return tokens.get(key);
   }

   public void put(String key, Token token) {
      tokens.put(key, token);
   }

   public boolean isExpired(Token token) {
      return System.currentTimeMillis() - token.getCreationTime() > TOKEN_LIFETIME;
   }
}
