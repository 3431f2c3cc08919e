/*
 * Repository scan states; the private constructor stops instantiation.
 */
package cn.edu.allevio.codetracker.scan.constants;

public final class ScanStatus {

    private ScanStatus(){}

    //repo status
    public static final String SCANNING = "scanning";
    public static final String COMPLETE = "complete";
    public static final String FAILED = "failed";
}
