/*
 * An enum with no constants, so its variables only hold null.
 */
package cn.edu.allevio.codetracker.scan.domain;

public enum StatementType{
    ;
}
