/*
 * Integration test that loads the sample javakit devkit through the running plug-ins and checks
 * what they read from it. It covers the kit id, name, installed version and install path, and the
 * new-project wizard tree down to the Java Application category and its GREETING choices. It also
 * covers the single VIB entry, the two dynamic menus, and the devkit nature's property and first
 * path. It needs the workbench and the kit installed under resources/devkits.
 */
package com.vmware.vide.project.config;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.vmware.vide.init.InitPlugin;
import com.vmware.vide.init.vIDEConfigInfo;
import com.vmware.vide.project.ProjectPlugin;
import com.vmware.vide.project.config.devkit.DevkitInfo;
import com.vmware.vide.project.config.devkit.ProjectMenu;
import com.vmware.vide.project.config.devkit.ProjectNatureInfo;
import com.vmware.vide.project.config.wizard.AbstractWizardType;
import com.vmware.vide.project.config.wizard.WizardCategory;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/** The sample kit's configuration as the IDE loads it (006 InitPlugin, 010 Configuration). */
public class DevkitConfigurationIT {

   @Test
   public void kitWizardVibMenusAndNaturesLoad() {
      InitPlugin init = InitPlugin.getDefault();
      assertTrue(Arrays.asList(init.getKitIds()).contains("javakit"));
      assertEquals("Java Sample Kit", init.getKitInfo("javakit").get("name"));
      // the installed version is the code's rpm query answer (empty when rpm is absent)
      String rpm = vIDEConfigInfo.getCommandResult("rpm -q --queryformat '%{VERSION}' 'vmware-javakit'").trim();
      assertEquals(rpm, init.getInstalledDevkitVersion("javakit"));
      // Only the path ending is checked, so the test passes from any checkout location.
      assertTrue(init.getRootInstallPath("javakit").endsWith("/resources/devkits/javakit"));

      Configuration config = ProjectPlugin.getConfig();
      AbstractWizardType kit = null;
      // If several wizard types carry this devkit id, the last one found is used.
      for (AbstractWizardType t : config.getWizardTypes(AbstractWizardType.WIZARDTYPE_NEW_PROJECT)) {
         if (t.getDevkitId().equals("javakit")) kit = t;
      }
      assertNotNull("no new_project wizard type for the kit", kit);
      // Takes the first child twice, kit to top category to first sub-category, so reordering
      // categories in the kit config changes what is tested.
      WizardCategory top = (WizardCategory) kit.getChildren()[0];
      WizardCategory app = (WizardCategory) top.getChildren()[0];
      assertEquals("Java Application", app.getTitle());
      assertNotNull(app.getProjectData());
      // The choices must come back in the order the config gives.
      assertArrayEquals(new String[] {"Hello", "Welcome", "Good day"},
            app.getProjectData().getOrderedUserInputs().get("GREETING").getInputValues());
      assertEquals(1, config.getVIBData("javakit").size());

      Set<String> titles = new HashSet<String>();
      for (ProjectMenu m : config.getDynamicMenus("javakit")) titles.add(m.getTitle());
      // Compared as sets, so menu order does not matter, but no extra menu may appear.
      assertEquals(new HashSet<String>(Arrays.asList("Build with Script", "Edit VIB Package Files")), titles);

      DevkitInfo devkit = kit.getDevkitInfo();
      // Asks for the devkit nature only; exactly one match is expected.
      ProjectNatureInfo[] natures = devkit.getProjectNatureInfo(new String[] {"com.vmware.vide.core.devkitnature"});
      assertEquals(1, natures.length);
      assertEquals("src", natures[0].getProperty("SRC_PATHS"));
      // The first nature path must be LIB_DIR.
      assertEquals("LIB_DIR", natures[0].getProjectNaturePaths().get(0).getName());
   }
}
