package com.vmware.vide.project.wbis.generator;

/**
 *Instantiates specific implementation of IProjectGenerator based on the language and project type
 *to generate projects files from Sdk sample object
 *@see IProjectGenerator
 */
public class  ProjectFactory {  
   /**
    * @param language of the project files to be generated
    * @param projectType of the project files to be generated
    * @return IProjectGenerator object, or null if the combination is not supported
    */
   public static IProjectGenerator getProject(Language language,ProjectType projectType)    
   {  
      // The constants sit on the left, so a null language or type returns null instead of
      // throwing. Every unsupported combination also returns null, so callers must check the
      // result.
      if (Language.JAVA.equals(language))
      {
         if (ProjectType.MAVEN.equals(projectType)) {
            return new MavenProject();    
         }
         else if (ProjectType.ANT.equals(projectType)) {
            return new AntProject();  
         }
      }
      return null;
   }  
}
