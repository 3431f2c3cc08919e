package cn.edu.allevio.codetracker.scan.constants;

/**
 * Constants shared by the scan classes that implement this interface.
 */
public interface PublicConstants {

    /**
     * True when the service runs on Windows, where paths use "\" as separator.
     */
    boolean IS_WINDOWS = System.getProperty("os.name").toLowerCase().startsWith("windows");

    /**
     * Charset of the parser scripts' output.
     */
    String CHARSET_NAME = "UTF-8";
}
