/*
 * Value transforms for the placeholder syntax "{{(name)key}}" used by Utils.replaceContent. The
 * base class is the identity on args[0] and also serves as the nop for plain "{{key}}", while each
 * inner subclass overrides convert. Utils calls convert with {value, key}. getVariableOperators
 * returns one instance of each subclass, and each name must match the text written between the
 * parentheses.
 */
package com.vmware.vide.project.utils;

import com.vmware.vide.utils.resource.ResourceUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VariableOperator {
   private static final Logger logger
                       = LoggerFactory.getLogger(VariableOperator.class);

   /**
    * Operator names as written between the parentheses of a placeholder; findKey matches them with
    * indexOf, so case must agree exactly.
    */
   private static final String TO_LOWER = "toLower";
   private static final String TO_UPPER = "toUpper";
   private static final String TO_XML_ESCAPE = "toXmlEscape";
   private static final String TO_ENVIRONMENT = "toEnvironment";
   private static final String TO_ANT_PATH_PROPERTY = "toAntPathProperty";
   private static final String TO_JAVA_PACKAGE_FOLDER = "toJavaPackageFolder";
   private static final String TO_PLUGIN_DIRECTORY = "toPluginDirectory";
   private static final String TO_UNDERSCORE = "toUnderscore";
   private final String name;

   public VariableOperator(final String name) {
      this.name = name;
   }

   public String getName() {
      return name;
   }

   /**
    * Default transform: returns the value unchanged.
    */
   public String convert(final String[] args) {
      return args[0];
   }

   /**
    * The inner classes are non-static, so each instance needs an enclosing VariableOperator;
    * getVariableOperators supplies one through op.new.
    */
   class ToLower extends VariableOperator {
      public ToLower(final String name) {
         super(name);
      }

      @Override
      public String convert(final String[] args) {
         // toLowerCase() without arguments uses the default locale, so results can vary with it;
         // the same holds for toUpperCase below.
         return args[0].toLowerCase();
      }
   }

   class ToUpper extends VariableOperator {
      public ToUpper(final String name) {
         super(name);
      }

      @Override
      public String convert(final String[] args) {
         return args[0].toUpperCase();
      }
   }

   class ToXmlEscape extends VariableOperator {
      public ToXmlEscape(final String name) {
         super(name);
      }

      @Override
      public String convert(final String[] args) {
         return Utils.replaceEscapeCharsForXML(args[0]);
      }
   }

   class ToEnvironment extends VariableOperator {
      public ToEnvironment(final String name) {
         super(name);
      }

      /**
       * args[0] names the environment variable, and when it is empty the placeholder key in
       * args[1] is used instead. Example: with key HOME and an empty value,
       * "{{(toEnvironment)HOME}}" becomes the value of HOME. An unset variable yields args[2] if
       * given, else ""; Utils passes only two elements, so there it yields "".
       */
      @Override
      public String convert(final String[] args) {
         String var = args[0];
         if (var.isEmpty()) {
            var = args[1];
         }
         String val = System.getenv(var);
         if (val == null) {
            if (args.length > 2) {
               val = args[2];
            } else {
               val = "";
            }
         }
         return val;
      }
   }

   class ToAntPathProperty extends VariableOperator {
      public ToAntPathProperty(final String name) {
         super(name);
      }

      /**
       * Rewrites a path so that the device's trailing colon becomes an escaped "\:", absolute
       * paths keep a leading "/", and segments are joined with "/". Example: "C:/work/proj"
       * becomes "C\:/work/proj". A path with no segments returns only the device and slash part.
       */
      @Override
      public String convert(final String[] args) {
         IPath path = new Path(args[0]);
         StringBuilder sb = new StringBuilder();
         if (path.getDevice() != null) {
            String dev = path.getDevice();
            sb.append(dev.subSequence(0, dev.length() - 1));
            sb.append("\\:");
         }
         if (path.isAbsolute()) {
            sb.append('/');
         }
         if (path.segmentCount() > 0) {
            sb.append(path.segment(0));
         } else {
            return sb.toString();
         }
         for (int i = 1; i < path.segmentCount(); i++) {
            sb.append('/');
            sb.append(path.segment(i));
         }
         return sb.toString();
      }
   }

   class ToJavaPackageFolder extends VariableOperator {
      public ToJavaPackageFolder(String name) {
         super(name);
      }

      @Override
      public String convert(String[] args) {
         // Example: "com.a.b" becomes "com/a/b"; replace works on literal text, not on a regex.
         String packageName = args[0];
         return packageName.replace(".", "/");
      }
   }

   class ToPluginDirectory extends VariableOperator {
      public ToPluginDirectory(String name) {
         super(name);
      }

      /**
       * args[0] is a bundle id. The result is the absolute path of the file ResourceUtils returns
       * for it, or "" with a logged error if that lookup throws IOException.
       */
      @Override
      public String convert(String[] args) {
         String bundleId = args[0];
         String projectDir = "";
         try {
            File bundleFile = ResourceUtils.getBundleFile(bundleId);
            projectDir = bundleFile.getAbsolutePath();
         } catch (IOException e) {
            logger.error("Unable to resolve project directory of bundle: {}",
                         bundleId,
                         e);
         }
         return projectDir;
      }
   }

   class ToUnderscore extends VariableOperator {
      public ToUnderscore(String name) {
         super(name);
      }

      /**
       * Every character that cannot appear in a Java identifier becomes "_". Example: "my-lib.v2"
       * gives "my_lib_v2".
       */
      @Override
      public String convert(String[] args) {
         String id = args[0];
         StringBuilder sb = new StringBuilder();
         for (int i = 0; i < id.length(); ++i) {
            if (!Character.isJavaIdentifierPart(id.charAt(i))) {
               sb.append('_');
            } else {
               sb.append(id.charAt(i));
            }
         }
         return sb.toString();
      }
   }

   /**
    * Empty-named identity operator; Utils pairs it with the plain "{{key}}" form.
    */
   static VariableOperator getNop() {
      return new VariableOperator("");
   }

   /**
    * Builds a fresh list on each call, and op serves only as the enclosing instance. The order
    * here is the order in which findKey reports, and replaceContent applies, the operator forms of
    * one key.
    */
   static List<VariableOperator> getVariableOperators() {
      List<VariableOperator> operators = new ArrayList<VariableOperator>();
      VariableOperator op = new VariableOperator("");
      operators.add(op.new ToXmlEscape(TO_XML_ESCAPE));
      operators.add(op.new ToLower(TO_LOWER));
      operators.add(op.new ToUpper(TO_UPPER));
      operators.add(op.new ToEnvironment(TO_ENVIRONMENT));
      operators.add(op.new ToAntPathProperty(TO_ANT_PATH_PROPERTY));
      operators.add(op.new ToJavaPackageFolder(TO_JAVA_PACKAGE_FOLDER));
      operators.add(op.new ToPluginDirectory(TO_PLUGIN_DIRECTORY));
      operators.add(op.new ToUnderscore(TO_UNDERSCORE));
      return operators;
   }
}
