/*
 * Tests that a new call recording can be placed in a folder the user picked through the Storage
 * Access Framework. A small documents provider maps ids of the form "root:<path>" onto a directory
 * inside the app's files folder. The test registers that provider under a fixed authority, grants
 * the documents permission and stores a tree URI for the folder in settings. It then asks
 * OperationRecords for an output file and checks both the file on disk and the URIs it hands back.
 */
package ru.brirerio.utils;

import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ContentProviderController;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.TimeZone;

import ru.brirerio.TestApp;
import ru.brirerio.call.AboutFutureRecord;
import ru.brirerio.call.EnumModeCall;
import ru.brirerio.call.OperationRecords;
import ru.brirerio.settings.SettingsManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UserFolderTest extends TestApp {
    /**
     * The same authority goes into the ProviderInfo and the tree URI, so resolver calls for that
     * URI reach FolderDocuments.
     */
    private static final String AUTHORITY = "test.documents";

    /**
     * A folder the user picked, as a documents provider serves it: documents "root:<path>" over a
     * folder of this machine.
     */
    public static class FolderDocuments extends DocumentsProvider {
        /**
         * The test sets this before it registers the provider, and every document id is resolved
         * against it.
         */
        static File root;

        private static File file(String aDocumentId) {
            // Strips the "root:" prefix and resolves the rest under root, so "root:calls" becomes
            // root/calls and "root:" is root itself.
            return new File(root, aDocumentId.substring("root:".length()));
        }

        private static String id(File aFile) {
            // The path comes out relative to root; a directory's URI ends in "/", which is
            // removed, so root/calls/2023-11-14 gives "root:calls/2023-11-14".
            return "root:" + root.toURI().relativize(aFile.toURI()).getPath().replaceAll("/$", "");
        }

        // Robolectric's resolver reaches a documents provider with the old query form, which it
        // refuses, so the app can only create documents here
        @Override
        public Cursor queryRoots(String[] projection) {
            return null;
        }

        @Override
        public Cursor queryDocument(String documentId, String[] projection) {
            return null;
        }

        @Override
        public Cursor queryChildDocuments(String parentDocumentId, String[] projection, String sortOrder) {
            return null;
        }

        @Override
        public String createDocument(String parentDocumentId, String mimeType, String displayName) throws FileNotFoundException {
            // The child takes the display name exactly as given, with no renaming when that name
            // already exists.
            File created = new File(file(parentDocumentId), displayName);
            try {
                // A directory MIME type makes a folder and anything else makes an empty file; a
                // false result, as when the entry already exists, is reported as not found.
                if (!(Document.MIME_TYPE_DIR.equals(mimeType) ? created.mkdir() : created.createNewFile()))
                    throw new FileNotFoundException(displayName);
            } catch (IOException e) {
                // createDocument may only throw FileNotFoundException, so an IOException, such as
                // one for a missing parent, is rethrown as one.
                throw new FileNotFoundException(e.getMessage());
            }
            // The caller gets the id of the new entry, for example
            // "root:calls/2023-11-14/7c1.mp3", and uses it as the parent for the next level.
            return id(created);
        }

        @Override
        public boolean isChildDocument(String parentDocumentId, String documentId) {
            // A plain prefix test, so every id counts as lying under the tree whose document is
            // "root:".
            return documentId.startsWith(parentDocumentId);
        }

        @Override
        public ParcelFileDescriptor openDocument(String documentId, String mode, CancellationSignal signal) throws FileNotFoundException {
            // No document can be opened for content; the test only needs entries to be created.
            throw new FileNotFoundException(documentId);
        }

        @Override
        public boolean onCreate() {
            return true;
        }
    }

    @Test
    public void outFileOfANewRecordInTheUserFolder() throws Exception {
        // UTC makes 1700000000 fall on 2023-11-14 (22:13:20), which fixes the day folder expected
        // below.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        FolderDocuments.root = new File(app().getFilesDir(), "picked");
        // The root must exist beforehand, because mkdir of "calls" under a missing parent fails.
        FolderDocuments.root.mkdirs();
        ProviderInfo info = new ProviderInfo();
        info.authority = AUTHORITY;
        info.exported = true;
        info.grantUriPermissions = true;
        info.readPermission = android.Manifest.permission.MANAGE_DOCUMENTS;
        info.writePermission = android.Manifest.permission.MANAGE_DOCUMENTS;
        // Attaches the provider to Robolectric under the info's authority and calls its onCreate.
        ContentProviderController.of(new FolderDocuments()).create(info);
        // Without this grant, resolver calls would fail the MANAGE_DOCUMENTS checks set just
        // above.
        shadowOf(app()).grantPermissions(android.Manifest.permission.MANAGE_DOCUMENTS);
        Uri tree = DocumentsContract.buildTreeDocumentUri(AUTHORITY, "root:");
        // A non-empty value here makes OperationRecords write through the tree instead of the app
        // folder, as the app-folder test in UtilsTest shows with no value set.
        SettingsManager.getInstance(app()).SetString("PATH_RECORD_USER_LP", tree.toString());

        AboutFutureRecord future = OperationRecords.CreateOutFilePath(app(), 1700000000L, "c1", 7, EnumModeCall.ModeCall.InCall, "", 1);
        // The file on disk proves that the calls folder, the day folder and the file were each
        // created through the provider.
        assertTrue(new File(FolderDocuments.root, "calls/2023-11-14/7c1.mp3").isFile());
        assertEquals(DocumentsContract.buildDocumentUriUsingTree(tree, "root:calls/2023-11-14/7c1.mp3"), future.getDocumentFile().getUri());
        // The directory path is the document URI string of the day folder, not a file system path.
        assertEquals(DocumentsContract.buildDocumentUriUsingTree(tree, "root:calls/2023-11-14").toString(), future.getDirectoryPath());
        // No plain file path exists when the record lives behind a document URI.
        assertEquals(null, future.getFileFullPath());
    }
}
