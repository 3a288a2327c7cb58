/*
 * Gives contact access through the older Contacts.People provider. Most lookups walk the person
 * rows and query each person's phones sub-directory, so their cost grows with the number of
 * contacts. The query methods swallow any exception and return what they gathered so far, or their
 * default, and close their cursors in finally. The photo lookups always return null.
 */
package ru.brirerio.cs;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.Contacts;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class ContactSdk3_4 extends ContactAccessor
{
    /**
     * Returns the first phone number of the first person row in contactData that has any phone.
     * Rows without phones are skipped, and an empty string comes back when no row has a phone or a
     * query fails.
     */
    public String GetPhoneForUri(Context context, Uri contactData)
    {
        Cursor currentCursor = null, cur = null;
        String number = "";
        try
        {
            currentCursor = context.getContentResolver().query(contactData,
            		new String[] { Contacts.People._ID },
                    null, null, null);
            if (currentCursor.moveToFirst())
            {
                currentCursor.moveToFirst();
                while (true)
                {
                    long id = currentCursor.getLong(0);
                    Uri myPerson = ContentUris.withAppendedId(Contacts.People.CONTENT_URI,id);
                    Uri myPhone = Uri.withAppendedPath(myPerson, Contacts.People.Phones.CONTENT_DIRECTORY);

                    cur = context.getContentResolver().query(myPhone,null, null, null,null);
                    if (cur.moveToFirst())
                    {
						number = cur.getString(cur.getColumnIndex(Contacts.Phones.NUMBER));
                        break;
                    }
                    if (!currentCursor.moveToNext()) break;
                }
            }
        }
        catch (Exception e) {
		} finally {
            if (currentCursor != null) currentCursor.close();
            if (cur != null) cur.close();
        }
        return number;
    }

	public Intent GetContactIntentPick()
    {
       return new Intent(Intent.ACTION_PICK, Contacts.People.CONTENT_URI);
    }

	/**
	 * Returns the id of the first person who has a phone whose NUMBER equals phone exactly. It
	 * returns 0 when nothing matches or a query fails, so 0 means not found.
	 */
	public long IsExistContact(Context context, String phone)
    {
		Cursor all = null;
		Cursor one = null;
		long ret_id = 0;
		try {
			all = context.getContentResolver().query(Contacts.People.CONTENT_URI,
		                                                    new String[] { Contacts.People._ID }, null, null, null);

            // The number is passed as a bound argument and compared as plain equal text, so "+7
            // 900" and "7900" do not match. A null phone becomes the text "null" through
            // String.valueOf.
            String whereRaw = Contacts.Phones.NUMBER + " = ?";
            String[] whereArgs = new String[] { String.valueOf(phone) };

			if (all.moveToFirst())
			{
				while (true)
				{
                    long id = all.getLong(0);
					Uri myPerson = ContentUris.withAppendedId(Contacts.People.CONTENT_URI,id);
					Uri myPhone = Uri.withAppendedPath(myPerson, Contacts.People.Phones.CONTENT_DIRECTORY);

					// The previous person's phone cursor is closed before the next query, so at
					// most one stays open; the last one is closed in finally.
					if (one != null) one.close();
					one = context.getContentResolver().query(myPhone, null, whereRaw, whereArgs, null);

					if (one.moveToFirst() && one.getCount() > 0)
					{
                        ret_id = id;
                        break;
					}
					if (!all.moveToNext()) break;
				}
			}
		} catch (Exception e) {
		} finally {
			if (all != null) all.close();
			if (one != null) one.close();
		}
		return ret_id;
    }
	
	/**
	 * Finds the owner of number by the same person-by-person search as IsExistContact. The result
	 * always carries number. On a match it holds that person's name and id; otherwise the name is
	 * number itself and the id is -1.
	 */
	public SinglePhonesContact GetNameContactForPhone(Context context, String number)
	{	
		Cursor all = null;
		Cursor one = null;
		// без совпадения именем считается сам номер
		String name = number;
		long id = -1;
		try {
			all = context.getContentResolver().query(Contacts.People.CONTENT_URI,
                    new String[]{ Contacts.People._ID, Contacts.People.NAME },
                    null, null, null);
			
			String whereRaw = Contacts.Phones.NUMBER + " = ?";
			String[] whereArgs = new String[] { String.valueOf(number) };
			
			if (all.moveToFirst())
			{
				while (true)
				{ 
                    long idPerson = all.getLong(0);
					Uri myPerson = ContentUris.withAppendedId(Contacts.People.CONTENT_URI,idPerson);
					Uri myPhone = Uri.withAppendedPath(myPerson, Contacts.People.Phones.CONTENT_DIRECTORY);
					
					if (one != null) one.close();
					one = context.getContentResolver().query(myPhone, null, whereRaw, whereArgs, null);

					if (one.moveToFirst() && one.getCount() > 0)
					{
						id = idPerson;
						// The name comes from the outer cursor, which still points at the matching
						// person because the loop breaks before advancing.
						name = all.getString(all.getColumnIndex(Contacts.People.NAME));
						break;
					}
					if (!all.moveToNext()) break;
				}
			}
        } catch (Exception e) {
		} finally {
			if(all != null && !all.isClosed()) all.close();
			if(one != null && !one.isClosed()) one.close();
		}
		
		SinglePhonesContact pc = new SinglePhonesContact(name, number);
		pc.setContactId(id);
		return pc;
	}
	
	/**
	 * Reads the name and every phone number of the first row of contactData. The name stays
	 * "unknown" and the list stays empty when there is no row. A failure partway keeps the numbers
	 * already added.
	 */
	public PhonesContact GetPhonesForUri(Context context, Uri contactData)
	{
        Cursor currentCursor = null,cur = null;
        String name = "unknown";
        Vector<String> phones = new Vector<String>();
        String number;

        try
        {
            currentCursor = context.getContentResolver().query(contactData,
            		new String[] { Contacts.People._ID, Contacts.People.NAME },
                    null, null, null);

            if (currentCursor.moveToFirst())
            {
                name = currentCursor.getString(currentCursor.getColumnIndex(Contacts.People.NAME));

                long id = currentCursor.getLong(0);
                Uri myPerson = ContentUris.withAppendedId(Contacts.People.CONTENT_URI,id);
                Uri myPhone = Uri.withAppendedPath(myPerson, Contacts.People.Phones.CONTENT_DIRECTORY);

                cur = context.getContentResolver().query(myPhone,null, null, null,null);
                if (cur.moveToFirst())
                {
                    while (true)
                    {
                        number = cur.getString(cur.getColumnIndex(Contacts.Phones.NUMBER));
                        phones.add(number);
                        if (!cur.moveToNext()) break;
                    }
                }
            }
        }
        catch (Exception e) {
		} finally {
            if (currentCursor != null) currentCursor.close();
            if (cur != null) cur.close();
        }
        return new PhonesContact(name,phones);
	}

	/**
	 * Flattens all people into one entry per phone number: a person with three numbers gives three
	 * entries and a person with none gives none. Returns null when there are no people or the
	 * first query fails, and a failure midway returns the entries gathered so far.
	 */
	public List<SinglePhonesContact> GetPhonesForContacts(Context context)
	{
        Cursor cur = null;

        List<SinglePhonesContact> out = null;
        try {
            cur = context.getContentResolver().query(Contacts.People.CONTENT_URI,
                    new String[] { Contacts.People._ID, Contacts.People.NAME }, null,
                    null,
                    null);

            if (cur.moveToFirst()) {
                out = new ArrayList<SinglePhonesContact>();
                while (true) {

                    String name = cur.getString(1);
                    String number = "";
                    long id = cur.getLong(0);

                    Uri myPerson = ContentUris.withAppendedId(Contacts.People.CONTENT_URI, id);
                    Uri myPhone = Uri.withAppendedPath(myPerson, Contacts.People.Phones.CONTENT_DIRECTORY);

                    // A null phone cursor is skipped, so that person adds nothing; a non-null one
                    // is closed before moving to the next person.
                    Cursor one = context.getContentResolver().query(myPhone, null, null, null, null);

                    if (one != null) {
                        if (one.moveToFirst()) {
                            while (true) {
                            	number = one.getString(one.getColumnIndex(Contacts.Phones.NUMBER));

                                SinglePhonesContact pc = new SinglePhonesContact(name, number);
                                out.add(pc);

                                if (!one.moveToNext()) break;
                            }
                        }
                    }
					if (one != null) one.close();  
					
                    if (!cur.moveToNext()) break;
                }
            }
        }
        catch (Exception e) {}
        finally {
				if(cur != null) cur.close();
        }
			
		return out;
	}

	/**
	 * Always returns null here, as does the lookup by phone below, so callers must cope with
	 * having no photo.
	 */
	public Bitmap GetPhotoForContactByContactId(Context context, long userID)
	{
		return null;
	}

	public Bitmap GetPhotoForContactByPhone(Context context, String phone)
	{
		return null;	
	}
	
}
