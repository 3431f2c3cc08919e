/*
 * Calls the other services the scanner depends on over HTTP, building on BaseRepoRestManager with
 * the shared RestTemplate and the project and account service paths. Two flags steer it.
 * runIndependently makes deleteRecall succeed without any call. Either runIndependently or
 * specifyRepoPath makes repo paths come from repoPrefix plus the id and lets account names pass
 * through unchanged. The C++ parser is driven in two calls: invokeCppParser starts parsing a file,
 * and getCppParseResult fetches the parsed content by file name.
 */
package cn.edu.allevio.codetracker.scan.component;

import cn.edu.allevio.common.component.BaseRepoRestManager;
import cn.edu.allevio.common.enums.ServiceEnum;

import com.alibaba.fastjson.JSONObject;

import java.util.Objects;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;

@Component
@SuppressWarnings("unused")
public class CodeTrackerRestInterfaceManager extends BaseRepoRestManager {

    private static final Logger log = LogManager.getLogger();
    @Value("${custom.service.scan}")
    private String scanRepoStatusPath;

    /**
     * This field is bound to the same property as token, so both hold the same value unless a
     * setter changes one of them.
     */
    @Value("${custom.defaultUserToken}")
    private String defaultUserToken;

    /**
     * This path is also passed to the constructor. Field injection then sets this copy from the
     * same property after construction.
     */
    @Value("${custom.service.project}")
    private String projectServicePath;

    @Value("${custom.service.account}")
    private String accountServicePath;

    @Value("${custom.service.code-rest}")
    private String codeRestServicePath;

    @Value("${custom.service.parser}")
    private String codeParserServicePath;

    @Value("${custom.defaultUserToken}")
    private String token;

    /**
     * When true, getCodeServiceRepo and getAccountName resolve their results locally instead of
     * asking the base class or the account service.
     */
    @Value("${custom.specifyRepoPath}")
    private boolean specifyRepoPath;

    @Value("${custom.repoPrefix}")
    private String repoPrefix;

    /**
     * When true, deleteRecall makes no remote call, and paths and names are resolved locally just
     * as with specifyRepoPath.
     */
    @Value("${custom.runIndependently}")
    private boolean runIndependently;

    /**
     * Hands the shared RestTemplate, the two service paths and ServiceEnum.CODE_TRACKER to the
     * base class.
     */
    @Autowired
    public CodeTrackerRestInterfaceManager(RestTemplate restTemplate, @Value("${custom.service.project}") String projectServicePath, @Value("${custom.service.account}") String accountServicePath) {
        super(restTemplate, projectServicePath, accountServicePath, ServiceEnum.CODE_TRACKER);
    }

    /**
     * Returns true without sending any request in independent mode; otherwise the base class's
     * repoRestManager decides the result.
     */
    public boolean deleteRecall(String repoId) {
        if (runIndependently) {
            return true;
        } else {
            return super.repoRestManager.deleteRecall(repoId);
        }
    }

    public boolean updateStatisticData(String repoUuid) {
        // Returns true only when the response's code field equals 202 (ACCEPTED) as an Integer. A
        // null body throws NullPointerException, and a code of another type, such as the string
        // "202", gives false.
        return Objects.requireNonNull(restTemplate.getForObject(codeRestServicePath + "/codewisdom/statistic/summary/" + repoUuid, JSONObject.class)).get("code").equals(HttpStatus.ACCEPTED.value());
    }

    public boolean invokeCppParser(String prefix, String relativeFilePath, String fileName) {
        JSONObject param = new JSONObject();
        param.put("repoPath", prefix);
        param.put("filePath", relativeFilePath);
        param.put("filename", fileName);
        try {
            String invokeParserPath = codeParserServicePath + "/go/cpp-parser/start";
            // If the code field is missing, getInteger returns null and unboxing it throws; the
            // catch below turns that into false.
            JSONObject requestResult = restTemplate.postForObject(invokeParserPath, param, JSONObject.class);
            if (requestResult == null) return false;
            int code = requestResult.getInteger("code");
            // Only a code of exactly 200 counts as success; any other value gives false.
            if (code != HttpStatus.OK.value()) {
                return false;
            }
        } catch (Exception e) {
            log.error("invoke cpp parser failed !\n");
            log.error(e.getMessage());
            return false;
        }
        return true;
    }

    public JSONObject getCppParseResult(String fileName) {
        StringBuilder url = new StringBuilder();
        String resultParserPath = codeParserServicePath + "/go/cpp-parser/result";
        // The file name is appended as given, so the name x.cpp yields the URL ending in
        // /go/cpp-parser/result?filename=x.cpp.
        url.append(resultParserPath).append("?filename=").append(fileName);
        try {
            JSONObject result = restTemplate.getForObject(url.toString(), JSONObject.class);
            if (result == null) return null;
            // Returns null when the body is missing, when it has no content object, or when the
            // request fails.
            return result.getJSONObject("content");
        } catch (Exception e) {
            log.error(e.getMessage());
        }
        return null;
    }

    @Override
    public String getCodeServiceRepo(String repoId) {
        if (specifyRepoPath || runIndependently) {
            return repoPrefix + repoId;
        } else {
            return super.getCodeServiceRepo(repoId);
        }
    }

    public String getAccountName(String name) {
        // Under the same flags no account lookup is made and the name is used as it is.
        if (specifyRepoPath || runIndependently) {
            return name;
        } else {
            // Otherwise the git name is mapped through the account client held by the base class.
            return accountRestManager.getAccountNameByGitName(name);
        }
    }

    /**
     * These setters and the getters below expose the injected settings. Changing a flag at runtime
     * changes which branch the methods above take.
     */
    public void setScanRepoStatusPath(final String scanRepoStatusPath) {
        this.scanRepoStatusPath = scanRepoStatusPath;
    }

    public void setDefaultUserToken(final String defaultUserToken) {
        this.defaultUserToken = defaultUserToken;
    }

    public void setProjectServicePath(final String projectServicePath) {
        this.projectServicePath = projectServicePath;
    }

    public void setAccountServicePath(final String accountServicePath) {
        this.accountServicePath = accountServicePath;
    }

    public void setCodeRestServicePath(final String codeRestServicePath) {
        this.codeRestServicePath = codeRestServicePath;
    }

    public void setCodeParserServicePath(final String codeParserServicePath) {
        this.codeParserServicePath = codeParserServicePath;
    }

    public void setToken(final String token) {
        this.token = token;
    }

    public void setSpecifyRepoPath(final boolean specifyRepoPath) {
        this.specifyRepoPath = specifyRepoPath;
    }

    public void setRepoPrefix(final String repoPrefix) {
        this.repoPrefix = repoPrefix;
    }

    public void setRunIndependently(final boolean runIndependently) {
        this.runIndependently = runIndependently;
    }

    public String getScanRepoStatusPath() {
        return this.scanRepoStatusPath;
    }

    public String getDefaultUserToken() {
        return this.defaultUserToken;
    }

    public String getProjectServicePath() {
        return this.projectServicePath;
    }

    public String getAccountServicePath() {
        return this.accountServicePath;
    }

    public String getCodeRestServicePath() {
        return this.codeRestServicePath;
    }

    public String getCodeParserServicePath() {
        return this.codeParserServicePath;
    }

    public String getToken() {
        return this.token;
    }

    public boolean isSpecifyRepoPath() {
        return this.specifyRepoPath;
    }

    public String getRepoPrefix() {
        return this.repoPrefix;
    }

    public boolean isRunIndependently() {
        return this.runIndependently;
    }
}
