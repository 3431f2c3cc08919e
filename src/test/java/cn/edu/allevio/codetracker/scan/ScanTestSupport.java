package cn.edu.allevio.codetracker.scan;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.sql.DataSource;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.PersonIdent;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.jdbc.core.JdbcTemplate;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Runs the service on a random port against the database code_tracker_test; repositories are made
 * under custom.repoPrefix, where the C++ parser stand-in (started beforehand) finds them too.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties =
        "spring.datasource.url=jdbc:mariadb://127.0.0.1:3306/code_tracker_test?createDatabaseIfNotExist=true&allowMultiQueries=true")
public abstract class ScanTestSupport {

    @Autowired
    protected TestRestTemplate http;

    @Value("${custom.repoPrefix}")
    private String repoPrefix;

    protected JdbcTemplate jdbc;

    @Autowired
    void setDataSource(DataSource dataSource) {
        jdbc = new JdbcTemplate(dataSource);
    }

    /**
     * @return the uuid of a new git repository on branch master
     */
    protected String newRepo() throws Exception {
        String repoUuid = "test-" + UUID.randomUUID();
        Git.init().setDirectory(new File(repoPrefix + repoUuid)).setInitialBranch("master").call().close();
        return repoUuid;
    }

    /**
     * Writes the files (a null content deletes the file), commits all and returns the commit id.
     */
    protected String commit(String repoUuid, Map<String, String> files) throws Exception {
        Path root = Path.of(repoPrefix + repoUuid);
        try (Git git = Git.open(root.toFile())) {
            for (Map.Entry<String, String> file : files.entrySet()) {
                Path path = root.resolve(file.getKey());
                if (file.getValue() == null) {
                    Files.delete(path);
                } else {
                    Files.createDirectories(path.getParent());
                    Files.writeString(path, file.getValue(), StandardCharsets.UTF_8);
                }
            }
            git.add().addFilepattern(".").call();
            git.add().setUpdate(true).addFilepattern(".").call();
            PersonIdent tester = new PersonIdent("tester", "tester@example.com");
            return git.commit().setMessage("change").setAuthor(tester).setCommitter(tester).call().getName();
        }
    }

    /**
     * Merges the branch into the checked-out one, with the files written into the merge itself.
     *
     * @return the merge commit
     */
    protected String merge(String repoUuid, String branch, Map<String, String> files) throws Exception {
        try (Git git = Git.open(new File(repoPrefix + repoUuid))) {
            git.merge().include(git.getRepository().resolve(branch)).setCommit(false).call();
        }
        return commit(repoUuid, files);
    }

    protected void checkout(String repoUuid, String branch, boolean create) throws Exception {
        try (Git git = Git.open(new File(repoPrefix + repoUuid))) {
            git.checkout().setName(branch).setCreateBranch(create).call();
        }
    }

    /**
     * Starts a scan over HTTP and waits until the scan of endCommit has ended.
     *
     * @return the scan record's status answer
     */
    protected JSONObject scan(String repoUuid, String beginCommit, String endCommit, String... ignored) throws Exception {
        JSONObject body = new JSONObject();
        body.put("repoUuid", repoUuid);
        body.put("beginCommit", beginCommit);
        body.put("filterFilePath", ignored.length == 0 ? null : List.of(ignored));
        assertEquals(200, http.postForObject("/codetracker/scan", body, JSONObject.class).getIntValue("code"));
        for (int i = 0; i < 600; i++) {
            JSONObject status = status(repoUuid);
            if (status != null && endCommit.equals(status.getString("endCommit"))
                    && !"scanning".equals(status.getString("scanStatus"))) {
                return status;
            }
            Thread.sleep(200);
        }
        throw new AssertionError("scan of " + repoUuid + " did not end");
    }

    protected JSONObject status(String repoUuid) {
        return http.getForObject("/codetracker/scan/status?repo_uuid=" + repoUuid, JSONObject.class).getJSONObject("data");
    }

    /**
     * @return the rows of raw_{table} of the repository at that commit, as "path|relation|version|key"
     */
    protected List<String> rawRows(String table, String repoUuid, String commit) {
        String key = Map.of("file", "file_name", "class", "class_name", "method", "signature", "field", "simple_name",
                "namespace", "name", "import", "import_name").getOrDefault(table, "content");
        return jdbc.queryForList("SELECT CONCAT_WS('|', file_path, change_relation, version, " + key + ") FROM raw_" + table
                + " WHERE repo_uuid = ? AND commit_id = ? ORDER BY id", String.class, repoUuid, commit);
    }
}
