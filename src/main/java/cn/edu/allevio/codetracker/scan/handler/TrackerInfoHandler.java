/*
 * Picks the tracker record that a commit builds on. A record made at that very commit wins;
 * otherwise it takes the highest-version record found at an ancestor. Ancestors come from a
 * depth-first walk over a map from each commit to its parents, whose recursive calls share one
 * visited set and one result list.
 */
package cn.edu.allevio.codetracker.scan.handler;

import cn.edu.allevio.codetracker.scan.domain.projectinfo.TrackerInfo;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

public class TrackerInfoHandler {

    private TrackerInfoHandler(){}

    /**
     * Returns null for an empty list or when no record sits on an ancestor; a lone record is
     * returned without any ancestry check.
     */
    @Nullable
    public static TrackerInfo getTrackerInfoOfParentCommit(Map<String, List<String>> allCommitsMap, String commitId, List<TrackerInfo> trackerInfoList) {
        if (trackerInfoList.size() > 1) {
            Set<String> commits = new HashSet<>();
            List<TrackerInfo> parents = new ArrayList<>();
            trackerInfoList.forEach(trackerInfo -> commits.add(trackerInfo.getCommitId()));
            if (commits.contains(commitId)) {
                for (TrackerInfo trackerInfo : trackerInfoList) {
                    if (commitId.equals(trackerInfo.getCommitId())) {
                        return trackerInfo;
                    }
                }
            }
            // Example: records at A (version 1) and B (version 2), with C->[B] and B->[A]; the
            // walk from C visits B, then A, and collects both records.
            findParentCommitByTrackerInfo(commitId, new HashSet<>(trackerInfoList), commits, allCommitsMap, new HashSet<>(), parents);
            if (parents.isEmpty()){
                return null;
            }
            // reversed() flips the whole chain, so version and then commit date both sort
            // descending; in the example B's record comes first.
            parents.sort(Comparator.comparing(TrackerInfo::getVersion).thenComparing(TrackerInfo::getCommitDate).reversed());
            return  parents.get(0);
        } else if (trackerInfoList.size() == 1) {
            return trackerInfoList.get(0);
        }

        return null;
    }

    private static void findParentCommitByTrackerInfo(String commitId, Set<TrackerInfo> commitIds, Set<String> allCommitIds, Map<String, List<String>> allCommitsMap, Set<String> visitedCommits, List<TrackerInfo> parentCommits) {
        List<String> parents = allCommitsMap.get(commitId);
        // stop once everything is visited, or after 100 visited commits if a parent has already been found
        if (parents == null || parents.isEmpty() || visitedCommits.containsAll(allCommitIds) || (visitedCommits.size() > 100 && !parentCommits.isEmpty())) {
            return;
        }
        for (String parent : parents) {
            if (visitedCommits.contains(parent)) {
                continue;
            }
            visitedCommits.add(parent);
            // Only the first matching record per commit is added, and the visited check gives each
            // commit a single pass.
            for (TrackerInfo id : commitIds) {
                if (parent.equals(id.getCommitId())) {
                    parentCommits.add(id);
                    break;
                }
            }
            findParentCommitByTrackerInfo(parent, commitIds, allCommitIds, allCommitsMap, visitedCommits, parentCommits);
        }
    }
}
