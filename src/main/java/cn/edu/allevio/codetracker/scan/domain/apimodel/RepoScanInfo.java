/*
 * Swagger-documented request describing one repository scan: the repository uuid, the only field
 * marked required, the branch, optional begin and end commits bounding the range, and file or
 * directory paths to skip.
 */
package cn.edu.allevio.codetracker.scan.domain.apimodel;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.util.List;

@ApiModel
@Data
public class RepoScanInfo {

    @ApiModelProperty(value = "repoUuid", required = true)
    private String repoUuid;

    @ApiModelProperty(value = "代码库分支\n默认是master")
    private String branch;

    @ApiModelProperty(value = "开始扫描的commitId", notes = "用于第一次扫描代码库，不传则认为是更新扫描")
    private String beginCommit;

    @ApiModelProperty(value = "结束扫描的commitId", notes = "为空或者不传 则全部扫描")
    private String endCommit;


    @ApiModelProperty(value = "不扫描的文件和目录", notes = "为空或者不传 则全部扫描")
    private List<String> filterFilePath;
}
