package cn.edu.allevio.codetracker.scan.mapper;

import org.apache.ibatis.annotations.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface StatisticsMapper {

    /**
     * cleanup meta_package table
     *
     * @param repoUuid uuid
     */
    void deleteFromMetaPackage(@Param(value = "repoUuid") String repoUuid);

    /**
     * cleanup meta_file table
     *
     * @param repoUuid uuid
     */
    void deleteFromMetaFile(@Param(value = "repoUuid") String repoUuid);

    /**
     * cleanup raw_package table
     *
     * @param repoUuid uuid
     */
    void deleteFromRawPackage(@Param(value = "repoUuid") String repoUuid);

    /**
     * cleanup raw_file table
     *
     * @param repoUuid uuid
     */
    void deleteFromRawFile(@Param(value = "repoUuid") String repoUuid);

    /**
     * cleanup meta_namespace table
     *
     * @param repoUuid uuid
     */
    void deleteFromMetaNamespace(@Param(value = "repoUuid")String repoUuid);

    /**
     * cleanup raw_namespace table
     *
     * @param repoUuid uuid
     */
    void deleteFromRawNamespace(@Param(value = "repoUuid")String repoUuid);

    /**
     * cleanup meta_import table
     *
     * @param repoUuid uuid
     */
    void deleteFromMetaImport(@Param(value = "repoUuid")String repoUuid);

    /**
     * cleanup raw_import table
     *
     * @param repoUuid uuid
     */
    void deleteFromRawImport(@Param(value = "repoUuid")String repoUuid);

    /**
     * cleanup relation statement table
     *
     * @param repoUuid uuid
     */
    void deleteFromRelationStatement(@Param(value = "repoUuid")String repoUuid);

    /**
     * cleanup tracker repo table
     *
     * @param repoUuid uuid
     */
    void deleteFromTrackerRepo(@Param(value = "repoUuid") String repoUuid);

    /**
     * cleanup method call table
     *
     * @param repoUuid uuid
     */
    void deleteFromMethodCall(@Param(value = "repoUuid") String repoUuid);

    /**
     * cleanup meta_class table
     *
     * @param repoUuid uuid
     * @param offset offset
     */
    void deleteFromMetaClass(@Param(value = "repoUuid")String repoUuid,@Param(value = "size") int offset);

    /**
     * cleanup meta_method table
     *
     * @param repoUuid uuid
     * @param offset offset
     */
    void deleteFromMetaMethod(@Param(value = "repoUuid")String repoUuid,@Param(value = "size") int offset);

    /**
     * cleanup meta_field table
     *
     * @param repoUuid uuid
     * @param offset offset
     */
    void deleteFromMetaField(@Param(value = "repoUuid")String repoUuid,@Param(value = "size") int offset);

    /**
     * cleanup meta_statement table
     *
     * @param repoUuid uuid
     * @param offset offset
     */
    void deleteFromMetaStatement(@Param(value = "repoUuid")String repoUuid,@Param(value = "size") int offset);

    /**
     * cleanup meta_annotation table
     *
     * @param repoUuid uuid
     * @param offset offset
     */
    void deleteFromMetaAnnotation(@Param(value = "repoUuid")String repoUuid,@Param(value = "size") int offset);

    /**
     * cleanup raw_annotation table
     *
     * @param repoUuid uuid
     * @param offset offset
     */
    void deleteFromRawAnnotation(@Param(value = "repoUuid")String repoUuid,@Param(value = "size") int offset);

    /**
     * cleanup raw_class table
     *
     * @param repoUuid uuid
     * @param offset offset
     */
    void deleteFromRawClass(@Param(value = "repoUuid")String repoUuid,@Param(value = "size") int offset);

    /**
     * cleanup  raw_method table
     *
     * @param repoUuid uuid
     * @param offset offset
     */
    void deleteFromRawMethod(@Param(value = "repoUuid")String repoUuid,@Param(value = "size") int offset);

    /**
     * cleanup raw_field table
     *
     * @param repoUuid uuid
     * @param offset offset
     */
    void deleteFromRawField(@Param(value = "repoUuid")String repoUuid,@Param(value = "size") int offset);

    /**
     * cleanup raw_statement table
     *
     * @param repoUuid uuid
     * @param offset offset
     */
    void deleteFromRawStatement(@Param(value = "repoUuid")String repoUuid,@Param(value = "size") int offset);

    /**
     * cleanup scan records
     *
     * @param repoUuid uuid
     */
    void deleteFromCodeTrackerScan(@Param(value = "repoUuid")String repoUuid);

    /**
     * meta_package
     *
     * @param repoUuid uuid
     */
    int getCountFromMetaPackage(@Param(value = "repoUuid") String repoUuid);

    /**
     * meta_file
     *
     * @param repoUuid uuid
     */
    int getCountFromMetaFile(@Param(value = "repoUuid") String repoUuid);

    /**
     * meta_class
     *
     * @param repoUuid uuid
     */
    int getCountFromMetaClass(@Param(value = "repoUuid")String repoUuid);

    /**
     * meta_method
     *
     * @param repoUuid uuid
     */
    int getCountFromMetaMethod(@Param(value = "repoUuid")String repoUuid);

    /**
     * meta_field
     *
     * @param repoUuid uuid
     */
    int getCountFromMetaField(@Param(value = "repoUuid")String repoUuid);

    /**
     * MetaStatement
     *
     * @param repoUuid uuid
     */
    int getCountFromMetaStatement(@Param(value = "repoUuid")String repoUuid);

    /**
     * get meta_annotation number
     *
     * @param repoUuid uuid
     */
    int getCountFromMetaAnnotation(@Param(value = "repoUuid")String repoUuid);
    /**
     * get raw annotation number
     *
     * @param repoUuid uuid
     */
    int getCountFromRawAnnotation(@Param(value = "repoUuid")String repoUuid);

    /**
     * RawPackage
     *
     * @param repoUuid uuid
     */
    int getCountFromRawPackage(@Param(value = "repoUuid") String repoUuid);

    /**
     * RawFile
     *
     * @param repoUuid uuid
     */
    int getCountFromRawFile(@Param(value = "repoUuid") String repoUuid);

    /**
     * RawClass
     *
     * @param repoUuid uuid
     */
    int getCountFromRawClass(@Param(value = "repoUuid")String repoUuid);

    /**
     * RawMethod
     *
     * @param repoUuid uuid
     */
    int getCountFromRawMethod(@Param(value = "repoUuid")String repoUuid);

    /**
     * RawField
     *
     * @param repoUuid uuid
     */
    int getCountFromRawField(@Param(value = "repoUuid")String repoUuid);

    /**
     * RawStatement
     *
     * @param repoUuid uuid
     */
    int getCountFromRawStatement(@Param(value = "repoUuid")String repoUuid);

    /**
     * RelationStatement
     *
     * @param repoUuid uuid
     */
    int getCountFromRelationStatement(@Param(value = "repoUuid")String repoUuid);

    /**
     * TrackerRepo
     *
     * @param repoUuid uuid
     */
    int getCountFromTrackerRepo(@Param(value = "repoUuid")String repoUuid);

    /**
     * MethodCall
     *
     * @param repoUuid uuid
     */
    int getCountFromMethodCall(@Param(value = "repoUuid")String repoUuid);
}
