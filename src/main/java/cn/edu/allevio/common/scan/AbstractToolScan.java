package cn.edu.allevio.common.scan;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * One tool's scan of a repository; BaseScanProcess fills scanData and calls the hooks in order.
 */
public abstract class AbstractToolScan {

    protected final Logger log = LogManager.getLogger(getClass());

    protected ScanData scanData;

    /**
     * @return false when the commit could not be scanned, which stops the run
     */
    public abstract boolean scanOneCommit(String commit);

    public abstract void prepareForScan();

    public abstract void prepareForOneScan(String commit);

    public abstract void cleanUpForOneScan(String commit);

    public abstract void cleanUpForScan();
}
