/*
 * Empty class with no fields or methods; it carries no data.
 */
package cn.edu.allevio.codetracker.scan.domain.diff;

public class LogicalChangeDiff {
}
