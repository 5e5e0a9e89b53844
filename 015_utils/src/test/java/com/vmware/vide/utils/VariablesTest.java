package com.vmware.vide.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.vmware.vide.utils.symbol.MapVariableReplacer;
import com.vmware.vide.utils.symbol.StringUtil;
import com.vmware.vide.utils.symbol.Variable;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/** The "{{NAME}}" variables of kit configurations and the command line splitting. */
public class VariablesTest {

   @Test
   public void replacesKnownVariablesOnceAndKeepsOthers() {
      Map<String, String> vars = new HashMap<>();
      vars.put("INSTALL_DIR", "/opt/wb");
      vars.put("BUNDLE_ID", "{{INSTALL_DIR}}");
      assertEquals("/opt/wb/lib:/opt/wb", Variable.replaceVariables("{{INSTALL_DIR}}/lib:{{INSTALL_DIR}}", vars));
      // a value is not expanded again, unknown and operator forms stay, an open "{{" is kept
      assertEquals("{{INSTALL_DIR}} {{SDK}} {{(toLower)BUNDLE_ID}} {{x",
            new MapVariableReplacer(vars).replaceVariables("{{BUNDLE_ID}} {{SDK}} {{(toLower)BUNDLE_ID}} {{x"));
      // a kit without options: the text comes back as it is
      assertEquals("{{INSTALL_DIR}}", Variable.replaceVariables("{{INSTALL_DIR}}", null));
      assertNull(Variable.replaceVariables(null, vars));
   }

   @Test
   public void splitsCommandLinesLikeAShell() {
      assertEquals(Arrays.asList("sh", "-c", "echo 'a b'", "x y", "a\"b"),
            StringUtil.convertCommandLineToCommandAndArgs("  sh -c \"echo 'a b'\"  'x y' a\\\"b "));
      assertEquals(Arrays.asList("make", ""), StringUtil.convertCommandLineToCommandAndArgs("make ''"));
   }
}
