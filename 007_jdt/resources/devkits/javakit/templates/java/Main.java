// Template: Java application
package {{PACKAGE}};

public class {{CLASS_NAME}} {
    public static void main(String[] args) {
        // Prints one line joining the greeting and project name placeholders.
        System.out.println("{{GREETING}} from {{PROJECT_NAME}}");
    }
}
