package cn.edu.allevio.common.component;

import cn.edu.allevio.common.enums.ServiceEnum;

import org.springframework.web.client.RestTemplate;

/**
 * REST calls of a scan service to the project service and the account service.
 */
public class BaseRepoRestManager {

    protected RestTemplate restTemplate;

    protected RepoRestManager repoRestManager;

    protected AccountRestManager accountRestManager;

    public BaseRepoRestManager(RestTemplate restTemplate, String projectServicePath, String accountServicePath, ServiceEnum service) {
        this.restTemplate = restTemplate;
        this.repoRestManager = new RepoRestManager(restTemplate, projectServicePath, service);
        this.accountRestManager = new AccountRestManager(restTemplate, accountServicePath);
    }

    /**
     * The local path of the repository, as the project service knows it.
     */
    public String getCodeServiceRepo(String repoId) {
        return repoRestManager.getRepoPath(repoId);
    }
}
