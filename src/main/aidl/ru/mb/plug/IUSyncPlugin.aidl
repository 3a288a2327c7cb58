package ru.mb.plug;

// What a sync plugin app serves to the app over its bound service.
interface IUSyncPlugin {
    String getName();
    String getDescription();
    int getVersion();
    // 10 means the plugin is ready
    int getState();
    // Reads the record's chunks from contentStorage/idRecord and answers through the broadcast
    void uploadRecord(String broadcast, String idRecord, long size, String fileName, String dirName, String contentStorage, String comment);
    void uploadCloudData(String broadcast, String idRecord, int typeStorage);
    // Opens the plugin's own settings
    void checkActivity(String path);
}
