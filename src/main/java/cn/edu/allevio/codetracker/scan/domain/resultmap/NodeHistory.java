/*
 * Serializable holder of a commit id, a commit date kept as a string, and a meta uuid, with Lombok
 * accessors, both constructors and a builder.
 */
package cn.edu.allevio.codetracker.scan.domain.resultmap;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class NodeHistory implements Serializable  {
    private String commitId;

    private String metaUuid;

    private String commitDate;
}
