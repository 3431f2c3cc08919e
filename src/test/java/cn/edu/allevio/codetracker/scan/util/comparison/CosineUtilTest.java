/*
 * Checks CosineUtil's scores on both sides of the 0.9 and 0.6 thresholds, as well as the
 * normalising and token-difference helpers the scores are built from. The fixtures are three
 * JavaScript methods: FIND and LIST share async repository calls, and TOTAL shares almost nothing
 * with FIND. Method matching is checked through MethodNode.findMostSimilarNode, using nodes built
 * by the method helper with the signature doubling as the full name.
 */
package cn.edu.allevio.codetracker.scan.util.comparison;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.edu.allevio.codetracker.scan.domain.projectinfo.MethodNode;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The callers take nodes as similar above 0.9 (method bodies) or 0.6 (the rest).
 */
class CosineUtilTest {

    static final String FIND = "async getUser(id) {\n  const user = await this.repo.findById(id);\n  if (!user) {\n"
            + "    throw new NotFoundError('user ' + id);\n  }\n  user.lastSeen = Date.now();\n  await this.repo.save(user);\n  return user;\n}";
    static final String TOTAL = "total() {\n  let total = 0;\n  for (const item of this.items) {\n"
            + "    total += item.price * item.count;\n  }\n  return Math.round(total * 100) / 100;\n}";
    static final String LIST = "async list() {\n  const list = await this.repo.findAll();\n  return list.filter(u => u.active).map(u => u.name);\n}";

    /**
     * diffBody returns tokens joined by commas. The cast lets Arrays.asList produce the
     * List<Object> form that the list overload of cosineSimilarity takes.
     */
    static List<Object> tokens(String body) {
        return Arrays.asList((Object[]) CosineUtil.diffBody(body).split(","));
    }

    /**
     * Only signature, full name and content are set; the other fields are left at their defaults.
     */
    static MethodNode method(String signature, String body) {
        MethodNode m = new MethodNode();
        m.setSignature(signature);
        m.setFullName(signature);
        m.setContent(body);
        return m;
    }

    @Test
    void methodBodies() {
        // Two small edits to FIND, a string literal and a date call, keep the score above 0.9.
        String changed = FIND.replace("'user '", "'no user '").replace("Date.now()", "new Date()");
        assertTrue(CosineUtil.cosineSimilarity(FIND, changed) > 0.9);
        assertTrue(CosineUtil.cosineSimilarity(FIND, TOTAL) < 0.9);
        assertTrue(CosineUtil.cosineSimilarity(FIND, LIST) < 0.9);
        // as MethodNode applies them (signature > 0.6 and body > 0.9): a renamed method with the
        // same body is found; a similar name with another body or another name is not
        MethodNode find = method("getUser(id)", FIND);
        // Only the name differs, so the signature passes 0.6 and the body passes 0.9. Among the
        // three candidates the same find instance is returned, which assertSame checks by
        // identity.
        MethodNode renamed = method("fetchUser(id)", FIND.replace("getUser(id)", "fetchUser(id)"));
        assertSame(find, renamed.findMostSimilarNode(List.of(method("total()", TOTAL), find, method("list()", LIST))));
        // getUsers() has a name close to getUser(id), but its LIST body stays below 0.9 against
        // FIND, so nothing matches; in the next check, sum() fails on both name and body.
        assertNull(method("getUsers()", LIST.replace("list()", "getUsers()")).findMostSimilarNode(List.of(find)));
        assertNull(method("sum()", TOTAL.replace("total()", "sum()")).findMostSimilarNode(List.of(find)));
    }

    @Test
    void signaturesAndFieldsWithoutTokenize() {
        // The third argument names the kind of element being compared, as method, field or
        // statement.
        assertTrue(CosineUtil.cosineSimilarityWithoutTokenize("getUser(id)", "fetchUser(id)", "method") > 0.6);
        assertTrue(CosineUtil.cosineSimilarityWithoutTokenize("getUser(id)", "getUser(id, options)", "method") > 0.6);
        assertTrue(CosineUtil.cosineSimilarityWithoutTokenize("getUser(id)", "render()", "method") < 0.6);
        assertTrue(CosineUtil.cosineSimilarityWithoutTokenize("private int count = 0", "private int counter = 0", "field") > 0.6);
        assertTrue(CosineUtil.cosineSimilarityWithoutTokenize("this.timeout = 3000", "this.timeout = 5000", "field") > 0.6);
        assertTrue(CosineUtil.cosineSimilarityWithoutTokenize("this.timeout = 3000", "this.name = 'x'", "field") < 0.6);
        assertTrue(CosineUtil.cosineSimilarityWithoutTokenize("if (user.age >= 18) {\n  allow(user);\n}",
                "for (let i = 0; i < n; i++) {\n  sum += i;\n}", "statement") < 0.6);
    }

    @Test
    void statementTokens() {
        List<Object> s = tokens("if (user.age >= 18) {\n  allow(user);\n}");
        // Changing the operator and the number lowers the score but keeps it above 0.6, and it
        // stays strictly below 1.0.
        double changed = CosineUtil.cosineSimilarity(s, tokens("if (user.age > 21) {\n  allow(user);\n}"));
        assertTrue(changed > 0.6 && changed < 1.0);
        assertTrue(CosineUtil.cosineSimilarity(tokens("return a + b;"), tokens("return a - b;")) > 0.6);
        assertTrue(CosineUtil.cosineSimilarity(s, tokens("for (let i = 0; i < n; i++) {\n  sum += i;\n}")) < 0.6);
        assertTrue(CosineUtil.cosineSimilarity(tokens("return a + b;"), tokens("console.log(x);")) < 0.6);
        // Line breaks, spacing and a trailing // comment leave the tokens unchanged, so the score
        // is exactly 1.0.
        assertEquals(1.0, CosineUtil.cosineSimilarity(s, tokens("if (user.age >= 18) { allow(user); } // adult")));
        // Two empty token lists score NaN, and NaN compares false with any threshold.
        assertTrue(Double.isNaN(CosineUtil.cosineSimilarity(List.of(""), List.of(""))));
    }

    @Test
    void plainBodyAndTokenDiff() {
        // Spaces and a # comment are dropped, so both texts normalise to the same string.
        assertEquals(CosineUtil.plainBody("x = f(a,  b)  # note\n"), CosineUtil.plainBody("x=f(a,b)"));
        assertEquals(CosineUtil.plainBody("int a; /* old */\n// c\nint b;"), CosineUtil.plainBody("int a;\nint b;"));
        // Inside quotes, // is kept as text and only the spaces are removed.
        assertEquals("s='a//b';", CosineUtil.plainBody("s = 'a // b';"));
        // a statement's own tokens: its body's tokens minus each child's, commas left out
        String parent = CosineUtil.diffBody("while (i < n) {\n  i = next(i, 2);\n}");
        // Removing the child statement's tokens from the loop's leaves exactly the tokens of an
        // empty loop, scored 1.0. Identical inputs leave an empty string.
        String own = CosineUtil.diff(parent, CosineUtil.diffBody("i = next(i, 2);"));
        assertEquals(1.0, CosineUtil.cosineSimilarity(Arrays.asList((Object[]) own.split(",")), tokens("while (i < n) {}")));
        assertEquals("", CosineUtil.diff(CosineUtil.diffBody("f(x);"), CosineUtil.diffBody("f(x);")));
    }
}
