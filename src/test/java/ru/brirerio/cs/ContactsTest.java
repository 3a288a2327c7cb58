/*
 * Tests ContactAccessor, ContactSIM and ContactSdk3_4 against providers registered by authority:
 * PhoneContacts for the contacts provider, SimCard under icc, and OldContacts under contacts in
 * the old-API test only. The providers answer by uri path and selection arguments with fixed rows
 * for Anna and Oleg. Every cursor they return is kept in CURSORS, so the SIM and old-API tests can
 * check that the code under test closed each one.
 */
package ru.brirerio.cs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.brirerio.TestApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ContactsTest extends TestApp {
    /** Every cursor the providers hand out, to see that each is closed. */
    private static final List<Cursor> CURSORS = new ArrayList<>();

    /** A small PNG, the photo of contact 7. */
    private static final byte[] PHOTO = android.util.Base64.decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==", 0);

    /**
     * The phone's contacts as the contacts provider serves them: Anna (7) with two numbers, Oleg (8)
     * with none.
     */
    public static class PhoneContacts extends ContentProvider {
        /**
         * Anna's numbers; lookup and data queries match only these exact strings.
         */
        private static final List<String> ANNA = Arrays.asList("+79120000001", "89120000002");

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            String path = uri.getPath();
            // With no projection the cursor gets all six columns, so row can fill any column a
            // caller asks for.
            MatrixCursor cursor = new MatrixCursor(projection != null ? projection :
                    new String[]{"_id", "display_name", "data1", "data15", "raw_contact_id", "contact_id"});
            // Phone lookup carries the number in the last path segment; Anna's numbers give her
            // row, and any other number an empty cursor.
            if (path.startsWith("/phone_lookup/")) {
                if (ANNA.contains(uri.getLastPathSegment()))
                    row(cursor, 7, "Anna", null);
            } else if (path.equals("/contacts")) {
                row(cursor, 7, "Anna", null);
                row(cursor, 8, "Oleg", null);
            } else if (path.equals("/contacts/7")) {
                row(cursor, 7, "Anna", null);
            } else if (path.equals("/contacts/7/photo")) {
                row(cursor, 7, "Anna", null);
            } else if (path.equals("/data/phones") && "7".equals(args[0])) {
                for (String phone : ANNA)
                    row(cursor, 7, "Anna", phone);
            } else if (path.equals("/data") && ANNA.contains(args[0])) {
                row(cursor, 7, "Anna", args[0]);
            }
            // Empty cursors are recorded too, since they must be closed as well.
            CURSORS.add(cursor);
            return cursor;
        }

        /**
         * Fills only the cursor's own columns, in their order. raw_contact_id is the id times ten,
         * so contact 7 has raw id 70, and every row carries the photo bytes.
         */
        private static void row(MatrixCursor aCursor, long aId, String aName, String aPhone) {
            Map<String, Object> values = new HashMap<>();
            values.put("_id", aId);
            values.put("contact_id", aId);
            values.put("raw_contact_id", aId * 10);
            values.put("display_name", aName);
            values.put("data1", aPhone);
            values.put("data15", PHOTO);
            MatrixCursor.RowBuilder row = aCursor.newRow();
            for (String column : aCursor.getColumnNames())
                row.add(values.get(column));
        }

        public boolean onCreate() {
            return true;
        }

        public String getType(Uri uri) {
            return null;
        }

        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * The SIM card's lists as the phone's icc provider serves them.
     */
    public static class SimCard extends PhoneContacts {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Fixed name and number columns: adn gives two rows, sdn gives one, and any other path
            // gives none.
            MatrixCursor cursor = new MatrixCursor(new String[]{"name", "number"});
            if (uri.getPath().equals("/adn")) {
                cursor.addRow(new Object[]{"Home", "+74950000001"});
                cursor.addRow(new Object[]{"Work", "+74950000002"});
            } else if (uri.getPath().equals("/sdn")) {
                cursor.addRow(new Object[]{"Operator", "0611"});
            }
            CURSORS.add(cursor);
            return cursor;
        }
    }

    /**
     * The same contacts as the contacts provider of the oldest phones serves them.
     */
    public static class OldContacts extends PhoneContacts {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // The old provider's people rows, and the phones of person 7 looked up by the number
            // in the first argument.
            MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "name", "number"});
            if (uri.getPath().equals("/people")) {
                cursor.addRow(new Object[]{7, "Anna", null});
                cursor.addRow(new Object[]{8, "Oleg", null});
            } else if (uri.getPath().equals("/people/7/phones") && PhoneContacts.ANNA.contains(args[0])) {
                cursor.addRow(new Object[]{7, "Anna", args[0]});
            }
            CURSORS.add(cursor);
            return cursor;
        }
    }

    private static void assertAllClosed() {
        for (Cursor cursor : CURSORS)
            assertTrue(cursor.isClosed());
    }

    @Before
    public void registerProviders() {
        // CURSORS is static, so it is emptied before each test to hold only that test's cursors.
        CURSORS.clear();
        Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
        Robolectric.setupContentProvider(SimCard.class, "icc");
    }

    @Test
    public void nameAndPhotoForANumber() {
        ContactAccessor contacts = ContactAccessor.getInstance();
        SinglePhonesContact anna = contacts.GetNameContactForPhone(app(), "+79120000001");
        assertEquals("Anna", anna.getNameContact());
        assertEquals("+79120000001", anna.getPhonesContact());
        // The lookup row's id is 7; IsExistContact gives 70, Anna's raw contact id as row sets it.
        assertEquals(7, anna.getContactId());
        assertNotNull(contacts.GetPhotoForContactByPhone(app(), "89120000002"));
        assertNotNull(contacts.GetPhotoForContactByContactId(app(), 7));
        assertEquals(70, contacts.IsExistContact(app(), "89120000002"));

        // An unknown number comes back as its own name with id -1, no photo, and -1 from
        // IsExistContact.
        SinglePhonesContact stranger = contacts.GetNameContactForPhone(app(), "+70000000000");
        assertEquals("+70000000000", stranger.getNameContact());
        assertEquals(-1, stranger.getContactId());
        assertNull(contacts.GetPhotoForContactByPhone(app(), "+70000000000"));
        assertEquals(-1, contacts.IsExistContact(app(), "+70000000000"));
    }

    @Test
    public void numbersOfAPickedContactAndOfAllContacts() {
        ContactAccessor contacts = ContactAccessor.getInstance();
        Intent pick = contacts.GetContactIntentPick();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals(ContactsContract.Contacts.CONTENT_URI, pick.getData());

        Uri anna = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7");
        // For contact uri 7 the first number is the single phone, and the full result lists both
        // numbers in provider order.
        assertEquals("+79120000001", contacts.GetPhoneForUri(app(), anna));
        PhonesContact phones = contacts.GetPhonesForUri(app(), anna);
        assertEquals("Anna", phones.getNameContact());
        assertEquals(Arrays.asList("+79120000001", "89120000002"), phones.getPhonesContact());

        List<SinglePhonesContact> all = contacts.GetPhonesForContacts(app());
        // Two entries with Anna's second number at index 1, matching Anna's two numbers while Oleg
        // has none.
        assertEquals(2, all.size());
        assertEquals("Anna", all.get(1).getNameContact());
        assertEquals("89120000002", all.get(1).getPhonesContact());
    }

    @Test
    public void simListsOfTheIccProvider() {
        ContactSIM sim = new ContactSIM(app());
        // Two adn rows plus one sdn row give 3; the sdn row comes last in dumpAll, at index 2.
        assertEquals(3, sim.listContactToDump());
        List<SinglePhonesContact> all = sim.dumpAll();
        assertEquals("Home", all.get(0).getNameContact());
        assertEquals("0611", all.get(2).getPhonesContact());
        assertAllClosed();
    }

    @Test
    public void oldContactsApiNamesANumberAndLinksNoStranger() {
        // Registered for this test only, beside the newer provider.
        Robolectric.setupContentProvider(OldContacts.class, "contacts");
        ContactSdk3_4 contacts = new ContactSdk3_4();
        SinglePhonesContact anna = contacts.GetNameContactForPhone(app(), "89120000002");
        assertEquals("Anna", anna.getNameContact());
        assertEquals(7, anna.getContactId());
        SinglePhonesContact stranger = contacts.GetNameContactForPhone(app(), "+70000000000");
        assertEquals("+70000000000", stranger.getNameContact());
        assertEquals(-1, stranger.getContactId());
        // The old API gives 0 for a number it cannot find, where the newer one gives -1.
        assertEquals(0, contacts.IsExistContact(app(), "+70000000000"));
        assertAllClosed();
    }
}
