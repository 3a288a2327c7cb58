/*
 * Describes one recorded call as a mutable bean with paired getters and setters: its number, call
 * mode, duration, time, file location, storage place, flags and sync data. ToJsonString writes the
 * fields under short keys and RecoveryFromJsonLine reads the same keys back, so the two must
 * change together. Enums are stored as ints: ModeSaveStorage maps Internal to 1 and anything else
 * to 0, while ModeCall uses its own getInt and getMode.
 */
package ru.brirerio.db;

import org.json.JSONException;
import org.json.JSONObject;

import ru.brirerio.call.EnumModeCall.ModeCall;

public class ItemCallRecord
{
    private String PhoneCall;
    private ModeCall modeCall;
    private int DurationCall;
    private long TimeCall;
    private String Path;
    private int NumRecord;
    private String IdCall;
    private String DocumentFile;
    private String settingsRecord, commentRecord;
    /**
     * Neither ToJsonString nor RecoveryFromJsonLine handles this field, so a restored record
     * always has 1.
     */
    private int orderNum = 1;
    /**
     * IsNew starts true. IsSelect is not part of the JSON form and is false again after a restore.
     */
    private boolean IsFavorite = false, IsNew = true, IsSelect = false;
    private ModeSaveStorage SaveStorage;
    private long TimeSync = 0;
    private String TagSync;
    /**
     * -1 is the value before any setTypeFormat call.
     */
    private int typeFormat = -1;

    public int getTypeFormat()
    {
        return (typeFormat);
    }

    public void setTypeFormat(int Format)
    {
        this.typeFormat = Format;
    }

    public void setTagSync(String TagSync)
    {
        this.TagSync = TagSync;
    }

    public void setTimeSync(long timesync)
    {
        this.TimeSync = timesync;
    }

    public String getTagSync()
    {
        return (TagSync);
    }

    public long getTimeSync()
    {
        return (TimeSync);
    }

    public String getDocumentFile()
    {
        return (DocumentFile);
    }

    public void setDocumentFile(String DocumentFile)
    {
        this.DocumentFile = DocumentFile;
    }

    public boolean IsSelect()
    {
        return (IsSelect);
    }

    public void setIsSelect(boolean shouldSelect)
    {
        IsSelect = shouldSelect;
    }

    public String getSettingsRecord()
    {
        return (settingsRecord);
    }

    public void setSettingsRecord(String Settings)
    {
        settingsRecord = Settings;
    }

    public String getCommentRecord()
    {
        return (commentRecord);
    }

    public void setCommentRecord(String Comment)
    {
        commentRecord = Comment;
    }

    /**
     * Storage place of the record file, kept as an int in JSON through getInt and getMode.
     */
    public enum ModeSaveStorage
    {
        Internal, External;
        public static int getInt(ModeSaveStorage modeStorage)
        {
            // External, and also a null mode (never set), give 0.
            int RetVal = 0;
            switch(modeStorage == null ? External : modeStorage)
            {
                case Internal:
                    RetVal = 1;
                    break;
                default:
                    break;
            }
            return(RetVal);
        }
        /**
         * Inverse of getInt: only 1 gives Internal, while 0, a missing key and any other number
         * give External; for example, getMode(2) is External.
         */
        public static ModeSaveStorage getMode(int Pos)
        {
            ModeSaveStorage RetVal = External;
            switch(Pos)
            {
                case 1:
                    RetVal = Internal;
                    break;
                default:
                    break;

            }
            return(RetVal);
        }
    };

    public void setOrderNum(int Num)
    {
        orderNum = Num;
    }

    public int getOrderNum()
    {
        return(orderNum);
    }

    public void setIsFavorite(boolean shouldFavorite)
    {
        IsFavorite = shouldFavorite;
    }

    public void setIsNew(boolean isNew)
    {
        IsNew = isNew;
    }

    public boolean isIsFavorite()
    {
        return(IsFavorite);
    }

    public boolean isIsNew()
    {
        return(IsNew);
    }

    public void setNumRecord(int newRecord)
    {
        NumRecord = newRecord;
    }

    public void setDurationCall(int durationCall)
    {
        DurationCall = durationCall;
    }

    public void setIdCall(String idCall)
    {
        IdCall = idCall;
    }

    public void setModeCall(ModeCall modeCall)
    {
        this.modeCall = modeCall;
    }

    public void setPath(String path)
    {
        Path = path;
    }

    public void setPhoneCall(String phoneCall)
    {
        PhoneCall = phoneCall;
    }

    public void setSaveStorage(ModeSaveStorage modeSaveStorage)
    {
        SaveStorage = modeSaveStorage;
    }


    public void setTimeCall(long timeCall)
    {
        TimeCall = timeCall;
    }

    public int getDurationCall()
    {
        return (DurationCall);
    }

    public String getIdCall()
    {
        return (IdCall);
    }

    public ModeCall getModeCall()
    {
        return (modeCall);
    }

    public int getNumRecord()
    {
        return (NumRecord);
    }

    public String getPathOnly()
    {
        return (Path);
    }

    public String getPhoneCall()
    {
        return (PhoneCall);
    }

    public ModeSaveStorage getSaveStorage()
    {
        return (SaveStorage);
    }

    public long getTimeCall()
    {
        return (TimeCall);
    }

    /**
     * Serializes every field except orderNum and IsSelect into JSON text. A null string field
     * drops its key, because org.json's put removes the mapping for a null value.
     */
    public String ToJsonString()
    {
        JSONObject jsonObject = new JSONObject();
        try
        {
            jsonObject.put("phone", this.getPhoneCall());
            jsonObject.put("type", ModeCall.getInt(this.getModeCall()));
            jsonObject.put("dur", this.getDurationCall());
            jsonObject.put("time", this.getTimeCall());
            jsonObject.put("numrec", this.getNumRecord());
            jsonObject.put("idcall", this.getIdCall());
            jsonObject.put("comment", this.getCommentRecord());
            jsonObject.put("df", this.getDocumentFile());
            jsonObject.put("pfo", this.getPathOnly());
            jsonObject.put("sets", this.getSettingsRecord());
            jsonObject.put("ssg", ModeSaveStorage.getInt(this.getSaveStorage()));
            jsonObject.put("fav", this.isIsFavorite());
            jsonObject.put("invi", this.isIsNew());
            jsonObject.put("synctag", this.getTagSync());
            jsonObject.put("timesync", this.getTimeSync());
            jsonObject.put("format", this.getTypeFormat());
        }
        catch(JSONException e)
        {
            // On a JSONException the keys already put are still returned as text.
            e.printStackTrace();
        }
        return(jsonObject.toString());
    }

    /**
     * Rebuilds a record from ToJsonString output and returns null when the JSONObject constructor
     * throws JSONException. Every key is read with opt methods, so absent keys give defaults
     * instead of errors: strings become "" (a null field written earlier comes back as ""),
     * numbers become 0 and booleans become false.
     */
    public static ItemCallRecord RecoveryFromJsonLine(String JsonLine)
    {
        ItemCallRecord itemCallRecord = null;
        try
        {
            JSONObject jsonObject = new JSONObject(JsonLine);
            itemCallRecord = new ItemCallRecord();
            itemCallRecord.setCommentRecord(jsonObject.optString("comment"));
            itemCallRecord.setDocumentFile(jsonObject.optString("df"));
            itemCallRecord.setDurationCall(jsonObject.optInt("dur"));
            itemCallRecord.setIdCall(jsonObject.optString("idcall"));
            itemCallRecord.setIsFavorite(jsonObject.optBoolean("fav"));
            // A missing "invi" key reads as false, unlike the field's default of true.
            itemCallRecord.setIsNew(jsonObject.optBoolean("invi"));
            itemCallRecord.setModeCall(ModeCall.getMode(jsonObject.optInt("type")));
            itemCallRecord.setNumRecord(jsonObject.optInt("numrec"));
            itemCallRecord.setPath(jsonObject.optString("pfo"));
            itemCallRecord.setPhoneCall(jsonObject.optString("phone"));
            itemCallRecord.setSettingsRecord(jsonObject.optString("sets"));
            // A missing "ssg" key reads as 0 and maps to External.
            itemCallRecord.setSaveStorage(ModeSaveStorage.getMode(jsonObject.optInt("ssg")));
            itemCallRecord.setTimeCall(jsonObject.optLong("time"));
            itemCallRecord.setTimeSync(jsonObject.optLong("timesync"));
            itemCallRecord.setTagSync(jsonObject.optString("synctag"));
            // A missing "format" key reads as 0, not the -1 default.
            itemCallRecord.setTypeFormat(jsonObject.optInt("format"));
        }
        catch(JSONException e)
        {
            e.printStackTrace();
            itemCallRecord = null;
        }
        return(itemCallRecord);

    }
}
