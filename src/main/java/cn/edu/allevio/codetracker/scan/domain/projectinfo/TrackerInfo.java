/*
 * Holds one tracking result for a code element: its version position and the latest version, the
 * change-relation path, and the element's uuid and text. It also holds the parent's full name,
 * uuid and start line, the modifier and the commit the result comes from. It is a plain mutable
 * holder with four constructors and getter/setter pairs, and no field is checked or derived.
 */
package cn.edu.allevio.codetracker.scan.domain.projectinfo;

public class TrackerInfo {
    /**
    * 进行追踪后版本位置
     */
    private int version;

    /**
     * 最大版本,即最新版本
     */
    private int maxVersion;

    /**
     * 过程关系路径
     */
    private String changeRelation;

    /**
     * 所属元素的uuid
     */
    private String rootUuid;

    private String description;

    /**
     * 文本内容
     */
    private String content;

    private String parentFullName;

    private String parentUuid;

    /**
     * Nullable, unlike version: null means no start line was set.
     */
    private Integer beginLine;

    /**
     * Nullable as well; null means the parent's start line was not set.
     */
    private Integer parentBeginLine;

    private String modifier;

    private String commitId;

    /**
     * Kept as text, in whatever form the caller supplies.
     */
    private String commitDate;

    /**
     * Leaves every field at its default: ints at 0, references at null.
     */
    public TrackerInfo() {

    }

    /**
     * Sets only the relation path; version stays 0 and the uuid stays null.
     */
    public TrackerInfo(String changeRelation) {
        this.changeRelation = changeRelation;
    }

    /**
     * Sets relation path, version and uuid together; maxVersion is left at 0.
     */
    public TrackerInfo(String changeRelation, int version, String uuid) {
        this.changeRelation = changeRelation;
        this.version = version;
        this.rootUuid = uuid;
    }

    /**
     * Uses the uuid both as the element's uuid and as the initial relation path.
     */
    public TrackerInfo(int version, String uuid) {
        this.version = version;
        this.rootUuid = uuid;
        this.changeRelation = uuid;
    }

    public int getVersion() {
        return this.version;
    }

    public int getMaxVersion() {
        return this.maxVersion;
    }

    public String getChangeRelation() {
        return this.changeRelation;
    }

    public String getRootUuid() {
        return this.rootUuid;
    }

    public String getDescription() {
        return this.description;
    }

    public String getContent() {
        return this.content;
    }

    public String getParentFullName() {
        return this.parentFullName;
    }

    public String getParentUuid() {
        return this.parentUuid;
    }

    public Integer getBeginLine() {
        return this.beginLine;
    }

    public Integer getParentBeginLine() {
        return this.parentBeginLine;
    }

    public String getModifier() {
        return this.modifier;
    }

    public String getCommitId() {
        return this.commitId;
    }

    public String getCommitDate() {
        return this.commitDate;
    }

    public void setVersion(final int version) {
        this.version = version;
    }

    public void setMaxVersion(final int maxVersion) {
        this.maxVersion = maxVersion;
    }

    public void setChangeRelation(final String changeRelation) {
        this.changeRelation = changeRelation;
    }

    public void setRootUuid(final String rootUuid) {
        this.rootUuid = rootUuid;
    }

    public void setDescription(final String description) {
        this.description = description;
    }

    public void setContent(final String content) {
        this.content = content;
    }

    public void setParentFullName(final String parentFullName) {
        this.parentFullName = parentFullName;
    }

    public void setParentUuid(final String parentUuid) {
        this.parentUuid = parentUuid;
    }

    public void setBeginLine(final Integer beginLine) {
        this.beginLine = beginLine;
    }

    public void setParentBeginLine(final Integer parentBeginLine) {
        this.parentBeginLine = parentBeginLine;
    }

    public void setModifier(final String modifier) {
        this.modifier = modifier;
    }

    public void setCommitId(final String commitId) {
        this.commitId = commitId;
    }

    public void setCommitDate(final String commitDate) {
        this.commitDate = commitDate;
    }
}
