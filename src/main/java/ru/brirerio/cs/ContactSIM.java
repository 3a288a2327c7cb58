/*
 * Reads the contacts stored on the SIM card through a content provider, covering its adn, fdn and
 * sdn tables. The constructor probes which provider authority answers and keeps that prefix. Every
 * later query builds its table URI from the prefix, so both the count and the dump depend on that
 * single probe made at construction.
 */
package ru.brirerio.cs;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

public class ContactSIM
{
    private Context iContext;
    private String simUriPrefix;

    public ContactSIM(Context aContext)
    {
        iContext = aContext;
        simUriPrefix = detectUrlSim();    // определение content провайдера симок
    }

    private String detectUrlSim()
    {
        String retSimUri = "";
        //определяем префикс ссылки на провайдер к симке
        Uri simUri = Uri.parse("content://sim/adn/");
        Cursor c = null;
        try
        {
            c = iContext.getContentResolver().query(simUri,
                    new String[]{"_id"},
                    null,
                    null, null);
        }
        catch (Exception e)
        {}
        if (c == null)
        {
            retSimUri = "content://icc/";
        }
        else
        {
            retSimUri = "content://sim/";
            // This cursor only proves the provider exists, so it is closed right away.
            c.close();
        }

        return retSimUri;
    }


    public int listContactToDump()
    {
        // Each table is queried in full just to count its rows. The sum equals the size of the
        // list dumpAll would return, or 0 where dumpAll returns null.
        return dumpForUri(Uri.parse(simUriPrefix + "adn")).size() +
                dumpForUri(Uri.parse(simUriPrefix + "fdn")).size() +
                dumpForUri(Uri.parse(simUriPrefix + "sdn")).size();
    }

    public List<SinglePhonesContact> dumpAll()
    {
        // Stays null unless at least one table yields a row, so callers get null rather than an
        // empty list. Rows keep table order: first adn, then fdn, then sdn.
        List<SinglePhonesContact> simList = null;
        List<SinglePhonesContact> simList1 = dumpForUri(Uri.parse(simUriPrefix + "adn"));
        List<SinglePhonesContact> simList2 = dumpForUri(Uri.parse(simUriPrefix + "fdn"));
        List<SinglePhonesContact> simList3 = dumpForUri(Uri.parse(simUriPrefix + "sdn"));

        if (simList1 != null && simList1.size() > 0)
        {
            simList = new ArrayList<SinglePhonesContact>();
            for (SinglePhonesContact adapterClass : simList1)
            {
                simList.add(adapterClass);
            }
        }
        if (simList2 != null && simList2.size() > 0)
        {
            if (simList == null) simList = new ArrayList<SinglePhonesContact>();

            for (SinglePhonesContact adapterClass : simList2)
            {
                simList.add(adapterClass);
            }
        }
        if (simList3 != null && simList3.size() > 0)
        {
            if (simList == null) simList = new ArrayList<SinglePhonesContact>();

            for (SinglePhonesContact adapterClass : simList3)
            {
                simList.add(adapterClass);
            }
        }
        return simList;
    }

    private List<SinglePhonesContact> dumpForUri(Uri simUri)
    {
        List<SinglePhonesContact> simList = new ArrayList<SinglePhonesContact>();

        String[] SIM = {"name", "number"};
        Cursor c = null;
        try
        {
            // Query errors are swallowed, so a missing or failing table gives an empty list, never
            // null.
            c = iContext.getContentResolver().query(simUri, SIM, null, null, null);
        }
        catch (Exception e) {}

        if (c != null)
        {
            if (c.getCount() > 0) {
	            while (c.moveToNext())
	            {
	                // Columns are read by position, matching the name, number order of the
	                // projection.
	                String name = c.getString(0);
	                String number = c.getString(1);
	                simList.add(new SinglePhonesContact(name, number));
	            }
            }
            c.close();
        }
        return simList;
    }
}
