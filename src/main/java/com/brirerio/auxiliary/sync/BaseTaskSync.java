package com.brirerio.auxiliary.sync;

/**
 * One upload for a sync plugin: the record (or cloud data) id, the plugin's tag and what is sent.
 */
public class BaseTaskSync {
    private String idRecord;
    private String tagPlugin;
    private TypeDataUpload typeDataUpload;

    public BaseTaskSync(String aIdRecord, String aTagPlugin, TypeDataUpload aTypeDataUpload) {
        idRecord = aIdRecord;
        tagPlugin = aTagPlugin;
        typeDataUpload = aTypeDataUpload;
    }

    public String getIdRecord() {
        return idRecord;
    }

    public String getTagPlugin() {
        return tagPlugin;
    }

    public TypeDataUpload getTypeDataUpload() {
        return typeDataUpload;
    }

    @Override
    public String toString() {
        // For example: "TaskSync [FileData] 42 -> tag".
        return "TaskSync [" + typeDataUpload + "] " + idRecord + " -> " + tagPlugin;
    }

    /**
     * FileData uploads a record's file. CloudData uploads the cloud data named by idRecord.
     */
    public enum TypeDataUpload {
        FileData,
        CloudData
    }
}
