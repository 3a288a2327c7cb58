/*
 * Reads the device contacts through ContactsContract: it opens the contact picker, finds the name,
 * raw contact id, numbers or photo for a phone number or contact URI, and lists every number of
 * every contact. Cursors come from the context's ContentResolver and are opened inside each call,
 * and the class keeps no fields, so its methods share no state and can be called in any order.
 * Lookups by number go through PhoneLookup or an exact match on the data table, and both photo
 * methods end in openPhoto. Failures inside the try blocks are caught and turned into fallback
 * values (empty string, -1, null or the input number) instead of being thrown.
 */
package ru.brirerio.cs;

import android.annotation.SuppressLint;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.PhoneLookup;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import ru.brirerio.log.Loger;

@SuppressLint("InlinedApi")
public class ContactSdk5 extends ContactAccessor
{



	/**
	 * Returns the first phone number of the contact that uri points to. It returns an empty string
	 * when the contact has no number, the URI gives no row, or any step throws. The uri row must
	 * expose Contacts._ID, and that id then selects rows in the Phone table.
	 */
	@Override
	public String GetPhoneForUri(Context context, Uri uri)
	{
		String s_phone = "";
		Cursor cursor = null;
		Cursor pCur = null;
		try
		{
			cursor = context.getContentResolver().query(uri,
					null, null, null, null);
			// Runs at most once, because the break below leaves after the first contact row, so
			// this acts as an if on a non-empty cursor. A null cursor throws here, and the catch
			// then leaves the empty string.
			while (cursor.moveToFirst())
			{
				String contactId = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Contacts._ID));
				pCur = context.getContentResolver().query(
						ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
						null,
						ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
						new String[]{contactId}, null);
				// Only the first phone row is read, so a contact with several numbers gives
				// whichever row the provider returns first; no sort order is passed.
				if (pCur.moveToFirst())
				{
					s_phone = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
				}
				break;
			}
		}
		catch (Exception e)
		{
		}
		finally
		{
			if (cursor != null)
				cursor.close();
			if (pCur != null)
				pCur.close();
		}
		return s_phone;
	}

    /**
     * Builds the system contact picker intent. The picked contact comes back as a contact URI,
     * which is the shape GetPhoneForUri and GetPhonesForUri read.
     */
    @Override
    public Intent GetContactIntentPick()
    {
        return new Intent(
                Intent.ACTION_PICK,
                ContactsContract.Contacts.CONTENT_URI
        );
    }

    /**
     * Returns the RAW_CONTACT_ID of the first data row whose Phone.NUMBER equals PhoneNumber, or
     * -1 when there is none or the query fails. The SQL equality compares the stored text
     * literally, so for example "+1 555 0100" does not match "15550100".
     */
    @Override
	public long IsExistContact(Context context, String PhoneNumber)
	{
		long raw_id = -1L;
		Cursor people = null;
		try
		{
			people = context.getContentResolver().query(
					ContactsContract.Data.CONTENT_URI,
			        new String[] { ContactsContract.Data.RAW_CONTACT_ID },
			        ContactsContract.CommonDataKinds.Phone.NUMBER
					+ " = ?", new String[] { PhoneNumber }, null);

			// The break makes this a single check of the first row, and -1 stays when the cursor
			// is empty.
			while (people.moveToFirst())
			{
				if(people.getCount() > 0)
				{
					raw_id = people.getLong(0);
					break;
				}
			}
		}
		catch (Exception e) {}
		finally
		{
			if(people != null)
				people.close();
		}
		return(raw_id);
	}

    /**
     * Resolves a number to a display name and contact id through PhoneLookup, which matches
     * numbers by the provider's phone comparison rather than by exact text. On a miss or an error
     * the name falls back to the number itself and the id to -1, so a non-null SinglePhonesContact
     * is always returned.
     */
    @Override
    public SinglePhonesContact GetNameContactForPhone(Context context, String Phnumber)
    {
        Cursor c = null;
        SinglePhonesContact ps = null;
        long id_record = -1;
        String Contact = Phnumber;
        try
        {
            // Uri.encode keeps characters such as + or # inside the single path segment that the
            // filter URI expects.
            Uri lookupUri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI,
                    Uri.encode(Phnumber));
            c = context.getContentResolver().query(lookupUri, new String[]{PhoneLookup.DISPLAY_NAME, PhoneLookup._ID}, null, null, null);

            if (c != null && c.moveToFirst())
            {
                Contact = c.getString(c.getColumnIndex(PhoneLookup.DISPLAY_NAME));
                // Index 1 is PhoneLookup._ID, the second column of the projection above.
                id_record = c.getLong(1);
            }
        }
        catch(Exception ex)
        {
            Loger.ToLogDebug("[!!!] GetNameContactForPhone failed: " +
                ex.getLocalizedMessage());
        }
        finally
        {
            if (c != null && !c.isClosed())
                c.close();
        }


        ps = new SinglePhonesContact(Contact, Phnumber);
        ps.setContactId(id_record);
        return ps;
    }

    /**
     * Collects every number of the contact behind uri together with its display name. The name
     * stays "Unknown" and the vector stays empty if the URI gives no row or a query throws, and
     * numbers added before a failure are kept.
     */
    @Override
	public PhonesContact GetPhonesForUri(Context context, Uri uri)
	{
		Vector<String> v_phone = new Vector<String>();
		String s_phone = "";
		Cursor cursor = null;
		Cursor pCur = null;
		String Nm = "Unknown";
		PhonesContact ps = null;
		try 
		{
			
			cursor = context.getContentResolver().query(uri,
					null, null, null, null);
			// As in GetPhoneForUri, the break limits this to the first contact row.
			while (cursor.moveToFirst())
			{
				String contactId = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Contacts._ID));
				Nm = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME));
				pCur = context.getContentResolver().query(
						ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
						null,
						ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
						new String[]{contactId}, null);
				while (pCur.moveToNext())
				{

					s_phone = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                    v_phone.add(s_phone);
				}

				break;
			}
		}
		catch (Exception e)
		{
		}
		finally
		{
			if (cursor != null)
				cursor.close();
			if (pCur != null)
				pCur.close();
		}
		ps = new PhonesContact(Nm, v_phone);
		return ps;
	}

    /**
     * Lists every phone number of every contact as one SinglePhonesContact per number, so a
     * contact with three numbers yields three entries that share its name. Contact ids are not set
     * and keep their default. It issues one Phone query per contact. It returns null when there
     * are no contacts or the first query fails, and returns the entries gathered so far if a later
     * step throws.
     */
    @Override
	public List<SinglePhonesContact> GetPhonesForContacts(Context context)
	{

		Cursor phones = null;
		Cursor contacts = null;
		List<SinglePhonesContact> s_phone = null;

		try
		{
			contacts = context.getContentResolver().query(
                    ContactsContract.Contacts.CONTENT_URI, null,
                    null, null, null);
            if(contacts.moveToFirst())
            {
                // The list is created only once a first contact exists, so an empty address book
                // gives null rather than an empty list.
                s_phone = new ArrayList<SinglePhonesContact>();
                do
                {
                    String Nm = contacts.getString(contacts.
                            getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                    long iditem =  contacts.getLong(contacts.getColumnIndex(ContactsContract.Contacts._ID));
                    phones = context.getContentResolver().query(
                            ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                            ContactsContract.CommonDataKinds.Phone.CONTACT_ID
                                    + " = ?", new String[]{String.valueOf(iditem)}, null);
                    if ((phones != null) && phones.moveToFirst())
                    {
                        do
                        {
                            String phone = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                            s_phone.add(new SinglePhonesContact(Nm, phone));
                        } while (phones.moveToNext());
                    }
                    // Each per-contact cursor is closed inside the loop, because the next
                    // iteration reassigns phones and the finally block closes only contacts.
                    if(phones != null)
                    {
                        try
                        {
                            phones.close();
                        }
                        catch (Exception ct)
                        {
                            Loger.ToLogDebug(context, ct.getLocalizedMessage());
                        }
                    }
                }
                while (contacts.moveToNext());
            }
		}
		catch (Exception e)
		{
			Loger.ToLogDebug(context, e.getLocalizedMessage());
			e.printStackTrace();
		}
		finally
		{
			if (contacts != null)
				contacts.close();
		}

		return (s_phone);
	}

	/**
	 * Finds the contact for a number through PhoneLookup and returns its photo from openPhoto. It
	 * returns null when the number is unknown, the contact has no photo or decoding fails.
	 */
	@Override
    public Bitmap GetPhotoForContactByPhone(Context context, String PhnumberConst)
    {
        Cursor c = null;
        Bitmap bmp = null;

        try
        {
            Uri lookupUri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI,
                    Uri.encode(PhnumberConst));
            c = context.getContentResolver().query(lookupUri, new String[]{PhoneLookup.DISPLAY_NAME, PhoneLookup._ID}, null, null, null);

            if (c != null && c.moveToFirst())
            {
                // Index 1 is _ID from the projection; the display name in column 0 is not read
                // here.
                bmp = openPhoto(context, c.getLong(1));
            }
        }
        catch(Exception ex)
        {
            Loger.ToLogDebug("[!!!] GetPhotoForContactByPhone failed: " +
                    ex.getLocalizedMessage());
        }
        finally
        {
            if (c != null && !c.isClosed())
                c.close();
        }


        return bmp;

    }

    /**
     * Reads the PHOTO blob from the contact's photo sub-directory and decodes it with
     * BitmapFactory. It returns null for a null cursor, no photo row, a null blob or data that
     * BitmapFactory cannot decode. The query runs before the try, so an exception from it reaches
     * the caller.
     */
    private Bitmap openPhoto(Context ctx, long contacnId)
    {
        Uri contactUri = ContentUris.withAppendedId(Contacts.CONTENT_URI,
                contacnId);
        Uri dataUri = Uri.withAppendedPath(contactUri,
                Contacts.Photo.CONTENT_DIRECTORY);
        Cursor cursor = ctx.getContentResolver().query(dataUri,
                new String[]{Contacts.Photo.PHOTO}, null, null, null);
        if (cursor == null)
        {
            return null;
        }
        Bitmap ret = null;
        try
        {
            if (cursor.moveToFirst())
            {
                byte[] data = cursor.getBlob(0);
                if (data != null)
                {
                    ret = BitmapFactory.decodeStream(new ByteArrayInputStream(
                            data));
                }
            }
        }
        catch (Exception e)
        {
            Loger.ToLogDebug("[!!!] openPhoto failed: " +
                    e.getLocalizedMessage());
        }
        finally
        {
            if (cursor != null && !cursor.isClosed())
                cursor.close();
        }
        return ret;
    }

    /**
     * Gives the same result as the by-phone variant but skips the number lookup, so contact_id
     * must be a Contacts._ID.
     */
    @Override
    public Bitmap GetPhotoForContactByContactId(Context context, long contact_id)
    {
        return (openPhoto(context, contact_id));
    }
}
