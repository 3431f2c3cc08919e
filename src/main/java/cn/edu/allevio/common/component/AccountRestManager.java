package cn.edu.allevio.common.component;

import com.alibaba.fastjson.JSONObject;

import org.springframework.web.client.RestTemplate;

/**
 * Calls to the account service, which answers {"code":..,"data":..}.
 */
public class AccountRestManager {

    private final RestTemplate restTemplate;

    private final String accountServicePath;

    public AccountRestManager(RestTemplate restTemplate, String accountServicePath) {
        this.restTemplate = restTemplate;
        this.accountServicePath = accountServicePath;
    }

    /**
     * The account name of a git author name, or null when the service knows none.
     */
    public String getAccountNameByGitName(String gitName) {
        JSONObject result = restTemplate.getForObject(accountServicePath + "/user/accountName?gitName={gitName}", JSONObject.class, gitName);
        return result == null ? null : result.getString("data");
    }
}
