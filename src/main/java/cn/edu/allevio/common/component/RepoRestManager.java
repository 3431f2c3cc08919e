/*
 * Makes two GET calls to the project service through the given RestTemplate and reads each reply
 * as a fastjson JSONObject. One call confirms that this service has deleted a repository's data.
 * The other fetches the repository's local path. RestTemplate fills and encodes the URI template
 * variables from the trailing arguments.
 */
package cn.edu.allevio.common.component;

import cn.edu.allevio.common.enums.ServiceEnum;

import com.alibaba.fastjson.JSONObject;

import org.springframework.http.HttpStatus;
import org.springframework.web.client.RestTemplate;

/**
 * Calls to the project service, which answers {"code":..,"data":..}.
 */
public class RepoRestManager {

    private final RestTemplate restTemplate;

    private final String projectServicePath;

    /**
     * Its enum name is sent as service_name, so the project service knows which service is
     * confirming the deletion.
     */
    private final ServiceEnum service;

    public RepoRestManager(RestTemplate restTemplate, String projectServicePath, ServiceEnum service) {
        this.restTemplate = restTemplate;
        this.projectServicePath = projectServicePath;
        this.service = service;
    }

    /**
     * Tells the project service that this service has deleted the repository's data.
     */
    public boolean deleteRecall(String repoId) {
        // With the default error handler, getForObject throws RestClientException on a 4xx or 5xx
        // reply instead of returning.
        JSONObject result = restTemplate.getForObject(projectServicePath + "/repo/delete/recall?service_name={service}&repo_uuid={repoId}",
                JSONObject.class, service.name(), repoId);
        // Success needs both a body and a code of 200. A missing code reads as 0 through
        // getIntValue and so counts as a failure.
        return result != null && result.getIntValue("code") == HttpStatus.OK.value();
    }

    public String getRepoPath(String repoId) {
        JSONObject result = restTemplate.getForObject(projectServicePath + "/repo/path?repo_uuid={repoId}", JSONObject.class, repoId);
        // Gives null when the reply has no body, and getString also gives null when the data key
        // is absent.
        return result == null ? null : result.getString("data");
    }
}
