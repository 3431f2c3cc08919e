package cn.edu.allevio.codetracker.scan.util.myers.diff;

import java.nio.charset.StandardCharsets;

import org.eclipse.jgit.diff.Edit;
import org.eclipse.jgit.diff.EditList;
import org.eclipse.jgit.diff.RawText;
import org.eclipse.jgit.diff.RawTextComparator;

/**
 * Line diff of two texts by JGit's Myers diff.
 */
public class MyersDiff {

    private MyersDiff() {
    }

    /**
     * @return the matched, added and deleted lines of cur against pre; null when a text is null
     */
    public static MyersDifference getDiffMatchLines(String pre, String cur) {
        if (pre == null || cur == null) {
            return null;
        }
        RawText a = new RawText(pre.getBytes(StandardCharsets.UTF_8));
        RawText b = new RawText(cur.getBytes(StandardCharsets.UTF_8));
        EditList edits = org.eclipse.jgit.diff.MyersDiff.INSTANCE.diff(RawTextComparator.DEFAULT, a, b);
        MyersDifference difference = new MyersDifference();
        // lines between edits are unchanged; walk both texts in step (0-based here)
        int preLine = 0;
        int curLine = 0;
        for (Edit edit : edits) {
            while (curLine < edit.getBeginB()) {
                difference.matchLines.put(++curLine, ++preLine);
            }
            for (int line = edit.getBeginA(); line < edit.getEndA(); line++) {
                difference.deleteLines.add(line + 1);
            }
            for (int line = edit.getBeginB(); line < edit.getEndB(); line++) {
                difference.addLines.add(line + 1);
            }
            preLine = edit.getEndA();
            curLine = edit.getEndB();
        }
        while (curLine < b.size()) {
            difference.matchLines.put(++curLine, ++preLine);
        }
        return difference;
    }
}
