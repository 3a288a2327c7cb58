/*
 * Describes where a new recording will be written: either a plain directory plus a full file path,
 * or a DocumentFile already created through the storage access framework.
 * OperationRecords.CreateOutFilePath fills it; in the document case the file path is null and the
 * directory holds the folder's Uri.
 */
package ru.brirerio.call;

import android.support.v4.provider.DocumentFile;

public class AboutFutureRecord {
    private String DirectoryPath;
    private DocumentFile DocumentFile;
    private String FileFullPath;

    public void setDirectoryPath(String directoryPath){
        DirectoryPath = directoryPath;
    }
    public void setDocumentFile(DocumentFile documentFile){
        DocumentFile = documentFile;
    }
    public void setFileFullPath(String fileFullPath){
        FileFullPath = fileFullPath;
    }

    public String getDirectoryPath() {
        return DirectoryPath;
    }
    public DocumentFile getDocumentFile() {
        return DocumentFile;
    }
    public String getFileFullPath() {
        return FileFullPath;
    }

    @Override
    public String toString() {
        // When a DocumentFile exists its Uri alone identifies the target; otherwise the text has
        // the form "[directory] full path".
        if(DocumentFile == null)
        {
            return "[" + DirectoryPath + "] " + FileFullPath;
        }
        else
        {
            return DocumentFile.getUri().toString();
        }
    }
}
