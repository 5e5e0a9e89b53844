package com.vmware.vide.utils.net;

import com.vmware.vide.utils.local.HostCommandRunner;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProduct;
import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;

/**
 * Sends usage beacons as HTTP GETs on background threads. It throttles repeats per beacon id and
 * carries unreported hits across throttled calls, failed sends and saved state.
 */
public class HttpLogger {

   /**
    * Whether this host resolves at class load decides which base URL beacons go to. The system
    * property com.vmware.vide.beacon.host (host[:port]) replaces it, e.g. to reach a local listener.
    */
   private static final String VMWB_ENG_HOST =
            System.getProperty("com.vmware.vide.beacon.host", "beacon.internal.example");
   private static final String VMWB_ENG_URL = String.format(
            "http://%s/workbench/",
            VMWB_ENG_HOST);

   private static final String PART_WEB_URL = "http://beacon.partners.example/workbench/";

   // Logging beacon only to be sent once every 6 hours
   public static final long LOGGER_INTERVAL = 6 * 60 * 60 * 1000;

   /**
    * Workbench for engineers activity
    */
   public static final String VMWB4ENG_ACTIVITY = "vmwb4eng";

   // Maintain the hit counts for every activity
   private static Map<String, HttpLogCounter> logActivities =
      new HashMap<String, HttpLogCounter>();

   // True if activity logging is turned on
   private static volatile boolean isActivityLoggingEnabled = true;

   // User name running Workbench
   private static volatile String username;

   /**
    * A tab separates the beacon id from its count in each saved line, so exactly two fields are
    * expected back.
    */
   private static final String BEACON_FILE_SEPARATOR = "\t";

   // Anonymous id of the machine, used to identify the machine
   private static String anonymousId = null;

   // OS Details
   private static String javaDetails = null;
   private static String osDetails = null;

   private static final String command = "lsb_release -a";

   /**
    * True if inside the company intranet, detected by
    * resolving a host only reachable from there
    */
   private static boolean _isVMware = false;

   /**
    * Set only in the static initializer, so the value never changes after class load.
    */
   public static boolean isVMware() {
      return _isVMware;
   }

   static {
      // Get the strings corresponding to the JRE and OS version

      // Get java version
      final String javaVersion = System.getProperty("java.version"); //$NON-NLS-1$
      // Get java environment
      final String jvmName = System.getProperty("java.vm.name"); //$NON-NLS-1$
      // Get OS
      String osName = System.getProperty("os.name"); //$NON-NLS-1$
      // Get OS version
      String osVersion = System.getProperty("os.version"); //$NON-NLS-1$
      // Get extra OSGi details
      final String osArch = Platform.getOSArch();

      // Any failure here leaves javaDetails or osDetails null, and getBeaconId then leaves those
      // parameters out.
      try {
         if(javaVersion != null && jvmName != null) {
            final String javaDesc = javaVersion + " " + jvmName;
            javaDetails = "&javaVersion=" +
                          URLEncoder.encode(javaDesc, "UTF-8"); //$NON-NLS-1$ //$NON-NLS-2$
         }

         if(osName != null && osVersion != null) {
            if(osName.toLowerCase().startsWith("linux")) { //$NON-NLS-1$
               HostCommandRunner cmd = new HostCommandRunner();
               // On Linux the distribution name and release replace os.name and os.version; if the
               // command fails, the system properties are kept.
               int result = cmd.runCommand(command);

               if(result == 0) {
                  // success. Extract the OS details from the results
                  List<String> output = cmd.getStdOutLines();
                  for(String line : output) {
                     if(line.startsWith("Distributor ID")) { //$NON-NLS-1$
                        // Keeps the text after the last colon, so "Distributor ID:\tFoo" gives
                        // "Foo".
                        osName = line.substring(line.lastIndexOf(":") + 1).trim(); //$NON-NLS-1$
                     }

                     if(line.startsWith("Release")) { //$NON-NLS-1$
                        osVersion = line.substring(line.lastIndexOf(":") + 1).trim(); //$NON-NLS-1$
                     }
                  }
               }
            }

            // e.g. name "Foo", version "1" and arch "x86_64" give "Foo 1@x86_64", URL-encoded as
            // "Foo+1%40x86_64".
            final String osDesc = osName + " " + osVersion + "@" + osArch; //$NON-NLS-1$ //$NON-NLS-2$
            osDetails =
               "&arch=" + URLEncoder.encode(osDesc, "UTF-8"); //$NON-NLS-1$ //$NON-NLS-2$
         }
      } catch (Exception e) {
      }

      try {
         // The internal host is only resolvable from inside the company intranet
         InetAddress.getByName(VMWB_ENG_HOST.replaceFirst(":[0-9]+$", ""));
         // Reached only if the lookup succeeds; otherwise beacons go to the partner URL and carry
         // no username.
         _isVMware = true;
         username = System.getProperty("user.name");
      } catch (UnknownHostException e) {
      }
   }

   /**
    * Get the file holding the activities state,
    * as saved by saveBeacons.
    */
   public static File getSavedStateFile() {
      IWorkspace workspace = ResourcesPlugin.getWorkspace();

      IPath workspaceDirectory = workspace.getRoot().getLocation();
      IPath statePath = workspaceDirectory.append(".perfData.txt");

      return statePath.toFile();
   }


   /**
    * Restores hit counts written by saveBeacons. A loaded entry replaces any counter already held
    * for that id, and its timeLastSent of 0 lets the next matching activity send at once. Lines
    * that do not split into exactly two fields are skipped, and a non-numeric count throws.
    */
   public static void loadBeacons(File stateFile) throws Exception {
      try (BufferedReader br =
                  new BufferedReader(new InputStreamReader(new FileInputStream(stateFile)))) {
         synchronized (logActivities) {
            String b64 = null;
            while((b64 = br.readLine()) != null) {
               String line = NetUtils.base64decode(b64);
               String[] kv = line.split(BEACON_FILE_SEPARATOR);
               if(kv.length == 2) {
                  HttpLogCounter c = new HttpLogCounter();
                  c.nHitsSinceLastSent = Integer.parseInt(kv[1]);
                  logActivities.put(kv[0], c);
               }
            }
         }
      }
   }

   /**
    * Overwrites the file. Each counter is reset once written, so saved hits are not also sent from
    * memory; loading the file brings them back.
    */
   public static void saveBeacons(File stateFile) throws IOException {
      StringBuilder sb = new StringBuilder();
      try (BufferedWriter bw = new BufferedWriter(new FileWriter(stateFile))) {
         synchronized (logActivities) {
            Set<String> keys = logActivities.keySet();
            for(String k : keys) {
               HttpLogCounter c = logActivities.get(k);
               StringBuilder line = new StringBuilder(k);
               line.append(BEACON_FILE_SEPARATOR).append(c.nHitsSinceLastSent);
               // Encoding keeps each record on one line of base64 characters.
               String b64 = NetUtils.base64encode(line.toString());
               sb.append(b64).append("\n");
               // reset the counter
               c.nHitsSinceLastSent = 0;
            }
            bw.write(sb.toString());
         }
      }
   }

   public static boolean getActivityLoggingEnabled() {
      return isActivityLoggingEnabled;
   }

   /**
    * How much activity logging (per program) is enabled?
    * At the moment only work by enabling/disabling all
    * @param enabled
    */
   public static void setActivityLoggingEnabled(boolean enabled) {
      isActivityLoggingEnabled = enabled;
   }

   /**
    * Sets the username sent with beacons when inside
    * the company intranet
    * @param user
    */
   public static void setUsername(String user) {
      username = user;
   }

   /**
    * Logs an exception to the beacon server.
    * @param area The area or program where the exception is logged
    * @param throwable The initial exception
    * @param extraString The extra string associated with this throwable
    */
   public static void logException(final String area, final Throwable throwable, final String extraString) {
      // The cause's class and top frame take precedence. extraString is used only when the
      // throwable has no cause, and is ignored when throwable is null.
      String extraData = "noCause";
      String exceptionData = "noException";
      if (throwable != null) {
         StackTraceElement rootLocation = throwable.getStackTrace()[0];
         exceptionData = throwable.getClass().getName() + " at " + rootLocation.toString();
         Throwable cause = throwable.getCause();
         if (cause != null) {
            StackTraceElement causeLocation = cause.getStackTrace()[0];
            extraData = cause.getClass().getName() + " at " + causeLocation.toString();
         } else if (extraString != null){
            extraData = extraString;
         }
      }
      // Goes through the throttled path, so the same area and location is sent at most once per
      // LOGGER_INTERVAL, with repeats added to the count.
      logActivity("exception", area, exceptionData, extraData);
   }

   /**
    * Logs the exception to the beacon server.
    * The cause of exception is assumed to be nested in.
    * @param area The area where the exception occured.
    * @param throwable The throwable that has to be logged
    */
   public static void logException(final String area, final Throwable throwable) {
     logException(area, throwable, null);
   }

   /**
    * Call this method with a beaconId that fires every
    * x hours so that it can be used to provide active products list
    * @param activity The activity that has to be logged
    */
   public static void logTimer(final String activity) {
      logTimer(activity, null, null);
   }

   /**
    * Call this method with a beaconId that fires every
    * x hours so that it can be used to provide active products list
    * @param activity The activity that has to be logged
    * @param programId The program under which this activity was called
    * @param subProgramId The subset of program that called this action
    */
   public static void logTimer(final String activity, final String programId,
            final String subProgramId) {
      final String beaconId = getBeaconId(activity, programId, subProgramId, "HeartBeat", null);

      // Each call starts its own daemon timer, so it never keeps the JVM alive, and calling twice
      // sends two heartbeats per interval.
      Timer timer = new Timer(true); // daemon
      TimerTask task = new TimerTask() {
         @Override
         public void run() {
            sendBeacon(beaconId, 1);
         }
      };

      // The first beacon fires immediately, then every LOGGER_INTERVAL (21,600,000 ms). Heartbeats
      // always send a count of 1 and bypass the throttle map.
      timer.schedule(task, 0, LOGGER_INTERVAL);
   }

   /**
    * Query wbComponent, send beacon for current product
    * @param activity The activity that has to be logged
    */
   public static void logActivity(final String activity) {
      logActivity(activity, null, null);
   }

   /**
    * Query wbComponent, send beacon for current product
    * @param activity The activity that has to be logged
    * @param programId The program under which this activity was called
    */
   public static void logActivity(final String activity, final String programId) {
      logActivity(activity, programId, null);
   }

   /**
    * Query wbComponent, send beacon for current product
    * @param activity The activity that has to be logged
    * @param programId The program under which this activity was called
    * @param subProgramId The subset of program that called this action
    */
   public static void logActivity(final String activity, final String programId,
            final String subProgramId) {
      // Uses the default six-hour throttle window.
      logActivity(activity, programId, subProgramId, null, LOGGER_INTERVAL);
   }


   /**
    * Query wbComponent with proxy for the current product, send the beacon.
    * @param activity The activity that has to be logged
    * @param programId The program under which this activity was called
    * @param subProgramId The subset of program that called this action
    * @param proxyIp The IP address of the proxy in case the products are running using proxy
    * @param activityCheckMillis Time window for which this flag should be set false.
    *           If this is 0, an activity check is not performed
    */
   public static void logActivity(final String activity, final String programId,
            final String subProgramId, final String proxyIp, final long activityCheckMillis) {
      logActivity(activity, programId, subProgramId, null, proxyIp, activityCheckMillis);
   }

   /**
    * Query wbComponent with task for the current product, send the beacon.
    * @param activity The activity that has to be logged
    * @param programId The program under which this activity was called
    * @param subProgramId The subset of program that called this action
    * @param task Specific task that is executing
    */
   public static void logActivity(final String activity, final String programId,
            final String subProgramId, final String task) {
      logActivity(activity, programId, subProgramId, task, null, LOGGER_INTERVAL);
   }

   /**
    * Query wbComponent with task for the current product, send the beacon.
    * @param wbComponent Name of the component/file that gets invoked
    * @param programId The program under which this activity was called
    * @param subProgramId The subset of program that called this action
    * @param task Specific task that is executing
    * @param proxyIp The IP address of the proxy in case the products are running using proxy
    * @param activityCheckMillis Time window for which this flag should be set false. If
    *                            this is 0, an activity check is not performed
    */
   public static void logActivity(final String wbComponent, final String programId,
            final String subProgramId, final String task, final String proxyIp,
            final long activityCheckMillis) {
      // Assemble the beacon id
      final String beaconId = getBeaconId(wbComponent, programId, subProgramId, proxyIp, task);

      // Hits to report with this beacon
      int nHits = 1;

      // A window of 0 or less skips throttling: every call is sent with a count of 1.
      if(activityCheckMillis > 0) {
         // Get the current time from Java
         long currentTime = Calendar.getInstance().getTime().getTime();
         synchronized (logActivities) {
            HttpLogCounter counter = logActivities.get(beaconId);
            if(counter != null) {
               // get timeout from counter
               long lastTime = counter.timeLastSent;
               if((currentTime - lastTime) < activityCheckMillis) {
                  /*
                   * Check if this activity should be executed or not
                   * Do not log if time since last log is less than activityCheckMillis
                   */
                  // Hits within the window accumulate here and are added to the next beacon
                  // actually sent.
                  counter.nHitsSinceLastSent++;
                  return;
               }
            } else {
               // add to map
               counter = new HttpLogCounter();
               logActivities.put(beaconId, counter);
            }
            // The accumulated hits join this call's count, and the counter is cleared and stamped
            // before the thread runs. A failed send puts its hits back through
            // updateBeaconCounter.
            nHits += counter.nHitsSinceLastSent;
            counter.nHitsSinceLastSent = 0;
            counter.timeLastSent = currentTime;
         }
      }

      final int withHits = nHits;

      // Run each activity in a different thread
      Runnable logger = new Runnable() {
         @Override
         public void run() {
            sendBeacon(beaconId, withHits);
         }
      };

      // A new thread per unthrottled call keeps the caller from waiting on the network.
      new Thread(logger).start();
   }

   /**
    * Get the webId to log open activity for the given
    * component.
    * @param wbComponent Name of the component/file that gets invoked
    * @param programId The program under which this activity was called
    * @param subProgramId The subset of program that called this action
    * @param proxyIp The IP address of the proxy in case the products are running using proxy
    * @param task Specific task that is executing
    */
   public static String getBeaconId(final String wbComponent, final String programId,
            final String subProgramId, final String proxyIp, final String task) {
      // Find the current product name and version
      StringBuilder id = new StringBuilder(wbComponent).append(".php");
      // The returned string is also the key in logActivities, so calls differing in any parameter
      // are throttled and counted separately. e.g. component "x", product "P", programId "a"
      // starts "x.php?productId=P&programId=a".
      IProduct product = Platform.getProduct();

      String productName = null;
      if(product != null) {
         productName = product.getName();
      } else {
         // Fall back to the eclipse.product property
         productName = System.getProperty("eclipse.product");
      }

      // A missing product name is sent as an empty productId rather than omitted.
      productName = productName == null ? "" : productName;
      String version = null;

      Bundle bundle = Platform.getBundle("com.vmware.vide.utils");
      if(bundle != null) {
         version = bundle.getVersion().toString();
      }
      // If anything here throws, the parameters appended so far are kept and the rest are dropped.
      try {
         id.append("?productId=");
         id.append(URLEncoder.encode(productName, "UTF-8"));

         // Program, task, subprogram if not none
         if(programId != null && !programId.isEmpty()) {
            id.append("&programId=");
            id.append(URLEncoder.encode(programId, "UTF-8"));
         }

         if(subProgramId != null && !subProgramId.isEmpty()) {
            id.append("&subId=");
            id.append(URLEncoder.encode(subProgramId, "UTF-8"));
         }

         if(task != null && !task.isEmpty()) {
            id.append("&task=");
            id.append(URLEncoder.encode(task, "UTF-8"));
         }

         if(proxyIp != null && !proxyIp.isEmpty()) {
            id.append("&proxyIp=");
            id.append(URLEncoder.encode(proxyIp, "UTF-8"));
         }

         if(version != null && !version.isEmpty()) {
            id.append("&version=");
            id.append(URLEncoder.encode(version, "UTF-8"));
         }

         if(osDetails != null) {
            id.append(osDetails);
         }

         if(javaDetails != null) {
            id.append(javaDetails);
         }

         String anonymousID = getAnonymousId();
         if(anonymousID != null) {
            id.append("&anonymousID=");
            id.append(URLEncoder.encode(anonymousID, "UTF-8"));
         }
      } catch(Exception e) {
      }

      return id.toString();
   }

   private static void sendBeacon(String beaconId, int nHits) {
      // Intranet hosts report to the internal URL and all others to the partner URL.
      StringBuilder url = new StringBuilder(_isVMware ? VMWB_ENG_URL : PART_WEB_URL);
      url.append(beaconId);

      try {
         url.append("&cnt=").append(nHits);

         // Username available inside the intranet
         if(_isVMware && username != null && !username.isEmpty()) {
            url.append("&username=");
            url.append(URLEncoder.encode(username, "UTF-8"));
         }

         // Send the beacon
         NetworkHelper.getFromURL(url.toString());
      } catch (Exception e) {
         // A failed request returns its hits to the counter, so they go out with the next beacon
         // for this id or are written by saveBeacons.
         updateBeaconCounter(beaconId, nHits);
      }
   }

   /**
    * Creates the counter if absent; an existing timeLastSent is left unchanged.
    */
   private static void updateBeaconCounter(String key, int nHits) {
      synchronized (logActivities) {
         HttpLogCounter counter = logActivities.get(key);
         if(counter == null) {
            counter = new HttpLogCounter();
            logActivities.put(key, counter);
         }
         counter.nHitsSinceLastSent += nHits;
      }
   }

   /**
    * Computed on first call; a null result is recomputed on every later call.
    */
   public static String getAnonymousId() {
      if (anonymousId == null) {
         anonymousId = calculateAnonymousId();
      }

      return anonymousId;
   }

   /**
    * Prefers an MD5 of the first interface's hardware address that isValid accepts. Failing that,
    * it hashes the local host address if it is not loopback. It returns null if neither is
    * available or any lookup throws.
    */
   private static String calculateAnonymousId() {
      String id = null;

      try {
         Enumeration<NetworkInterface> networks = NetworkInterface.getNetworkInterfaces();
         while (networks != null && networks.hasMoreElements()) {
            NetworkInterface networkInterface = networks.nextElement();
            byte[] address = networkInterface.getHardwareAddress();
            if (address != null && address.length > 0) {
               StringBuilder macAddress = new StringBuilder();
               for (int i = 0; i < address.length; i ++) {
                  // Bytes become upper-case hex pairs joined by colons, e.g. {0x0A, 0x1B} gives
                  // "0A:1B".
                  macAddress.append(String.format("%02X%s", address[i],
                        (i < address.length - 1)? ":" : ""));
               }

               if (isValid(macAddress.toString())) {
                  id = getMD5Hash(macAddress.toString());
                  break;
               }
            }
         }

         if (id == null) {
            InetAddress ip = InetAddress.getLocalHost();
            if (ip != null && !ip.isLoopbackAddress()) {
              id = getMD5Hash(ip.toString());
            }
         }
      } catch (Exception ex) {

      }

      return id;
   }

   /**
    * Addresses in this list are rejected, so the next interface is tried.
    */
   private static boolean isValid(String macAddress) {
      List<String> invalidMACAddress =
              Arrays.asList("00:00:00:00:00:E0", "00:00:00:00:00:00:00:E0");

      return (!invalidMACAddress.contains(macAddress));
   }

   private static String getMD5Hash(String address) throws NoSuchAlgorithmException {
      MessageDigest md = MessageDigest.getInstance("MD5");
      md.update(address.getBytes());
      byte byteData[] = md.digest();
      StringBuilder sb = new StringBuilder();
      for (int i = 0; i < byteData.length; i++) {
         // Adding 0x100 forces three hex digits and substring(1) keeps the last two. Byte 0x0A
         // gives "10a", then "0a", so the 16-byte digest yields 32 characters.
         sb.append(Integer.toString((byteData[i] & 0xff) + 0x100, 16).substring(1));
      }
      return sb.toString();
   }

}
