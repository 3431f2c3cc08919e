/*
 * Clears one repository's stored rows through StatisticsMapper. The package, file, namespace,
 * import, relation, tracker-repo and method-call tables are cleared with one call each. The class,
 * method, field, statement and annotation tables, meta and raw, are cleared by repeated limited
 * deletes until their count reaches zero. The code-tracker-scan row is removed last. Every step
 * uses the mapper injected by the setter, so it must be set before delete runs.
 */
package cn.edu.allevio.codetracker.scan.dao;

import cn.edu.allevio.codetracker.scan.mapper.StatisticsMapper;

import java.util.function.BiConsumer;
import java.util.function.ToIntFunction;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/**
 * Removes a repository's rows from every table; the large tables go in batches.
 */
@Repository
public class StatisticsDao {

    /**
     * The limit passed to each delete call in deleteInBatches.
     */
    private static final int BATCH_SIZE = 5000;

    private StatisticsMapper statisticsMapper;

    public void delete(String repoUuid) {
        statisticsMapper.deleteFromMetaPackage(repoUuid);
        statisticsMapper.deleteFromRawPackage(repoUuid);
        statisticsMapper.deleteFromMetaFile(repoUuid);
        statisticsMapper.deleteFromRawFile(repoUuid);
        statisticsMapper.deleteFromMetaNamespace(repoUuid);
        statisticsMapper.deleteFromRawNamespace(repoUuid);
        statisticsMapper.deleteFromMetaImport(repoUuid);
        statisticsMapper.deleteFromRawImport(repoUuid);
        statisticsMapper.deleteFromRelationStatement(repoUuid);
        statisticsMapper.deleteFromTrackerRepo(repoUuid);
        statisticsMapper.deleteFromMethodCall(repoUuid);
        // Each table pairs its delete with its own count query, so the loop stops on that table's
        // remaining rows.
        deleteInBatches(statisticsMapper::deleteFromMetaClass, statisticsMapper::getCountFromMetaClass, repoUuid);
        deleteInBatches(statisticsMapper::deleteFromRawClass, statisticsMapper::getCountFromRawClass, repoUuid);
        deleteInBatches(statisticsMapper::deleteFromMetaMethod, statisticsMapper::getCountFromMetaMethod, repoUuid);
        deleteInBatches(statisticsMapper::deleteFromRawMethod, statisticsMapper::getCountFromRawMethod, repoUuid);
        deleteInBatches(statisticsMapper::deleteFromMetaField, statisticsMapper::getCountFromMetaField, repoUuid);
        deleteInBatches(statisticsMapper::deleteFromRawField, statisticsMapper::getCountFromRawField, repoUuid);
        deleteInBatches(statisticsMapper::deleteFromMetaStatement, statisticsMapper::getCountFromMetaStatement, repoUuid);
        deleteInBatches(statisticsMapper::deleteFromRawStatement, statisticsMapper::getCountFromRawStatement, repoUuid);
        deleteInBatches(statisticsMapper::deleteFromMetaAnnotation, statisticsMapper::getCountFromMetaAnnotation, repoUuid);
        deleteInBatches(statisticsMapper::deleteFromRawAnnotation, statisticsMapper::getCountFromRawAnnotation, repoUuid);
        statisticsMapper.deleteFromCodeTrackerScan(repoUuid);
    }

    /**
     * Repeats the delete with repoUuid and BATCH_SIZE while the count is still positive. If each
     * call removes up to 5000 rows, 12,000 rows take three rounds, and zero rows take none.
     */
    private void deleteInBatches(BiConsumer<String, Integer> delete, ToIntFunction<String> count, String repoUuid) {
        while (count.applyAsInt(repoUuid) > 0) {
            delete.accept(repoUuid, BATCH_SIZE);
        }
    }

    /**
     * Setter injection: the field stays null until Spring calls this.
     */
    @Autowired
    public void setStatisticsMapper(StatisticsMapper statisticsMapper) {
        this.statisticsMapper = statisticsMapper;
    }
}
