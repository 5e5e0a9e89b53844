/*
 * Holds the fixed strings and numbers the CLI shares: server defaults, exit codes, environment
 * variable names, option names and command names. Option names are the long forms used on the
 * command line, and the *_SHORT values are their one-letter forms. The ENV_ names are read when
 * the matching option is absent, and the COMMAND_ names become each command's getCommand value.
 */
package com.vmware.vide.vlogbrowser.cli;

public class Constants
{
    public final static String DEFAULT_SERVER_PROTOCOL = "http";
    /**
     * Used both in the default 'localhost:' server address and when a server address has no port.
     */
    public final static Integer DEFAULT_LB_SERVER_PORT = 12443;

    /**
     * Prefix on the error lines written to the error stream.
     */
    public final static String ERROR_PREFACE = "ERROR: ";
    public final static String MARGIN = "    ";

    /**
     * Returned by handleCommand and the option handling steps; any value other than EXIT_OK stops
     * further processing.
     */
    public final static int EXIT_OK = 0;
    public final static int EXIT_FAILURE = 1;

    /**
     * First word of each command's generated syntax line.
     */
    public static final String COMMAND_EXECUTABLE = "vmwb-lbcli";

    public static final String VERSION = "0.1";

    /**
     * Directory and file names matching the server info location named in the lbserver help text,
     * ~/.vmwb/vmwb-server/vmwb-server.properties.
     */
    public static final String VMWB_USER_SUB_DIR = ".vmwb";
    public static final String SERVER_SUB_DIR = "vmwb-server";
    public static final String SERVER_INFO_FILENAME = "vmwb-server.properties";
    public static final String SERVER_WORKSPACE_DIR = "workspaces";

    /**
     * Read by getStringOptionFromCommandLineOrEnv only when the matching command line option was
     * not given; an empty value counts as unset.
     */
    public final static String ENV_LOG_BROWSER_SERVER = "VMLB_SERVER";
    public final static String ENV_LOG_BROWSER_SERVER_INFO_PATH = "VMWB_SERVER_INFO_PATH";
    public final static String ENV_LOG_BROWSER_PROJECT = "VMLB_PROJECT";
    public final static String ENV_LOG_BROWSER_LOG = "VMLB_LOG";
    public final static String ENV_LOG_BROWSER_HOST = "VMLB_HOST";
    public final static String ENV_LOG_BROWSER_HOST_TYPE = "VMLB_HOST_TYPE";
    public final static String ENV_LOG_BROWSER_PATH = "VMLB_PATH";
    public final static String ENV_LOG_BROWSER_TYPE = "VMLB_TYPE";
    public final static String ENV_LOG_BROWSER_PATTERN = "VMLB_PATTERN";
    public final static String ENV_LOG_BROWSER_USER = "VMLB_USER";
    public final static String ENV_LOG_BROWSER_PASSWORD = "VMLB_PASSWORD";

    public static final String OPTION_VERBOSE = "verbose";
    public static final String OPTION_VERBOSE_SHORT = "v";
    public static final String OPTION_LB_SERVER = "lbserver";
    public static final String OPTION_HOST = "host";
    public static final String OPTION_HOST_SHORT = "h";
    public static final String OPTION_HOST_TYPE = "htype";
    public static final String OPTION_PROJECT = "project";
    public static final String OPTION_PROJECT_SHORT = "p";
    public static final String OPTION_LOG = "log";
    public static final String OPTION_LOG_SHORT = "l";
    public static final String OPTION_TYPE = "type";
    public static final String OPTION_PATH = "path";
    public static final String OPTION_FILTER = "filter";
    public static final String OPTION_FIRST = "first";
    public static final String OPTION_FIRST_INDEX = "first_index";
    public static final String OPTION_COUNT = "count";
    public static final String OPTION_START = "start";
    public static final String OPTION_STOP = "stop";
    public static final String OPTION_STATUS = "status";
    public static final String OPTION_WORKSPACE = "workspace";
    public static final String OPTION_PORT = "port";
    public static final String OPTION_WAIT = "wait";
    public static final String OPTION_LOAD = "load";
    public static final String OPTION_FORMAT = "format";
    public static final String OPTION_OUTPUT_FILE = "outfile";
    public static final String OPTION_NO_EXTRA_LINES = "noextra";
    public static final String OPTION_HIGHLIGHT = "highlight";
    public static final String OPTION_NO_HIGHLIGHT = "nohighlight";
    public static final String OPTION_FILTER_HIGHLIGHT  = "fhighlight";
    public static final String OPTION_USER = "user";
    /**
     * The value of this option is logged as '****'.
     */
    public static final String OPTION_PASSWORD = "password";
    public static final String OPTION_NO_FILTER = "nofilter";
    public static final String OPTION_PATTERN = "pattern";
    public static final String OPTION_KEYWORD = "keyword";
    public static final String OPTION_KEYWORD_SHORT = "k";
    public static final String OPTION_TIME = "time";
    public static final String OPTION_PRINT = "print";
    public static final String OPTION_FILTER_NAME = "name";
    public static final String OPTION_LINES_AROUND = "around";
    public static final String OPTION_REMOVE = "remove";
    /**
     * Integer options that checkCountEqualsValues compares against a result count.
     */
    public static final String OPTION_FAIL_IF_COUNT_EQUAL = "fail_if_count_equal";
    public static final String OPTION_FAIL_IF_COUNT_NOT_EQUAL = "fail_if_count_not_equal";

    /**
     * Command names that each subclass stores as thisCommand.
     */
    public static final String COMMAND_VERSION = "version";
    public static final String COMMAND_HELP = "help";
    public static final String COMMAND_DEFINE = "define";
    public static final String COMMAND_SELECT = "select";
    public static final String COMMAND_PRINT = "print";
    public static final String COMMAND_COUNT = "count";
    public static final String COMMAND_LIST = "list";
    public static final String COMMAND_DELETE = "delete";
    public static final String COMMAND_FIND = "find";    
    public static final String COMMAND_SAVE_FILTER = "save";
    public static final String COMMAND_APPLY_FILTER = "filter";
    public static final String COMMAND_GET_FILTER = "getfilter";    
    public static final String COMMAND_DOWNLOAD = "download";
    public static final String COMMAND_ADJUST = "adjust";
    public static final String COMMAND_LOAD = "load";
    public static final String COMMAND_SERVER = "server";

    /**
     * Private, so the class only serves as a holder of constants.
     */
    private Constants()
    {
    }
}
