/*
 * MyBatis mapper with one batch insert of method calls; the calls bind as methodCalls and the
 * scan-wide data as oneScanCommonData.
 */
package cn.edu.allevio.codetracker.scan.mapper;

import cn.edu.allevio.codetracker.scan.domain.projectinfo.MethodCall;
import cn.edu.allevio.codetracker.scan.domain.projectinfo.OneScanCommonData;

import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface MethodCallMapper {

    void insertMethodCallList(@Param("methodCalls") List<MethodCall> methodCallList, @Param("oneScanCommonData") OneScanCommonData oneScanCommonData);

}
