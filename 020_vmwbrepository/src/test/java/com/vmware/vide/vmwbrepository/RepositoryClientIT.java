/*
 * Runs the repository client against a live server named by environment variables; Assume skips
 * each test when VMWB_REPOSITORY_SERVER is unset. The first test works through
 * WebServiceController: it signs out, expects a wrong password to give 401, and compares the
 * anonymous listing with the one a session token opens. The second obtains the service through the
 * extension-point factory and signs in with the password directly. Each test clears credentials
 * when done.
 */
package com.vmware.vide.vmwbrepository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.vmware.vide.vmwbrepository.service.api.IArtifact;
import com.vmware.vide.vmwbrepository.service.api.IVMWBRepositoryService;
import com.vmware.vide.vmwbrepository.service.api.VMWBRepositoryService;
import com.vmware.vide.vmwbrepository.service.impl.WebServiceException;

import java.util.ArrayList;
import java.util.List;

import org.junit.Assume;
import org.junit.Test;

/**
 * The repository client against the portal stand-in (stubs/portal), reached through
 * VMWB_REPOSITORY_SERVER / VMWB_REPOSITORY_SERVER_PORT / VMWB_REPOSITORY_TRUST_ALL_SSL_CERTS.
 * The account is VMWB_TEST_PORTAL_USER / VMWB_TEST_PORTAL_PASSWORD (the stand-in's default).
 */
public class RepositoryClientIT {

   /**
    * Defaults apply when the variables are unset and must match the server's account.
    */
   static final String USER = System.getenv().getOrDefault("VMWB_TEST_PORTAL_USER", "partner@example.com");
   static final String PASSWORD = System.getenv().getOrDefault("VMWB_TEST_PORTAL_PASSWORD", "secret");

   @Test
   public void signInGivesATokenThatOpensTheListings() throws Exception {
      Assume.assumeNotNull(System.getenv("VMWB_REPOSITORY_SERVER"));
      WebServiceController ws = new WebServiceController();
      // Starts signed out so the open listing below is fetched without credentials.
      ws.setCredentials(null, null);
      ProviderData provider = ws.getProviderDataList().getProviders().get(0);
      try {
         ws.authenticateLogin(USER, "wrong", provider);
         fail("wrong password accepted");
      } catch (WebServiceException e) {
         assertEquals(401, e.httpStatusCode);
      }
      List<Artifact> open = new ArrayList<Artifact>();
      // getArtifacts fills the given list rather than returning one.
      ws.getArtifacts(open, "devkit/open");
      String token = ws.authenticateLogin(USER, PASSWORD, provider).getSessionToken();
      assertTrue(token.length() > 0);
      ws.setCredentials(USER, token);
      List<Artifact> all = new ArrayList<Artifact>();
      ws.getArtifacts(all, "devkit");
      // Signed in, the listing must be strictly larger and the open one non-empty; the message
      // shows both counts.
      assertTrue(open.size() + " of " + all.size(), all.size() > open.size() && !open.isEmpty());
      int withDeps = 0;
      for (Artifact a : all) {
         // null means no dependencies; the server's data gives exactly one artifact that has them.
         if (ws.getDependencies(a.getId()) != null) {
            withDeps++;
         }
      }
      assertEquals(1, withDeps);
      List<Artifact> debug = new ArrayList<Artifact>();
      ws.getArtifacts(debug, "none", "vmkdebug");
      assertEquals("VMKDEBUG", debug.get(0).getType());
      ws.setCredentials(null, null);
   }

   @Test
   public void serviceFromTheExtensionPointReachesTheServer() throws Exception {
      Assume.assumeNotNull(System.getenv("VMWB_REPOSITORY_SERVER"));
      IVMWBRepositoryService service = VMWBRepositoryService.INSTANCE.createVMWBRepositoryService();
      // The factory must yield the impl class, not another implementation; the message names what
      // came back.
      assertTrue(String.valueOf(service), service instanceof com.vmware.vide.vmwbrepository.service.impl.VMWBRepositoryService);
      service.setCredentials(USER, PASSWORD);
      List<IArtifact> certs = service.getArtifacts("cert");
      assertEquals(2, certs.size());
      // Fetches one artifact by the "artifact/" path plus id and checks it is the same one.
      IArtifact one = service.getArtifact("artifact/" + certs.get(0).getId(), false);
      assertEquals(certs.get(0).getId(), one.getId());
      assertNotNull(service.getTextualContent("/vmwb-repository/static/viblist.json"));
      service.setCredentials(null, null);
   }
}
