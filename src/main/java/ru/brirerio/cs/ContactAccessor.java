/*
 * Picks one contacts-access implementation based on the running platform level and hands out one
 * shared instance of it. Callers then use the abstract operations below to pick contacts, look
 * them up by phone or URI, list them, and fetch their photos.
 */
package ru.brirerio.cs;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;

import java.util.List;

abstract public class ContactAccessor
{
    /**
     * Created on the first getInstance call and reused after that, so every caller shares the same
     * implementation.
     */
    private static ContactAccessor sInstance;

    public static ContactAccessor getInstance()
    {
        if (sInstance == null)
        {
            String className;
            // Build.VERSION.SDK is a string, so it is parsed first; levels below 5 get
            // ContactSdk3_4 and every higher level gets ContactSdk5.
            if(Integer.parseInt(Build.VERSION.SDK) < 5)
            {
                className = "ru.brirerio.cs.ContactSdk3_4";
            }
            else
            {
                className = "ru.brirerio.cs.ContactSdk5";
            }

            // Finds the actual contacts accessor class to use
            try
            {
                // The class is loaded by name through reflection, so only the chosen
                // implementation is loaded. Any failure, including a class that is not a
                // ContactAccessor, becomes an IllegalStateException, and sInstance stays null.
                sInstance = Class.forName(className).asSubclass(ContactAccessor.class).newInstance();
            }
            catch (final Exception e)
            {
                throw new IllegalStateException(e);
            }
        }
        return sInstance;
    }

    abstract public Intent GetContactIntentPick();
    abstract public String GetPhoneForUri(Context context, Uri contactData);
    abstract public long IsExistContact(Context context, String phone);
    abstract public SinglePhonesContact GetNameContactForPhone(Context context, String number);
    abstract public PhonesContact GetPhonesForUri(Context context, Uri contactData);
    abstract public List<SinglePhonesContact> GetPhonesForContacts(Context context);
    abstract public Bitmap GetPhotoForContactByPhone(Context context, String phone);
    abstract public Bitmap GetPhotoForContactByContactId(Context context, long userID);
}
