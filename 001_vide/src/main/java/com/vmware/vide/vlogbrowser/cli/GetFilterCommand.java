package com.vmware.vide.vlogbrowser.cli;

import com.vmware.vide.cli.utils.JaxbUtils;
import com.vmware.vide.vlogbrowser.ws.model.FilterResult;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles the <b>getfilter</b> command.
 *
 */
public class GetFilterCommand extends BaseCommand
{

   private static final Logger logger = 
      LoggerFactory.getLogger(GetFilterCommand.class);
   
   private static final String COMMAND_DESCRIPTION = 
      "Get filters/a single filter if name specified.";

   private String filterName = null;

   /**
    * Constructor.
    */
   public GetFilterCommand()
   {
      super();
      thisCommand = "getfilter";
      thisDescriptionShort = COMMAND_DESCRIPTION;
      addOptions();
   }

   /**
    * @param args
    *     Contains a the arguments to the command.
    * @param in
    *     Console input stream.
    * @param out
    *     Console output stream.
    * @param err
    *     Console error stream.
    * @return 
    *     0 for success, nonzero for error.
    */
   public int handleCommand(String[] args, InputStream in, PrintStream out, 
         PrintStream err)
   {
      super.init(in, out, err);
      int result = handleOptions(args);
      if (result != 0)
      {
         return result;
      }

      // Project and log must be resolved before the filter query uses them.
      try
      {
         resolveProjectAndLog();
        List<FilterResult> filters = logBrowserProxy.getFilters(project, log).getFilters();
         
         // No filters prints a message and still exits with 0.
         if (filters == null || filters.size() == 0)
         {
            out.println("There are no filters currently defined");
         }
         else
         {
            for (FilterResult filter : filters)
            {
               // Each filter, or only the one named, is printed as a separate XML document.
               if (filterName == null || filterName.equals(filter.getFilterName()))
               {
                  out.println(marshallToXml(filter));
               }
            }
         }
      }
      catch(Exception e)
      {
         // Failures from the server call or from marshalling are written to the error stream and
         // give exit code 1.
         printExceptionToErrorStream(null, e, true);
         return 1;
      }
      
      return 0;
   }
   
   /**
    * Adds options for this command.
    */
   protected void addOptions()
   {
      super.addOptions();
      addProjectOption();
      addLogOption();
      options.addOption(null, "name", true, "The name of the filter to apply.  Mutally exclusive with pattern.");
   }
   
   /**
    * Extracts values for options defined.
    * @return 
    *     0 for success, nonzero for error.
    */
   protected int extractOptionValues()
   {
      int result = super.extractOptionValues();
      if (result != 0)
      {
         return result;
      }
      if (commandLine.hasOption("name"))
      {
         filterName = commandLine.getOptionValue("name");
         logger.info("Using filterName '{}' (via command line option)", filterName);
      }
      return 0;
   }
   
   /**
    * Helper method to marshall an object to XML text.
    * @param obj
    *     Object to marshall, object of JAXB annotated class.
    * @return
    *     The XML output.
    * @throws
    *     Exception if anything goes wrong.
    */
   private String marshallToXml(FilterResult obj) 
         throws Exception
   {
      // The XML is built in memory, then decoded with the platform default charset.
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      JaxbUtils.toPrettyXml(FilterResult.class, baos, obj, false);
      return new String(baos.toByteArray());
   }
}
