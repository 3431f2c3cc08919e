package cn.edu.allevio.codetracker.scan.domain.projectinfo;

/**
 * A call from one method to another, as MethodCallMapper stores it.
 */
public class MethodCall {
}
