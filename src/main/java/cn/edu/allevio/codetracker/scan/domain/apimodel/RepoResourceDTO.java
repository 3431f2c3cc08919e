/*
 * Pairs a repository id with its path; the no-argument constructor leaves both empty, while
 * builder-omitted fields become null.
 */
package cn.edu.allevio.codetracker.scan.domain.apimodel;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class RepoResourceDTO {
    String repoId = "";
    String repoPath = "";
}
