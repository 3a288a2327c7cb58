/*
 * Locates, reads, sizes, deletes and names the audio file behind one call record from the
 * database, and builds the target location for a new recording. Each instance method picks the
 * storage form the same way: a non-empty path field means a plain file named path + record number
 * + call id + extension; otherwise a non-empty document string is a content Uri handled through
 * the ContentResolver or DocumentFile; otherwise the plain name is built anyway. The static
 * CreateOutFilePath creates files in that same calls/<date folder> layout. The static format
 * helpers map a stored format index onto ItemsSettings.OUTS_EXT, falling back to index 0.
 */
package ru.brirerio.call;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.support.v4.provider.DocumentFile;

import com.brirerio.auxiliary.sync.IIRecordForSync;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.text.SimpleDateFormat;
import java.util.Date;

import ru.brirerio.db.ItemCallRecord;
import ru.brirerio.log.Loger;
import ru.brirerio.settings.ItemsSettings;
import ru.brirerio.settings.SettingsManager;
import ru.brirerio.utils.AppDateTime;
import ru.brirerio.utils.AppFileIO;
import ru.brirerio.utils.FileUtil;

/**
 * Различные операции с файлом записи разговра
 */
public class OperationRecords implements IIRecordForSync {
    //Запись о разговоре из бд
    private ItemCallRecord _callRecord;

    //Контекст
    private Context _context;

    /**
     * Конструктор
     * @param callRecord - соответствующая запись о записи разговора в базе данных
     * @param context - контекст приложения
     */
    public OperationRecords(Context context, ItemCallRecord callRecord)
    {
        _callRecord = callRecord;
        _context = context;
    }

    /**
     * Удалить файл и вернуть размер удаленных данных
     * @return - размер удаленных данных
     */
    public long DeleteFileSize() {
        // The size is read before deleting because it cannot be read afterwards; a missed call
        // (-1), a zero size or a failed delete all return 0, so callers can simply add up the
        // results.
        long sizeDel = RecordSize();
        if(sizeDel > 0) {
            if (DeleteFile())
                return sizeDel;
        }
        return 0;
    }

    /**
     * Просто удалить файл
     * @return
     */
    public boolean DeleteFile() {
        // A null record is logged and reported as not deleted.
        if(_callRecord == null) {
            Loger.ToLogDebug("Null _callRecord!");
            return false;
        }
        if((_callRecord.getPathOnly() != null) && (!_callRecord.getPathOnly().equals("")))
        {
            // Example: path /rec/, record number 12 and call id 5 with format index 0 give
            // /rec/125 followed by a dot and OUTS_EXT[0]; a file missing on disk is logged and the
            // method returns false.
            String pathRecord = _callRecord.getPathOnly() + _callRecord.getNumRecord() + _callRecord.getIdCall() + getExtAudioFile(_callRecord.getTypeFormat());
            if(AppFileIO.IsFileExist(pathRecord))
            {
                return AppFileIO.DeleteFile(pathRecord);
            }
            Loger.ToLogDebug("File [not found] " + pathRecord);
        }
        else if((_callRecord.getDocumentFile() != null) && (!_callRecord.getDocumentFile().equals("")))
        {
            // The stored string is parsed as a single-document Uri, and the document provider
            // performs the delete.
            DocumentFile doc = GetDocFromUri();
            if(doc == null) {
                Loger.ToLogDebug("Failed delete becose doc = null!");
                return false;
            }
            return doc.delete();
        }
        else
        {
            // Used when neither field is set; the same naming rule as the first branch applies.
            String pathRecord = _callRecord.getPathOnly() + _callRecord.getNumRecord() + _callRecord.getIdCall() + getExtAudioFile(_callRecord.getTypeFormat());
            if(AppFileIO.IsFileExist(pathRecord))
            {
                return AppFileIO.DeleteFile(pathRecord);
            }
            Loger.ToLogDebug("File2 [not found] " + pathRecord);
        }
        return false;
    }

    /**
     * Получить строку Uri файла записи
     *
     * @return Uri file
     */
    public String GetUriString() {
        if((_callRecord.getPathOnly() != null) && (!_callRecord.getPathOnly().equals("")))
        {
            return "file://" + _callRecord.getPathOnly() + _callRecord.getNumRecord() + _callRecord.getIdCall() + getExtAudioFile(_callRecord.getTypeFormat());
        }
        else if((_callRecord.getDocumentFile() != null) && (!_callRecord.getDocumentFile().equals("")))
        {
            return _callRecord.getDocumentFile();
        }
        else
        {
            return "file://" + _callRecord.getPathOnly() + _callRecord.getNumRecord() + _callRecord.getIdCall() + getExtAudioFile(_callRecord.getTypeFormat());
        }
    }


    /**
     * Открыть поток чтения файла записи
     * @return - поток ввода FileInputStream, создаваемый для обоих случаев
     * @throws FileNotFoundException
     */
    public FileInputStream GetStreamFile() throws FileNotFoundException {
        // Either branch throws FileNotFoundException when the target cannot be opened, and the
        // caller is responsible for closing the returned stream.
        if((_callRecord.getPathOnly() != null) && (!_callRecord.getPathOnly().equals("")))
        {
            return new  FileInputStream(_callRecord.getPathOnly() + _callRecord.getNumRecord() + _callRecord.getIdCall() + getExtAudioFile(_callRecord.getTypeFormat()));
        }
        else if((_callRecord.getDocumentFile() != null) && (!_callRecord.getDocumentFile().equals("")))
        {
            // чтение по Uri на файл через FileDescriptor
            ParcelFileDescriptor pfd = _context.getContentResolver().openFileDescriptor(Uri.parse(_callRecord.getDocumentFile()), "r");
            // closing the stream closes the descriptor object too
            return new ParcelFileDescriptor.AutoCloseInputStream(pfd);
        }
        else
        {
            return new  FileInputStream(_callRecord.getPathOnly() + _callRecord.getNumRecord() + _callRecord.getIdCall() + getExtAudioFile(_callRecord.getTypeFormat()));
        }
    }

    /**
     * Получить строку пути к файлу с учетом различий строки в бд
     * @return
     */
    public String GetPathFile() {
        // The result is either a file-system path or a raw Uri string, depending on which field of
        // the record is set.
        if((_callRecord.getPathOnly() != null) && (!_callRecord.getPathOnly().equals("")))
        {
            return _callRecord.getPathOnly() + _callRecord.getNumRecord() + _callRecord.getIdCall() + getExtAudioFile(_callRecord.getTypeFormat());
        }
        else if((_callRecord.getDocumentFile() != null) && (!_callRecord.getDocumentFile().equals("")))
        {
            return _callRecord.getDocumentFile();
        }
        else
        {
            return _callRecord.getPathOnly() + _callRecord.getNumRecord() + _callRecord.getIdCall() + getExtAudioFile(_callRecord.getTypeFormat());
        }
    }

    /**
     * Получить получить размер записи
     *
     * @return размер записи
     */
    public long RecordSize() {

        //размер пропущенного = -1


        if(_callRecord.getModeCall() == EnumModeCall.ModeCall.NoCall) {
            return -1;
        }

        if((_callRecord.getPathOnly() != null) && (!_callRecord.getPathOnly().equals("")))
        {
            return AppFileIO.FileSizeOnly(_callRecord.getPathOnly() + _callRecord.getNumRecord() + _callRecord.getIdCall() + getExtAudioFile(_callRecord.getTypeFormat()));
        }
        else if((_callRecord.getDocumentFile() != null) && (!_callRecord.getDocumentFile().equals("")))
        {
            // A document that cannot be resolved gives 0, while a length of 0 or less gives -1,
            // the same value used for missed calls; plain files are sized by
            // AppFileIO.FileSizeOnly.
            DocumentFile doc = GetDocFromUri();
            if(doc == null) return 0;
            long size = doc.length();
            if(size <= 0)
                return -1;
            else
                return size;
        }
        else
        {
            return AppFileIO.FileSizeOnly(_callRecord.getPathOnly() + _callRecord.getNumRecord() + _callRecord.getIdCall() + getExtAudioFile(_callRecord.getTypeFormat()));
        }
    }

    /**
     * Builds a readable path even for documents: FileUtil turns the stored Uri into a file-system
     * path, then calls/<date folder>/<display name> is appended, matching the folders
     * CreateOutFilePath creates. If no display name is found, the call id is used as the name.
     */
    public String RecordPathForUser() {
        if((_callRecord.getPathOnly() != null) && (!_callRecord.getPathOnly().equals("")))
        {
            return _callRecord.getPathOnly() + _callRecord.getNumRecord() + _callRecord.getIdCall() + getExtAudioFile(_callRecord.getTypeFormat());
        }
        else if((_callRecord.getDocumentFile() != null) && (!_callRecord.getDocumentFile().equals("")))
        {
            Uri uri = Uri.parse(_callRecord.getDocumentFile());
            String pathRecord = FileUtil.getFullPathFromTreeUri(uri, _context) + File.separator +
                                "calls" + File.separator;
            String pathRecordDirByDate = pathRecord + AppDateTime.GetDirNameByUnixTime(_callRecord.getTimeCall()) + File.separator;
            String urlNameFile = GetDisplayName(uri, _callRecord.getIdCall());
            return (pathRecordDirByDate + urlNameFile);
        }
        else
        {
            return _callRecord.getPathOnly() + _callRecord.getNumRecord() + _callRecord.getIdCall() + getExtAudioFile(_callRecord.getTypeFormat());
        }
    }

    /**
     * Метод получение имени файла по Uri документу
     *
     * @param uri - по документу
     * @param defaultResult  - значение, если имя получить не удалось
     * @return  - получение имени файла
     */
    private String GetDisplayName(Uri uri, String defaultResult){
        Cursor cursor = null;
        String result = defaultResult;
        // Any failure of the query, including a missing display-name column, is logged and leaves
        // defaultResult in place; the finally block closes the cursor whenever it was opened.
        try {
            cursor =  _context.getContentResolver().query(uri, null, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                result = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
            }
        }catch (Exception ex)
        {
            Loger.ToLogDebug("Error [GetDisplayName]: " + ex.getLocalizedMessage());
        }finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }


    /**
     * Внутренний метод получения инстанса DocumentFile
     * @return - если null - то не получилось
     */
    private DocumentFile GetDocFromUri(){
        return DocumentFile.fromSingleUri(_context, Uri.parse(_callRecord.getDocumentFile()));
    }

    /**
     * Статический метод для получения объекта AboutFutureRecord - указателя на каталог и исходящий файл
     *
     * @param context  - контекст приложения
     * @param timeCall  - время создания разговора 
     * @param id  - номер звонка
     * @param phoneNumberInCall  - номер телефона СОБЕСЕДНИКА входящего звонка
     * @param modeCall  - режим разговора
     * @return  - готовый класс представитель {@link AboutFutureRecord}
     */
    public static AboutFutureRecord CreateOutFilePath(Context context, long timeCall, String id, int phoneNumberInCall, EnumModeCall.ModeCall modeCall, String phoneLP, int formatId) {
        // ext includes the leading dot; the dot is stripped again below for the MIME type.
        String ext = getExtAudioFile(formatId);

        // Tree Uris from DocumentFile.fromTreeUri need API 21; on older versions only the
        // PATH_RECORD_USER setting is used.
        if(Build.VERSION.SDK_INT >= 21)
        {
            String strPathUri = SettingsManager.getInstance(context).GetString("PATH_RECORD_USER_LP", "");
            // No tree Uri chosen: the active records directory is resolved with an empty custom
            // path, and the name is the phone number value followed by the id and the extension,
            // so 7 and "42" give "742" plus the extension.
            if(strPathUri.equals("")) {
                AboutFutureRecord af = new AboutFutureRecord();
                af.setDocumentFile(null);
                af.setDirectoryPath(AppFileIO.GetActiveDirRecords(context, "", timeCall));
                af.setFileFullPath(af.getDirectoryPath() + phoneNumberInCall + id + ext);
                return af;
            }

            DocumentFile rootDir = DocumentFile.fromTreeUri(context, Uri.parse(strPathUri));
            // The calls folder and the date folder are reused and created only when findFile
            // returns null, so recordings whose time maps to the same folder name share one
            // folder.
            DocumentFile callDir = rootDir.findFile("calls");
            if(callDir == null) callDir = rootDir.createDirectory("calls");

            String nameFolder = AppDateTime.GetDirNameByUnixTime(timeCall);
            DocumentFile foldToday = callDir.findFile(nameFolder);
            if(foldToday == null) foldToday = callDir.createDirectory(nameFolder);
            AboutFutureRecord af = new AboutFutureRecord();
            // The MIME type is "audio/" plus the extension without its dot.
            DocumentFile newRecord = foldToday.createFile("audio/" + ext.substring(1), phoneNumberInCall + id + ext);
            // If the provider does not create the file, a plain path is used instead, passing the
            // tree Uri string as the custom directory to GetActiveDirRecords.
            if(newRecord == null)
            {
                af.setDocumentFile(null);
                af.setDirectoryPath(AppFileIO.GetActiveDirRecords(context, strPathUri, timeCall));
                af.setFileFullPath(af.getDirectoryPath() + phoneNumberInCall + id + ext);
            }
            else
            {
                // On success the record is addressed by the DocumentFile; the directory holds the
                // date folder's Uri and the plain path stays null.
                af.setDirectoryPath(foldToday.getUri().toString());
                af.setDocumentFile(newRecord);
                af.setFileFullPath(null);
            }
            return af;
        }
        else
        {
            AboutFutureRecord af = new AboutFutureRecord();
            af.setDocumentFile(null);
            af.setDirectoryPath(AppFileIO.GetActiveDirRecords(context, SettingsManager.getInstance(context).GetString("PATH_RECORD_USER", ""), timeCall));
            af.setFileFullPath(af.getDirectoryPath() + phoneNumberInCall + id + ext);
            return af;
        }
    }

    /**
     * GetTimeRecord and GetComment hand the database record's call time and comment to
     * IIRecordForSync.
     */
    @Override
    public long GetTimeRecord() {
        return _callRecord.getTimeCall();
    }

    @Override
    public String GetComment() {
        return _callRecord.getCommentRecord();
    }

    /**
     * Получить читаемое для пользователя имя файла записи аудиоразговора
     *
     * Формат: входящий, исходящий, пропущенный; номер телефона от/до/пропущенный; дата
     *
     * @return - имя файла
     */
    public String GetUserFrendlyFileName()
    {
        // Example: an incoming call from 555 gives in_555_ followed by the formatted date and the
        // audio extension; a missed call ends in .txt instead, since it has no audio.
        String result = "";
        switch (_callRecord.getModeCall()) {
            case InCall:
                result += "in";
                break;

            case NoCall:
                result += "missed";
                break;

            case OutCall:
                result += "out";
                break;
        }
        result += "_";
        result += _callRecord.getPhoneCall();

        String dateCall;
        try
        {
            // The call time is stored in seconds, and 1000L keeps the multiplication in long
            // arithmetic; kk is the 1-24 hour field, and the default locale and time zone apply.
            dateCall = new SimpleDateFormat("dd-MM-yyyy-kk.mm.ss").format(new Date(_callRecord.getTimeCall() * 1000L));
        }
        catch (Exception ex)
        {
            Loger.ToLogDebug("SimpleDateFormat err: "+ ex.getMessage());
            // If formatting fails, the raw seconds value is used in place of the date.
            dateCall = String.valueOf(_callRecord.getTimeCall());
        }
        result += "_" + dateCall;

        if (_callRecord.getModeCall() == EnumModeCall.ModeCall.NoCall) {
            result += ".txt";
        }
        else {
            result += getExtAudioFile(_callRecord.getTypeFormat());
        }
        return result;
    }


    /**
     * Получение расширения записи с точкой из бд-like формата {@link ItemsSettings#OUTS_EXT}
     * @param idFormat
     * @return
     */
    public static String getExtAudioFile(int idFormat)
    {
        // An out-of-range index such as -1 or OUTS_EXT.length falls back to the first extension
        // instead of throwing.
        if(((idFormat >= 0) && (idFormat < ItemsSettings.OUTS_EXT.length))){
            return "." + ItemsSettings.OUTS_EXT[idFormat];
        }
        return "." + ItemsSettings.OUTS_EXT[0];
    }

    /**
     * Получение расширения записи без точки, простое из бд-like формата {@link ItemsSettings#OUTS_EXT}
     * @param idFormat
     * @return
     */
    public static String getNameAudioFile(int idFormat)
    {
        // Same range check as getExtAudioFile, but the extension is returned without its dot.
        if(((idFormat >= 0) && (idFormat < ItemsSettings.OUTS_EXT.length))){
            return ItemsSettings.OUTS_EXT[idFormat];
        }
        return ItemsSettings.OUTS_EXT[0];
    }

    /**
     * Получение индекса записи в бд-like формате {@link ItemsSettings#OUTS_EXT}
     * @param idFormat
     * @return
     */
    public static int getIndexAudioFile(int idFormat)
    {
        // Returns idFormat unchanged when it indexes OUTS_EXT, otherwise 0, the same fallback the
        // other format helpers use.
        if(((idFormat >= 0) && (idFormat < ItemsSettings.OUTS_EXT.length)))
        {
            return idFormat;
        }
        else{
            return 0;
        }
    }
}
