/*
 * Produces the NTLM handshake messages for HttpClient's NTLM scheme, using jcifs to build and
 * encode them. generateType1Msg opens the handshake with fixed negotiate flags; generateType3Msg
 * decodes the server's Base64 challenge and builds the answer from it and the credentials. Both
 * return Base64 text.
 */
package com.vmware.vide.vmwbrepository;

import java.io.IOException;

import jcifs.ntlmssp.NtlmFlags;
import jcifs.ntlmssp.Type1Message;
import jcifs.ntlmssp.Type2Message;
import jcifs.ntlmssp.Type3Message;
import jcifs.util.Base64;

import org.apache.http.impl.auth.NTLMEngine;
import org.apache.http.impl.auth.NTLMEngineException;

/**
 * NTLM messages for HttpClient's NTLMScheme, made by jcifs.
 */
public final class JCIFSEngine implements NTLMEngine {

   /**
    * Offered in the first message: 56- and 128-bit keys, NTLM2, always-sign, and a request for the
    * target name.
    */
   private static final int TYPE_1_FLAGS = NtlmFlags.NTLMSSP_NEGOTIATE_56 | NtlmFlags.NTLMSSP_NEGOTIATE_128
         | NtlmFlags.NTLMSSP_NEGOTIATE_NTLM2 | NtlmFlags.NTLMSSP_NEGOTIATE_ALWAYS_SIGN
         | NtlmFlags.NTLMSSP_REQUEST_TARGET;

   public String generateType1Msg(String domain, String workstation) throws NTLMEngineException {
      Type1Message type1Message = new Type1Message(TYPE_1_FLAGS, domain, workstation);
      return Base64.encode(type1Message.toByteArray());
   }

   public String generateType3Msg(String username, String password, String domain, String workstation,
         String challenge) throws NTLMEngineException {
      Type2Message type2Message;
      try {
         type2Message = new Type2Message(Base64.decode(challenge));
      } catch (IOException e) {
         // A challenge jcifs cannot parse becomes an NTLMEngineException, the type the scheme
         // expects.
         throw new NTLMEngineException("Invalid NTLM type 2 message", e);
      }
      // The answer keeps the server's flags but not its target type.
      int type3Flags = type2Message.getFlags()
            & ~(NtlmFlags.NTLMSSP_TARGET_TYPE_DOMAIN | NtlmFlags.NTLMSSP_TARGET_TYPE_SERVER);
      // Type3Message takes the password before domain and user name, unlike this method's own
      // parameter order.
      Type3Message type3Message = new Type3Message(type2Message, password, domain, username, workstation,
            type3Flags);
      return Base64.encode(type3Message.toByteArray());
   }
}
