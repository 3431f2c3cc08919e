/*
 * Models one method in a scanned code tree and decides how it maps to, and differs from, a method
 * in another scan. findMostSimilarNode picks a match among unmapped candidates by signature and
 * body cosine similarity. compareThenGetChangeStatus then grades the matched pair, from header
 * changes down to pure line shifts. Parent name, package and identity are derived from the direct
 * parent link, so they depend on that link being set. calSimHash separately builds a 64-bit
 * SimHash of a text and stores it as four 16-bit bands.
 */
package cn.edu.allevio.codetracker.scan.domain.projectinfo;

import cn.edu.allevio.codetracker.scan.domain.NodeType;
import cn.edu.allevio.codetracker.scan.util.StringHandler;
import cn.edu.allevio.codetracker.scan.util.comparison.CosineUtil;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import st.ata.util.FPGenerator;

import java.nio.CharBuffer;
import java.util.HashSet;
import java.util.List;
import java.util.TreeMap;
import java.util.stream.Collectors;

public class MethodNode extends BaseNode {

    /**
     * Number of bits in the SimHash, and of vote counters built for it.
     */
    public static final int HASH_SIZE = 64;
    /**
     * Bytes per shingle fed to the fingerprint: four 16-bit chars make eight bytes.
     */
    private static final int FIXED_BGRAM_LENGTH = 8;
    /**
     * Characters per shingle; each char fills 16 bits, so four of them fill one long exactly.
     */
    private static final int FIXED_CGRAM_LENGTH = 4;

    private String fullName;
    private String signature;
    private String content;
    private String modifier;
    private String primitiveType;
    private JSONObject diff;
    private String packageName;

    /**
     * Starts at -1 until a value is set; setChangeStatus forces it to 0 when the method is
     * deleted.
     */
    private int ccn = -1;
    private String parentName;
    private String parentUuid;
    private String metaFileUuid;
    /**
     * Four 16-bit bands of the SimHash from divide4; null until calSimHash receives non-null text.
     */
    private long[] simHash;

    @Override
    public String getUniqueIdentifier() {
        return signature;
    }

    @Override
    public void setChangeStatus(ChangeStatus changeStatus) {
        super.setChangeStatus(changeStatus);
        // A deleted method is given a complexity of 0; the status must be non-null, since equals
        // is called on it.
        if (changeStatus.equals(ChangeStatus.DELETE)) {
            setCcn(0);
        }
    }

    public MethodNode() {
        super.setNodeType(NodeType.METHOD);
        // Each new node's diff holds an empty JSON array under the key "data".
        diff = new JSONObject();
        diff.put("data", new JSONArray());
    }

    public String getParentName() {
        // The name comes from whatever the direct parent is: a file or class name, an enclosing
        // method's signature, a field's simple name or a statement's body; null when there is no
        // parent or it is another kind.
        BaseNode parent = getDirectParent();
        if (parent instanceof FileNode) {
            return ((FileNode) parent).getName();
        } else if (parent instanceof ClassNode) {
            return ((ClassNode) parent).getName();
        } else if (parent instanceof MethodNode) {
            return ((MethodNode) parent).getSignature();
        } else if (parent instanceof FieldNode) {
            return ((FieldNode) parent).getSimpleName();
        } else if (parent instanceof StatementNode) {
            return ((StatementNode) parent).getBody();
        }

        return null;
    }

    public String getPackageName() {
        BaseNode parent = getDirectParent();

        // A class parent supplies its package; any other parent is walked upward to the nearest
        // file node.
        if (parent instanceof ClassNode) {
            return ((ClassNode) parent).getPackageName();
        }

        return getJsModuleName(parent);
    }

    public String getName() {
        return signature;
    }


    /**
     * Climbs direct-parent links until a FileNode is found and returns that file's root uuid, or
     * an empty string when the chain ends without one.
     */
    private String getJsModuleName(BaseNode parent) {
        if (parent == null) {
            return "";
        }

        if (parent instanceof FileNode) {
            return parent.getRootUuid();
        }

        return getJsModuleName(parent.getDirectParent());
    }


    @Override
    public int hashCode() {
        // Concatenates file path, parent name and signature; a null parent name enters the string
        // as the text "null".
        return (getFilePath() + getParentName() + signature).hashCode();
    }

    /**
     * @param o 进行比较的对象
     * @return 是否相等
     */
    @Override
    public boolean equals(Object o) {

        if (this == o) {
            return true;
        }

        // A method with no resolvable parent name equals only itself.
        if (o == null || getParentName() == null) {
            return false;
        }

        if (o instanceof MethodNode) {
            MethodNode methodNode = (MethodNode) o;
            // Matches either when file path, parent name, signature and full name all agree, or
            // when the root uuids agree alone; null fields on the other side raise a
            // NullPointerException.
            return (getFilePath().equals(methodNode.getFilePath()) &&
                    getParentName().equals(methodNode.getParentName()) &&
                    signature.equals(methodNode.signature) && fullName.equals(methodNode.fullName))
                    || this.getRootUuid().equals(methodNode.getRootUuid());
        }

        return false;
    }

    @Override
    public BaseNode findMostSimilarNode(List<? extends BaseNode> nodeList) {

        if (nodeList == null || nodeList.isEmpty()) {
            return null;
        }
        // Sorted by descending score, so firstEntry holds the highest body similarity; equal
        // scores share a key and the later node replaces the earlier.
        TreeMap<Double, BaseNode> compareNodes = new TreeMap<>((a, b) -> Double.compare(b, a));
        double signatureThreshold = 0.6;
        double contentThreshold = 0.9;
        //过滤
        nodeList = nodeList.stream().filter(node -> (!node.isMapping() && node.getNodeType().equals(NodeType.METHOD))).collect(Collectors.toList());
        for (BaseNode node : nodeList) {
            MethodNode m = (MethodNode) node;
            //signature没变，直接返回
            if (getSignature().equals(m.getSignature())) {
                return m;
            }
            //signature相似度计算
            double methodTmp = CosineUtil.cosineSimilarityWithoutTokenize(getSignature(), m.getSignature(), "method");
            //去除在body中存在的本method的string
            String body1 = getContent().replaceFirst(StringHandler.escapeExprSpecialWord(getFullName()), "");
            String body2 = m.getContent().replaceFirst(StringHandler.escapeExprSpecialWord(m.getFullName()), "");

            double bodyTmp = CosineUtil.cosineSimilarity(body1, body2);
            //设置添加至MAP中的相似度区间
            if (methodTmp > signatureThreshold && bodyTmp > contentThreshold) {
                compareNodes.put(bodyTmp, node);
            }
        }
        if (compareNodes.size() == 0) {
            return null;
        }
        //选择最大相似度对应的Method
        return compareNodes.firstEntry().getValue();
    }

    @Override
    public ChangeStatus compareThenGetChangeStatus(BaseNode baseNode) {
        // Only unmapped method nodes are compared; anything else is reported as unchanged.
        if (baseNode instanceof MethodNode && !baseNode.isMapping()) {
            MethodNode pNode = (MethodNode) baseNode;
            //method 头部改变
            if (!CosineUtil.plainBody(pNode.getFullName()).equals(CosineUtil.plainBody(getFullName()))) {
                return ChangeStatus.SELF_CHANGE;
            }
            //method body 改变
            if (!CosineUtil.plainBody(pNode.getContent()).equals(CosineUtil.plainBody(getContent()))) {
                return ChangeStatus.CHANGE;
            }
            //行数是否改变
            boolean isSameLine = pNode.getBeginLine() == this.getBeginLine() && pNode.getEndLine() == this.getEndLine();
            boolean isSameContent = pNode.getContent().equals(this.getContent());
            //行数、内容是否全部相同
            if (isSameContent && isSameLine) {
                return ChangeStatus.UNCHANGED;
            }
            return isSameContent ? ChangeStatus.CHANGE_LINE : ChangeStatus.CHANGE_RECORD;
        }
        return ChangeStatus.UNCHANGED;
    }

    /**
     * 最大调用深度需要关注被调用方法变化情况
     *
     * @return true 需要关注
     */
    public boolean isChangeCalledMethod() {
        // Line moves and normalization-only edits do not count; a null status gives false.
        return ChangeStatus.ADD.equals(getChangeStatus()) || ChangeStatus.DELETE.equals(getChangeStatus())
                || ChangeStatus.SELF_CHANGE.equals(getChangeStatus()) || ChangeStatus.CHANGE.equals(getChangeStatus());
    }

    public void calSimHash(String content) {
        // Null text leaves any earlier simHash in place.
        if (content == null) {
            return;
        }
        long hash = computeOptimizedSimHashForString(CharBuffer.wrap(content));
        simHash = divide4(hash);
    }

    private long computeOptimizedSimHashForString(CharBuffer s) {
        // A set, so a repeated shingle votes only once; initial capacity is capped at 100000.
        HashSet<Long> shingles = new HashSet<>(Math.min(s.length(), 100000));
        int i;
        long shingle;

        int length = s.length();

        // Text shorter than four chars yields no shingles, so every vote stays 0 and the hash is
        // 0. For example, "abcd" packs to 0x0061006200630064.
        for (i = 0; i < length - FIXED_CGRAM_LENGTH + 1; i++) {
            shingle = s.charAt(i);
            shingle <<= 16;
            shingle |= s.charAt(i + 1);
            shingle <<= 16;
            shingle |= s.charAt(i + 2);
            shingle <<= 16;
            shingle |= s.charAt(i + 3);
            shingles.add(shingle);
        }

        //compute SimHash for this CharBuffer
        int[] v = new int[HASH_SIZE];//storage for SimHash
        byte[] longAsBytes = new byte[FIXED_BGRAM_LENGTH];

        for (Long l : shingles) {
            shingle = l;

            //hash this 8-byte char as a long
            longAsBytes[0] = (byte) (shingle >> 56);
            longAsBytes[1] = (byte) (shingle >> 48);
            longAsBytes[2] = (byte) (shingle >> 40);
            longAsBytes[3] = (byte) (shingle >> 32);
            longAsBytes[4] = (byte) (shingle >> 24);
            longAsBytes[5] = (byte) (shingle >> 16);
            longAsBytes[6] = (byte) (shingle >> 8);
            longAsBytes[7] = (byte) shingle;

            //convert to 64-bit fingerprint
            long longHash = FPGenerator.std64.fp(longAsBytes, 0, FIXED_BGRAM_LENGTH);

            //add 1 or -1 to each component of the SimHash vector
            for (i = 0; i < HASH_SIZE; i++) {
                // Each fingerprint bit votes +1 if set and -1 if clear, at the same position.
                boolean bitSet = ((longHash >> i) & 1) == 1;
                v[i] += bitSet ? 1 : -1;
            }
        }

        //obtain final simhash from the vector
        long simhash = 0;
        // A bit is set only on a strictly positive vote; a tie at 0 leaves it clear.
        for (i = 0; i < HASH_SIZE; i++) {
            //update final SimHash
            if (v[i] > 0) {
                simhash |= (1L << i);
            }
        }
        return simhash;
    }
    /**
     * Masks the hash into four 16-bit bands left in place, not shifted. For example,
     * 0x1234567890ABCDEF gives 0x1234000000000000, 0x567800000000, 0x90AB0000 and 0xCDEF.
     */
    private long[] divide4(long hash) {
        long[] res = new long[4];
        res[0] = hash & 0xffff000000000000L;
        res[1] = hash & 0xffff00000000L;
        res[2] = hash & 0xffff0000L;
        res[3] = hash & 0xffff;
        return res;
    }

    @Override
    public String toString() {
        return "MethodNode{" +
                "fullName='" + fullName + '\'' +
                ", packageName='" + packageName + '\'' +
                ", filePath='" + getFilePath() + '\'' +
                '}';
    }

    public String getFullName() {
        return this.fullName;
    }

    public String getSignature() {
        return this.signature;
    }

    public String getContent() {
        return this.content;
    }

    public String getModifier() {
        return this.modifier;
    }

    public String getPrimitiveType() {
        return this.primitiveType;
    }

    public JSONObject getDiff() {
        return this.diff;
    }

    public int getCcn() {
        return this.ccn;
    }

    public String getParentUuid() {
        return this.parentUuid;
    }

    public String getMetaFileUuid() {
        return this.metaFileUuid;
    }

    public long[] getSimHash() {
        return this.simHash;
    }

    public void setFullName(final String fullName) {
        this.fullName = fullName;
    }

    public void setSignature(final String signature) {
        this.signature = signature;
    }

    public void setContent(final String content) {
        this.content = content;
    }

    public void setModifier(final String modifier) {
        this.modifier = modifier;
    }

    public void setPrimitiveType(final String primitiveType) {
        this.primitiveType = primitiveType;
    }

    public void setDiff(final JSONObject diff) {
        this.diff = diff;
    }

    public void setPackageName(final String packageName) {
        this.packageName = packageName;
    }

    public void setCcn(final int ccn) {
        this.ccn = ccn;
    }

    public void setParentName(final String parentName) {
        this.parentName = parentName;
    }

    public void setParentUuid(final String parentUuid) {
        this.parentUuid = parentUuid;
    }

    public void setMetaFileUuid(final String metaFileUuid) {
        this.metaFileUuid = metaFileUuid;
    }

    public void setSimHash(final long[] simHash) {
        this.simHash = simHash;
    }
}
