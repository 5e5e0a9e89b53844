/* Stand-in for an ESXi / vCenter vSphere API (vim25 SOAP) endpoint: a plain server for the calls the project makes through yavijava. */
package com.vmware.vide.stubs.esx;

import com.vmware.vim25.*;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The small inventory the stand-in serves: one host with its VMs, datastores, storage and network,
 * the service, option and diagnostic managers, and the tasks it ran. Every change bumps
 * changeCount and wakes the property collector's waiters.
 */
class Inventory {

   /** One managed object: its reference, properties and inventory children. */
   static class Mo {
      final ManagedObjectReference mor;
      final Map<String, Object> props = new LinkedHashMap<String, Object>();
      final List<Mo> children = new ArrayList<Mo>();
      final boolean entity;

      Mo(String type, String value, boolean entity) {
         mor = new ManagedObjectReference();
         mor.setType(type);
         mor.setVal(value);
         this.entity = entity;
      }
   }

   final Map<String, Mo> objects = new LinkedHashMap<String, Mo>();
   final File logDir;
   final String product;
   long changeCount;
   private int taskCount;
   private final Map<String, OptionValue> options = new LinkedHashMap<String, OptionValue>();
   private final VncConsoles consoles;

   Mo root, host, propertyCollector, sessionManager, diagnosticManager, networkSystem, serviceSystem, optionManager;

   Inventory(String product, String hostName, File dir, int vncPort) throws IOException {
      this.product = product;
      logDir = new File(dir, "logs");
      logDir.mkdirs();
      // the esxcli stand-in runs as the SSH account and writes here too
      dir.setWritable(true, false);
      logDir.setWritable(true, false);
      for (String log : new String[] { "hostd", "vmkernel", "vpxa" }) {
         File f = new File(logDir, log + ".log");
         if (!f.exists()) {
            appendLog(log, "stand-in host started");
         }
         f.setWritable(true, false);
      }
      consoles = new VncConsoles();
      build(hostName, vncPort);
   }

   private Mo add(String type, String value, boolean entity, Mo parent) {
      Mo mo = new Mo(type, value, entity);
      objects.put(type + ":" + value, mo);
      if (parent != null) {
         parent.children.add(mo);
      }
      return mo;
   }

   Mo get(ManagedObjectReference mor) {
      return mor == null ? null : objects.get(mor.getType() + ":" + mor.getVal());
   }

   static ManagedObjectReference[] mors(List<Mo> list) {
      ManagedObjectReference[] result = new ManagedObjectReference[list.size()];
      for (int i = 0; i < result.length; i++) {
         result[i] = list.get(i).mor;
      }
      return result;
   }

   private void build(String hostName, int vncPort) {
      root = add("Folder", "ha-folder-root", true, null);
      root.props.put("name", "Datacenters");
      Mo dc = add("Datacenter", "ha-datacenter", true, root);
      dc.props.put("name", "ha-datacenter");
      Mo vmFolder = add("Folder", "ha-folder-vm", true, dc);
      vmFolder.props.put("name", "vm");
      Mo hostFolder = add("Folder", "ha-folder-host", true, dc);
      hostFolder.props.put("name", "host");
      Mo dsFolder = add("Folder", "ha-folder-datastore", true, dc);
      dsFolder.props.put("name", "datastore");
      Mo compute = add("ComputeResource", "ha-compute-res", true, hostFolder);
      compute.props.put("name", hostName);
      host = add("HostSystem", "ha-host", true, compute);
      host.props.put("name", hostName);
      propertyCollector = add("PropertyCollector", "ha-property-collector", false, null);
      sessionManager = add("SessionManager", "ha-sessionmgr", false, null);
      diagnosticManager = add("DiagnosticManager", "ha-diagnosticmgr", false, null);
      networkSystem = add("HostNetworkSystem", "networkSystem", false, null);
      serviceSystem = add("HostServiceSystem", "serviceSystem", false, null);
      optionManager = add("OptionManager", "ha-adv-options", false, null);

      List<Mo> datastores = new ArrayList<Mo>();
      datastores.add(datastore(dsFolder, "datastore1", "VMFS", 500L << 30, 320L << 30));
      datastores.add(datastore(dsFolder, "iso-images", "NFS", 100L << 30, 60L << 30));

      List<Mo> vms = new ArrayList<Mo>();
      vms.add(vm(vmFolder, "1", "web01", VirtualMachinePowerState.poweredOn, "ubuntu64Guest", "Ubuntu Linux (64-bit)", vncPort));
      vms.add(vm(vmFolder, "2", "db01", VirtualMachinePowerState.poweredOff, "rhel6_64Guest", "Red Hat Enterprise Linux 6 (64-bit)", 0));
      vms.add(vm(vmFolder, "3", "test-vm", VirtualMachinePowerState.suspended, "windows7_64Guest", "Microsoft Windows 7 (64-bit)", 0));
      host.props.put("vm", mors(vms));
      host.props.put("datastore", mors(datastores));
      compute.props.put("host", new ManagedObjectReference[] { host.mor });

      HostConfigManager cm = new HostConfigManager();
      cm.setNetworkSystem(networkSystem.mor);
      cm.setServiceSystem(serviceSystem.mor);
      cm.setAdvancedOption(optionManager.mor);
      host.props.put("configManager", cm);

      HostConfigInfo config = new HostConfigInfo();
      config.setHost(host.mor);
      config.setProduct(about());
      HostStorageDeviceInfo storage = new HostStorageDeviceInfo();
      storage.hostBusAdapter = new HostHostBusAdapter[] { hba("vmhba0", "ahci", "Intel ICH10 SATA AHCI Controller", "0000:00:1f.2"),
                                                          hba("vmhba1", "mptspi", "LSI Logic Parallel SCSI Controller", "0000:03:00.0") };
      storage.scsiLun = new ScsiLun[] { lun("mpx.vmhba1:C0:T0:L0", "disk", "VMware", "Virtual disk", "Local VMware Disk (mpx.vmhba1:C0:T0:L0)"),
                                        lun("mpx.vmhba0:C0:T0:L0", "cdrom", "NECVMWar", "VMware SATA CD00", "Local NECVMWar CD-ROM (mpx.vmhba0:C0:T0:L0)") };
      config.setStorageDevice(storage);
      host.props.put("config", config);

      HostNetworkInfo net = new HostNetworkInfo();
      HostVirtualSwitch vs = new HostVirtualSwitch();
      vs.name = "vSwitch0";
      vs.key = "key-vim.host.VirtualSwitch-vSwitch0";
      vs.numPorts = 128;
      vs.numPortsAvailable = 120;
      vs.mtu = 1500;
      vs.pnic = new String[] { "key-vim.host.PhysicalNic-vmnic0", "key-vim.host.PhysicalNic-vmnic1" };
      net.vswitch = new HostVirtualSwitch[] { vs };
      net.portgroup = new HostPortGroup[] { portGroup("VM Network", 0, vs.key, 3), portGroup("Management Network", 0, vs.key, 1) };
      net.pnic = new PhysicalNic[] { pnic("vmnic0", "00:50:56:01:02:03", "e1000", "0000:02:01.0", 1000),
                                     pnic("vmnic1", "00:50:56:01:02:04", "e1000", "0000:02:02.0", 0) };
      networkSystem.props.put("networkInfo", net);

      HostServiceInfo services = new HostServiceInfo();
      services.service = new HostService[] { service("DCUI", "Direct Console UI", true, "on"),
                                             service("TSM", "ESXi Shell", false, "off"),
                                             service("TSM-SSH", "SSH", false, "off"),
                                             service("ntpd", "NTP Daemon", false, "off") };
      serviceSystem.props.put("serviceInfo", services);

      option("UserVars.ESXiShellTimeOut", 900L);
      option("Syslog.global.logDir", "[] /scratch/log");
   }

   AboutInfo about() {
      AboutInfo about = new AboutInfo();
      boolean vc = "vc".equals(product);
      about.name = vc ? "VMware vCenter Server" : "VMware ESXi";
      about.fullName = about.name + " 5.5.0 build-1623387";
      about.vendor = "VMware, Inc.";
      about.version = "5.5.0";
      about.build = "1623387";
      about.osType = vc ? "linux-x64" : "vmnix-x86";
      about.productLineId = vc ? "vpx" : "embeddedEsx";
      about.apiType = vc ? "VirtualCenter" : "HostAgent";
      about.apiVersion = "5.5";
      return about;
   }

   private Mo datastore(Mo folder, String name, String type, long capacity, long free) {
      Mo ds = add("Datastore", name, true, folder);
      ds.props.put("name", name);
      DatastoreSummary s = new DatastoreSummary();
      s.datastore = ds.mor;
      s.name = name;
      s.url = "ds:///vmfs/volumes/" + name + "/";
      s.capacity = capacity;
      s.freeSpace = free;
      s.accessible = true;
      s.type = type;
      ds.props.put("summary", s);
      return ds;
   }

   private Mo vm(Mo folder, String id, String name, VirtualMachinePowerState state, String guestId, String guestName, int vncPort) {
      Mo vm = add("VirtualMachine", id, true, folder);
      vm.props.put("name", name);
      VirtualMachineRuntimeInfo runtime = new VirtualMachineRuntimeInfo();
      runtime.host = host.mor;
      runtime.connectionState = VirtualMachineConnectionState.connected;
      runtime.powerState = state;
      vm.props.put("runtime", runtime);
      VirtualMachineConfigSummary cs = new VirtualMachineConfigSummary();
      cs.name = name;
      cs.vmPathName = "[datastore1] " + name + "/" + name + ".vmx";
      cs.guestId = guestId;
      cs.guestFullName = guestName;
      cs.numCpu = 2;
      cs.memorySizeMB = 2048;
      cs.template = false;
      VirtualMachineSummary summary = new VirtualMachineSummary();
      summary.vm = vm.mor;
      summary.runtime = runtime;
      summary.config = cs;
      summary.guest = new VirtualMachineGuestSummary();
      vm.props.put("summary", summary);
      VirtualMachineConfigInfo config = new VirtualMachineConfigInfo();
      config.name = name;
      config.guestId = guestId;
      config.guestFullName = guestName;
      config.changeVersion = "1";
      config.uuid = "564d" + id;
      config.version = "vmx-08";
      List<OptionValue> extra = new ArrayList<OptionValue>();
      extra.add(optionValue("guestOS", guestId));
      if (vncPort > 0) {
         extra.add(optionValue("RemoteDisplay.vnc.enabled", "true"));
         extra.add(optionValue("RemoteDisplay.vnc.port", Integer.toString(vncPort)));
      }
      config.extraConfig = extra.toArray(new OptionValue[extra.size()]);
      vm.props.put("config", config);
      guestState(vm);
      return vm;
   }

   private static OptionValue optionValue(String key, Object value) {
      OptionValue o = new OptionValue();
      o.setKey(key);
      o.setValue(value);
      return o;
   }

   private void option(String key, Object value) {
      options.put(key, optionValue(key, value));
   }

   private static HostHostBusAdapter hba(String device, String driver, String model, String pci) {
      HostHostBusAdapter a = new HostBlockHba();
      a.key = "key-vim.host.BlockHba-" + device;
      a.device = device;
      a.status = "unknown";
      a.model = model;
      a.driver = driver;
      a.pci = pci;
      return a;
   }

   private static ScsiLun lun(String canonical, String type, String vendor, String model, String display) {
      ScsiLun l = new HostScsiDisk();
      l.key = "key-vim.host.ScsiDisk-" + canonical;
      l.uuid = canonical;
      l.canonicalName = canonical;
      l.displayName = display;
      l.deviceName = "/vmfs/devices/disks/" + canonical;
      l.deviceType = type;
      l.lunType = type;
      l.vendor = vendor;
      l.model = model;
      l.operationalState = new String[] { "ok" };
      return l;
   }

   private static HostPortGroup portGroup(String name, int vlan, String vswitch, int usedPorts) {
      HostPortGroup pg = new HostPortGroup();
      pg.key = "key-vim.host.PortGroup-" + name;
      pg.vswitch = vswitch;
      HostPortGroupSpec spec = new HostPortGroupSpec();
      spec.name = name;
      spec.vlanId = vlan;
      spec.vswitchName = "vSwitch0";
      spec.policy = new HostNetworkPolicy();
      pg.spec = spec;
      HostPortGroupPort[] ports = new HostPortGroupPort[usedPorts];
      for (int i = 0; i < usedPorts; i++) {
         ports[i] = new HostPortGroupPort();
         ports[i].key = pg.key + "-" + i;
         ports[i].type = "virtualMachine";
      }
      pg.port = ports;
      HostNetworkPolicy computed = new HostNetworkPolicy();
      HostNicTeamingPolicy teaming = new HostNicTeamingPolicy();
      HostNicOrderPolicy order = new HostNicOrderPolicy();
      order.activeNic = new String[] { "vmnic0" };
      order.standbyNic = new String[] { "vmnic1" };
      teaming.nicOrder = order;
      computed.nicTeaming = teaming;
      pg.computedPolicy = computed;
      return pg;
   }

   private static PhysicalNic pnic(String device, String mac, String driver, String pci, int speed) {
      PhysicalNic n = new PhysicalNic();
      n.key = "key-vim.host.PhysicalNic-" + device;
      n.device = device;
      n.mac = mac;
      n.driver = driver;
      n.pci = pci;
      if (speed > 0) {
         PhysicalNicLinkInfo link = new PhysicalNicLinkInfo();
         link.speedMb = speed;
         link.duplex = true;
         n.linkSpeed = link;
      }
      n.spec = new PhysicalNicSpec();
      return n;
   }

   private static HostService service(String key, String label, boolean running, String policy) {
      HostService s = new HostService();
      s.key = key;
      s.label = label;
      s.required = false;
      s.uninstallable = false;
      s.running = running;
      s.ruleset = new String[0];
      s.policy = policy;
      return s;
   }

   /** The objects below mo in the inventory tree, depth first. */
   List<Mo> below(Mo mo) {
      List<Mo> result = new ArrayList<Mo>();
      for (Mo child : mo.children) {
         result.add(child);
         result.addAll(below(child));
      }
      return result;
   }

   /** A property by path, e.g. "runtime.powerState". */
   Object property(Mo mo, String path) {
      String[] parts = path.split("\\.");
      Object value = mo.props.get(parts[0]);
      for (int i = 1; i < parts.length && value != null; i++) {
         try {
            Field f = value.getClass().getField(parts[i]);
            value = f.get(value);
         } catch (Exception e) {
            return null;
         }
      }
      return value;
   }

   // ---- changes ----

   synchronized void changed() {
      changeCount++;
      notifyAll();
   }

   void appendLog(String log, String message) {
      String line = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").format(new Date()) + " info " + log + "[1000] " + message + "\n";
      try {
         Files.write(new File(logDir, log + ".log").toPath(), line.getBytes(StandardCharsets.UTF_8),
                     StandardOpenOption.CREATE, StandardOpenOption.APPEND);
      } catch (IOException e) {
         System.err.println("Cannot write log " + log + ": " + e);
      }
   }

   private synchronized ManagedObjectReference task(String name, Mo entity, MethodFault fault, String message) {
      Mo task = add("Task", "haTask-" + (++taskCount), false, null);
      TaskInfo info = new TaskInfo();
      info.key = task.mor.getVal();
      info.task = task.mor;
      info.name = name;
      info.descriptionId = name;
      info.entity = entity.mor;
      info.entityName = (String) entity.props.get("name");
      info.state = fault == null ? TaskInfoState.success : TaskInfoState.error;
      if (fault != null) {
         LocalizedMethodFault lmf = new LocalizedMethodFault();
         lmf.fault = fault;
         lmf.localizedMessage = message;
         info.error = lmf;
      }
      // Each task is created already finished, with queue, start and complete times all set to now
      // and state set to success or error. A real vSphere task starts queued or running and
      // reaches its final state later, so callers never see an intermediate state here.
      Calendar now = Calendar.getInstance();
      info.queueTime = now;
      info.startTime = now;
      info.completeTime = now;
      task.props.put("info", info);
      appendLog("hostd", "Task Completed : " + info.key + " " + name + " on " + info.entityName + " (" + info.state + ")");
      changed();
      return task.mor;
   }

   private void guestState(Mo vm) {
      VirtualMachineRuntimeInfo runtime = (VirtualMachineRuntimeInfo) vm.props.get("runtime");
      VirtualMachineGuestSummary guest = ((VirtualMachineSummary) vm.props.get("summary")).guest;
      boolean on = runtime.powerState == VirtualMachinePowerState.poweredOn;
      guest.hostName = on ? (String) vm.props.get("name") : null;
      guest.ipAddress = on ? "10.0.0." + (10 + Integer.parseInt(vm.mor.getVal())) : null;
      guest.toolsStatus = on ? VirtualMachineToolsStatus.toolsOk : VirtualMachineToolsStatus.toolsNotRunning;
      consoles.update(this, vm, on);
   }

   String extraConfig(Mo vm, String key) {
      for (OptionValue o : ((VirtualMachineConfigInfo) vm.props.get("config")).extraConfig) {
         if (o.getKey().equals(key)) {
            return String.valueOf(o.getValue());
         }
      }
      return null;
   }

   synchronized ManagedObjectReference power(Mo vm, String method) {
      VirtualMachineRuntimeInfo runtime = (VirtualMachineRuntimeInfo) vm.props.get("runtime");
      VirtualMachinePowerState state = runtime.powerState;
      VirtualMachinePowerState next;
      if ("PowerOnVM_Task".equals(method)) {
         next = state == VirtualMachinePowerState.poweredOn ? null : VirtualMachinePowerState.poweredOn;
      } else if ("PowerOffVM_Task".equals(method)) {
         next = state == VirtualMachinePowerState.poweredOff ? null : VirtualMachinePowerState.poweredOff;
      } else if ("SuspendVM_Task".equals(method)) {
         next = state == VirtualMachinePowerState.poweredOn ? VirtualMachinePowerState.suspended : null;
      } else {
         next = state == VirtualMachinePowerState.poweredOn ? VirtualMachinePowerState.poweredOn : null;
      }
      if (next == null) {
         InvalidPowerState fault = new InvalidPowerState();
         fault.existingState = state;
         return task(method, vm, fault, "The attempted operation cannot be performed in the current state (" + state + ").");
      }
      runtime.powerState = next;
      guestState(vm);
      return task(method, vm, null, null);
   }

   /**
    * Only extraConfig is applied from the spec: each key is overwritten in place or appended, and
    * changeVersion is bumped by one. Every other field of the spec, such as CPU count or memory
    * size, is ignored, though real ReconfigVM_Task applies them.
    */
   synchronized ManagedObjectReference reconfigure(Mo vm, VirtualMachineConfigSpec spec) {
      VirtualMachineConfigInfo config = (VirtualMachineConfigInfo) vm.props.get("config");
      if (spec.extraConfig != null) {
         List<OptionValue> merged = new ArrayList<OptionValue>();
         for (OptionValue o : config.extraConfig) {
            merged.add(o);
         }
         for (OptionValue change : spec.extraConfig) {
            boolean found = false;
            for (OptionValue o : merged) {
               if (o.getKey().equals(change.getKey())) {
                  o.setValue(change.getValue());
                  found = true;
               }
            }
            if (!found) {
               merged.add(change);
            }
         }
         config.extraConfig = merged.toArray(new OptionValue[merged.size()]);
      }
      config.changeVersion = Integer.toString(Integer.parseInt(config.changeVersion) + 1);
      guestState(vm);
      return task("ReconfigVM_Task", vm, null, null);
   }

   /**
    * Reboot always succeeds at once, logs a line and leaves the host and its VMs unchanged. A real
    * RebootHost_Task fails with InvalidState when the host is not in maintenance mode and force is
    * not set, and an accepted reboot takes the host offline.
    */
   synchronized ManagedObjectReference reboot() {
      appendLog("vmkernel", "host reboot requested");
      return task("RebootHost_Task", host, null, null);
   }

   synchronized HostService service(String key) {
      for (HostService s : ((HostServiceInfo) serviceSystem.props.get("serviceInfo")).service) {
         if (s.key.equals(key)) {
            return s;
         }
      }
      return null;
   }

   /**
    * A name that matches no option, or a prefix ending in "." that matches none, gives an empty
    * array here. Real OptionManager.QueryOptions throws InvalidName in that case.
    */
   synchronized OptionValue[] queryOptions(String name) {
      List<OptionValue> result = new ArrayList<OptionValue>();
      for (OptionValue o : options.values()) {
         if (name == null || o.getKey().equals(name) || name.endsWith(".") && o.getKey().startsWith(name)) {
            result.add(optionValue(o.getKey(), o.getValue()));
         }
      }
      return result.toArray(new OptionValue[result.size()]);
   }

   /**
    * Any key is stored, including one that was never defined, and values are not type-checked.
    * Real UpdateOptions rejects unknown keys with InvalidName and rejects values of the wrong
    * type.
    */
   synchronized void updateOptions(OptionValue[] values) {
      for (OptionValue o : values) {
         options.put(o.getKey(), optionValue(o.getKey(), o.getValue()));
      }
      changed();
   }

   void stop() {
      consoles.stopAll();
   }
}
