/*
 * Runs inside the started product and checks the utilities bundle against the real Eclipse
 * services: the resolvePluginDir string variable, secure storage opened with a password from a key
 * file, the HttpLogger usage beacon received by a LocalHttpListener, and JAXB output through
 * JaxbUtils. The beacon test needs the product started with com.vmware.vide.beacon.host set to
 * localhost and a port, which beaconPort reads and checks.
 */
package com.vmware.vide.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.vmware.vide.utils.net.HttpLogger;
import com.vmware.vide.utils.security.SecurePreferencesManager;

import java.io.File;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import javax.xml.bind.JAXBElement;
import javax.xml.namespace.QName;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.variables.IStringVariableManager;
import org.eclipse.core.variables.VariablesPlugin;
import org.eclipse.equinox.security.storage.ISecurePreferences;
import org.eclipse.equinox.security.storage.SecurePreferencesFactory;
import org.junit.Test;

/** The utilities bundle inside the product: dynamic variable, secure storage, usage beacons. */
public class UtilsIT {

   @Test
   public void resolvePluginDirGivesTheBundleFolder() throws Exception {
      IStringVariableManager vm = VariablesPlugin.getDefault().getStringVariableManager();
      // The variable resolves to the bundle folder, so appending /plugin.xml and taking the parent
      // gives that folder back.
      File dir = new File(vm.performStringSubstitution("${resolvePluginDir:com.vmware.vide.utils}/plugin.xml"))
            .getParentFile();
      assertTrue(dir + " is a folder with the bundle's files", new File(dir, "plugin.xml").isFile());
      // FileLocator.toFileURL turns the bundle root entry into a file URL, and both sides are
      // compared as File objects so that a trailing slash makes no difference.
      assertEquals(new File(FileLocator.toFileURL(Platform.getBundle("com.vmware.vide.utils").getEntry("/")).getPath()),
            dir);
      try {
         // An unknown bundle id must fail with a CoreException whose message names the id.
         vm.performStringSubstitution("${resolvePluginDir:no.such.bundle}");
         fail("unknown bundle resolved");
      } catch (CoreException e) {
         assertTrue(e.getMessage(), e.getMessage().contains("no.such.bundle"));
      }
   }

   @Test
   public void secureValueIsReadBackFromDiskWithTheKeptKey() throws Exception {
      // The same provider id is passed as requiredID when the file is reopened below, so the
      // password must come from this provider.
      assertNotNull("password provider registered under the id the manager requires",
            Platform.getExtensionRegistry().getExtension("org.eclipse.equinox.security.secureStorage",
                  "com.vmware.vide.utils.security.AutoPasswordProvider"));
      // opened when the bundle started
      ISecurePreferences prefs = SecurePreferencesManager.getInstance().getSecurePreferences();
      assertNotNull("secure storage opened at start", prefs);
      // The true argument stores the value encrypted, and flush writes it to the file so that it
      // can be read back.
      prefs.node("targets").put("esx1", "s3cret", true);
      prefs.flush();

      // the next start opens the same file anew, with the password from the key file
      File file = VIDEUtilPlugin.getDefault().getStateLocation().append("secure_storage").toFile();
      String key = new String(java.nio.file.Files.readAllBytes(
            new File(Platform.getConfigurationLocation().getURL().getFile(), "vmwb.key").toPath())).trim();
      // After trimming, the key file holds exactly 32 characters.
      assertEquals(32, key.length());
      SecurePreferencesManager.getInstance().init(file.toURI().toURL());
      // The /./ segment gives a URL that differs from the file's own URL while naming the same
      // file, and requiredID limits the password to the registered provider.
      ISecurePreferences reread = SecurePreferencesFactory.open(new URL("file:" + file.getParent() + "/./" + file.getName()),
            Collections.singletonMap("org.eclipse.equinox.security.storage.requiredID",
                  "com.vmware.vide.utils.security.AutoPasswordProvider"));
      // The value must be stored encrypted, and get must still return the clear text, so the key
      // kept on disk is enough to decrypt it.
      assertTrue(reread.node("targets").isEncrypted("esx1"));
      assertEquals("s3cret", reread.node("targets").get("esx1", null));
   }

   @Test
   public void beaconArrivesAtTheConfiguredHost() throws Exception {
      // The listener binds the port named by the system property, so HttpLogger's request reaches
      // it.
      try (LocalHttpListener listener = new LocalHttpListener(beaconPort())) {
         HttpLogger.logActivity("vmwjava", "DeployAndDebug", "sub 1", "Deploy");
         // Waits up to 20 seconds for the request line.
         String request = listener.next(20);
         assertNotNull("no beacon arrived", request);
         assertTrue(request, request.startsWith("GET /workbench/vmwjava.php?"));
         // A request line is method, target and protocol separated by spaces, so index 1 is the
         // path with its query, decoded so that subId=sub 1 can be matched with its space.
         String query = URLDecoder.decode(request.split(" ")[1], StandardCharsets.UTF_8);
         for (String field : new String[] { "productId=", "&programId=DeployAndDebug", "&subId=sub 1",
               "&task=Deploy", "&version=1.0.0", "&arch=", "&javaVersion=" + System.getProperty("java.version"),
               "&anonymousID=", "&cnt=1", "&username=" + System.getProperty("user.name") }) {
            assertTrue(field + " in " + query, query.contains(field));
         }
         // the same activity again within the interval: counted, not sent
         HttpLogger.logActivity("vmwjava", "DeployAndDebug", "sub 1", "Deploy");
         // Two seconds without a request shows that the repeated activity was held back.
         assertEquals(null, listener.next(2));
         // again once the window is over: the counted call and this one
         Thread.sleep(10);
         HttpLogger.logActivity("vmwjava", "DeployAndDebug", "sub 1", "Deploy", null, 1);
         request = listener.next(20);
         assertNotNull("no beacon arrived", request);
         // Appending & lets cnt=2 match even when it is the last field, and the & on both sides
         // keeps cnt=20 from matching.
         assertTrue(request, (URLDecoder.decode(request.split(" ")[1], StandardCharsets.UTF_8) + "&").contains("&cnt=2&"));
      }
   }

   /**
    * This Filter has no root element annotation, so it is wrapped in a JAXBElement that gives it
    * the element name filter.
    */
   @Test
   public void jaxbFindsItsImplementationInTheProduct() throws Exception {
      // other bundles' JAXB output goes through JaxbUtils
      assertEquals("<filter>\n  <name>errors</name>\n</filter>\n", com.vmware.vide.utils.xml.JaxbUtils.toPrettyXml(
            Filter.class, new JAXBElement<>(new QName("filter"), Filter.class, new Filter()), false));
   }

   public static class Filter {
      public String name = "errors";
   }

   /** Port of the local listener that com.vmware.vide.beacon.host (localhost:PORT) points at. */
   public static int beaconPort() {
      // An unset property becomes the empty string, which fails the pattern and appears in the
      // failure message.
      String host = System.getProperty("com.vmware.vide.beacon.host", "");
      if (!host.matches("localhost:[0-9]+")) {
         fail("start the product with -Dcom.vmware.vide.beacon.host=localhost:PORT (VMWB_VMARGS), not '" + host + "'");
      }
      // The port is everything after the colon: localhost:8089 gives 8089.
      return Integer.parseInt(host.substring(host.indexOf(':') + 1));
   }
}
