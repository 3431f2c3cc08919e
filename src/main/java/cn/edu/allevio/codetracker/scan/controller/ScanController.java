/*
 * Exposes three HTTP endpoints that hand their input to the single ScanServiceImpl. A scan request
 * first records the repository's filter path when one is given, then starts the scan. Status and
 * delete requests pass the uuid through unchanged. Every reply is built by answer.
 */
package cn.edu.allevio.codetracker.scan.controller;

import cn.edu.allevio.codetracker.scan.domain.apimodel.RepoScanInfo;
import cn.edu.allevio.codetracker.scan.service.impl.ScanServiceImpl;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Starts scans, answers their status and deletes repositories' data; each answer is
 * {"code":200,"msg":..,"data":..}, and scans and deletions run on after the answer.
 */
@RestController
public class ScanController {

    private final ScanServiceImpl scanService;

    @Autowired
    public ScanController(ScanServiceImpl scanService) {
        this.scanService = scanService;
    }

    @PostMapping("/codetracker/scan")
    public Map<String, Object> scan(@RequestBody RepoScanInfo repoScanInfo) {
        // The filter path goes to the service before scan is called; a null path skips that call,
        // while an empty string does not.
        if (repoScanInfo.getFilterFilePath() != null) {
            scanService.setIgnoreFileList(repoScanInfo.getRepoUuid(), repoScanInfo.getFilterFilePath());
        }
        // defaultIfBlank turns a null, empty or all-space branch into "master"; begin and end
        // commits are passed on as given, null included.
        scanService.scan(repoScanInfo.getRepoUuid(), StringUtils.defaultIfBlank(repoScanInfo.getBranch(), "master"),
                repoScanInfo.getBeginCommit(), repoScanInfo.getEndCommit());
        return answer("scan started", null);
    }

    /**
     * data is the repository's latest scan record, null for an unknown repository.
     */
    @GetMapping("/codetracker/scan/status")
    public Map<String, Object> scanStatus(@RequestParam("repo_uuid") String repoUuid) {
        return answer("success", scanService.getRepoScanStatus(repoUuid));
    }

    /**
     * repoUuid may hold several uuids separated by commas.
     */
    @DeleteMapping("/codetracker/repo/{repoUuid}")
    public Map<String, Object> deleteRepo(@PathVariable("repoUuid") String repoUuid) {
        scanService.deleteRepo(repoUuid);
        return answer("delete started", null);
    }

    private static Map<String, Object> answer(String msg, Object data) {
        // LinkedHashMap keeps the keys in the order code, msg, data for the JSON body. A capacity
        // of 4 gives a resize threshold of 3 (4 × 0.75), so the three entries fit without
        // rehashing.
        Map<String, Object> answer = new LinkedHashMap<>(4);
        answer.put("code", 200);
        answer.put("msg", msg);
        // The data key is put even when data is null.
        answer.put("data", data);
        return answer;
    }
}
