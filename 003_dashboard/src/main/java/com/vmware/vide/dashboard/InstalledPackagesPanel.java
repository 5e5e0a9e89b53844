/*
 * Builds the HTML list of installed kits shown in a dashboard panel and handles clicks on its
 * links. init reads the kit ids from the InitPlugin and registers an inner checker that exposes
 * two id lists. createContent runs lazily from getHomeHtml and fills those lists while it renders,
 * so they stay empty until the panel HTML is first built. Links with the vide:pkgs/ prefix are
 * passed to the PortalManager, and a click on the bare prefix notifies observers.
 */
package com.vmware.vide.dashboard;

import com.vmware.vide.init.InitPlugin;
import com.vmware.vide.utils.symbol.Variable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class InstalledPackagesPanel extends ContentPanel {
    /**
     * Cached list markup; getHomeHtml rebuilds it only while it is null or empty, and setHtml can
     * replace it directly.
     */
    String content;
    private static final String VMWB_OPEN_URL = "vide:pkgs/";
    /**
     * Kit ids from the InitPlugin; stays null when no InitPlugin exists, which leaves the empty
     * message on screen. createContent sorts this array in place.
     */
    private String[] packageList;
    private InitPlugin initPlugin;

    /**
     * Ids of kits whose description is the extension marker; filled by createContent and returned
     * by the inner checker.
     */
    private final List<String> tmPlugins = new ArrayList<String>();
    /**
     * Ids of kits that get their own row and are not the tm kit.
     */
    private final List<String> devKitPlugins = new ArrayList<String>();

    /**
     * Returns the panel's own lists, so callers see whatever createContent has added so far.
     */
    public class VIDEInstalledPackages implements IInstalledPackages {
        @Override
        public List<String> getInstalledCerts() {
            return tmPlugins;
        }

        @Override
        public List<String> getInstalledDevkits() {
            return devKitPlugins;
        }
    }

    public boolean init() {
        super.init();

        initPlugin = InitPlugin.getDefault();
        if (initPlugin != null) {
            packageList = initPlugin.getKitIds();
        }
        setInstalledPackagesChecker(new VIDEInstalledPackages());

        return true;
    }

    public String getHeader() {
        return "Installed Packages";
    }

    public String getHtml() {
        return getHomeHtml();
    }

    public void setHtml(String s) {
        content = s;
    }

    public boolean handleActionClick(String url) {
        if (url.startsWith(VMWB_OPEN_URL) && (!url.equals(getPrefix()))) {
            String location = url.substring(VMWB_OPEN_URL.length());
            PortalManager.getInstance().openVMWBPage(location);
            return true;
        }

        return false;
    }

    public boolean handleClick(String url) {
        // Only the bare prefix, with no trailing path, counts as a click on the panel itself;
        // observers receive an empty string.
        if (url.equals(getPrefix())) {
            setChanged();
            notifyObservers("");
            return true;
        }

        return false;
    }

    public String getPrefix() {
        return "vide:pkgs";
    }

    /**
     * Returns an empty string when the kit has no system.welcomeURL entry, which createContent
     * treats as the default welcome page; otherwise variables are replaced from the kit's system
     * options.
     */
    public static String getWelcomeURL(InitPlugin ip, String kitId) {
        String url = ip.getFirstConfigValue(kitId, "system.welcomeURL");
        if (url == null) return "";

        Map<String, String> options = ip.getSystemOptions(kitId);
        return Variable.replaceVariables(url, options);
    }

    @Override
    public String getHomeHtml() {
        StringBuilder sb = new StringBuilder();
        sb.append("<ul class='panel'>");
        sb.append("<li class='header'>Installed Packages</li>\n");
        // Built on first use; with no kits createContent leaves content null, so the second check
        // selects the empty message.
        if ((content == null) || content.isEmpty()) {
            createContent();
        }
        if ((content == null) || content.isEmpty()) {
            sb.append("<li>");
            sb.append("No VMware packages are installed.");
            sb.append("</li>\n");
        } else {
            sb.append(content);
        }
        sb.append("</ul>\n");

        return sb.toString();
    }

    @Override
    public String getLinkDescription(String url) {
        return "Installed Packages";
    }

    public void createContent() {
        if ((packageList == null) || (packageList.length == 0)) {
            return;
        }

        StringBuilder sb = new StringBuilder();
        StringBuilder tmExtensions = new StringBuilder();
        List<String> rows = new ArrayList<String>();

        sb.append("<ul id=\"vmwb-packages\">\n");
        int index = 0;
        // Position of the tm kit within rows, or -1 while none is found; index counts only rows,
        // so it stays a valid rows index.
        int tmIndex = -1;

        // Sort the list in reverse alphabetical order.
        Arrays.sort(packageList, new Comparator<String>() {
            @Override
            public int compare(String key1, String key2) {
                return (key2.compareTo(key1));
            }
        });

        for (String kit : packageList) {
            String name = initPlugin.getFirstConfigValue(kit, "common.name");
            String desc = initPlugin.getFirstConfigValue(kit, "common.description");
            // Version falls back from the installed devkit version to system.version, then to the
            // InitPlugin's own version; build falls back to system.installversion, then to 00000,
            // so every row shows version-build.
            String version = initPlugin.getInstalledDevkitVersion(kit);
            if ((version == null) || version.isEmpty()) {
                version = initPlugin.getFirstConfigValue(kit, "system.version");
                if ((version == null) || version.isEmpty()) {
                    version = initPlugin.getInitPluginVersionStringMMM();
                }
            }
            String build = initPlugin.getInstalledDevkitBuildNo(kit);
            if ((build == null) || build.isEmpty()) {
                build = initPlugin.getFirstConfigValue(kit, "system.installversion");
                if ((build == null) || build.isEmpty()) {
                    build = "00000";
                }
            }

            // Extension kits get no row of their own; their items are collected and later nested
            // under the tm row. If no tm kit is found they are still added to tmPlugins but left
            // out of the HTML.
            if ("@@@TM_EXTENSION@@@".equals(desc)) {
                tmExtensions.append("<li class=\"tm-list\">");
                tmExtensions.append(name);
                tmExtensions.append(" : ");
                tmExtensions.append(version);
                tmExtensions.append("-");
                tmExtensions.append(build);
                tmExtensions.append("</li>\n");
                tmPlugins.add(kit);
            } else {
                StringBuilder row = new StringBuilder();
                row.append("<li class=\"package-list\"><a href=\"");

                String type = initPlugin.getFirstConfigValue(kit, "common.type");
                String ID = initPlugin.getFirstConfigValue(kit, "common.id");
                // If several kits match, the last in sort order wins and the extensions nest under
                // it.
                if ("tm".equals(type) || "tm".equals(ID)) {
                    tmIndex = index;
                } else {
                    devKitPlugins.add(kit);
                }

                index = index + 1;

                String welcome = getWelcomeURL(initPlugin, kit);
                if (welcome.isEmpty()) {
                    StringBuffer buffer = new StringBuffer(VMWB_OPEN_URL);
                    buffer.append("file://");
                    welcome = initPlugin.getRootInstallPath(kit);
                    buffer.append(welcome);
                    buffer.append("/vide/welcome.html");
                    String url = buffer.toString();
                    row.append(url);
                }
                else if (welcome.startsWith("file://")) {
                    welcome = welcome.replace("@@@PLUGIN_ROOT@@@", initPlugin.getRootInstallPath(kit));
                    welcome = welcome.replace("@@@RESOURCE@@@", com.vmware.vide.dashboard.Activator.getDefault().getBundle().getLocation());
                    welcome = VMWB_OPEN_URL + welcome;
                    row.append(welcome);
                } else {
                    row.append(welcome);
                }

                row.append("\">");

                row.append(name);
                row.append(" : ");
                row.append(version);
                row.append("-");
                row.append(build);
                row.append("</a></li>\n");
                rows.add(row.toString());
            }
        }

        // Appends the nested extension list to the tm row's markup, after its closing li tag.
        if (tmIndex != -1) {
            StringBuilder tmRow = new StringBuilder(rows.get(tmIndex));
            tmRow.append("<ul>\n");
            tmRow.append(tmExtensions.toString());
            tmRow.append("</ul>\n");
            rows.set(tmIndex, tmRow.toString());
        }

        for (int i = 0; i < rows.size(); i++) {
            sb.append(rows.get(i));
        }
        sb.append("</ul>\n");

        content = sb.toString();
    }

}
