package cn.edu.allevio.common.enums;

/**
 * The services that talk to the project service; the name goes with their calls.
 */
public enum ServiceEnum {
    CODE_TRACKER
}
