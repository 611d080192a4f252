/*
 * Drives the contacts list, its details and option dialogs, the contact editor and the picker
 * under Robolectric against the shadow contacts provider. Contacts are written as raw rows with
 * contact() and row(), a screen is launched, and each click is followed by Host.settle() so
 * dialogs and started intents can be read. pick() selects rows by their visible text, hostApp()
 * registers an activity so that outgoing intents resolve, and started() takes the intent a screen
 * launched. The list field points at the list of the screen started last, which names() reads.
 */
package es.cylatro.android.app.ma.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.RawContacts;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;

import es.cylatro.android.host.Host;
import es.cylatro.android.lib.accessibility.optionsmenu.AccessibleOptionsMenu;
import es.cylatro.android.lib.contactsapi.MAContactsContact;
import es.cylatro.android.lib.contactsapi.MAContactsContactAPI;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MAContactsTest {

    private ContentResolver cr;
    private MAContactsListActivity activity;
    /**
     * Reassigned by start() and picker(), so the tests read whichever list was opened last.
     */
    private ListView list;

    @Before
    public void prepare() {
        Host.prepare();
        cr = RuntimeEnvironment.getApplication().getContentResolver();
    }

    /** Puts a contact "First Last" on the host, with data rows given as mimetype, data1, data2. */
    private String contact(String name, String... rows) {
        // A raw contact with no values; its data rows are attached through the returned id.
        long raw = ContentUris.parseId(cr.insert(RawContacts.CONTENT_URI, new ContentValues()));
        // The name needs at least two words: the first becomes the given name and the second the
        // family name, and a one-word name throws ArrayIndexOutOfBoundsException.
        String[] parts = name.split(" ");
        row(raw, StructuredName.CONTENT_ITEM_TYPE, name, parts[0], parts[1]);
        // Extra rows come in threes (mimetype, data1, data2), e.g. Phone, "555 0100", "2" adds a
        // number of type 2; a count not divisible by three runs past the array.
        for (int i = 0; i < rows.length; i += 3) {
            row(raw, rows[i], rows[i + 1], rows[i + 2], null);
        }
        // Returns the CONTACT_ID the provider gave the raw contact, which the tests compare with
        // the contact_id extras.
        try (Cursor c = cr.query(RawContacts.CONTENT_URI, null, "_id = ?", new String[] { "" + raw }, null)) {
            c.moveToFirst();
            return c.getString(c.getColumnIndex(RawContacts.CONTACT_ID));
        }
    }

    private int count(Uri uri) {
        try (Cursor c = cr.query(uri, null, null, null, null)) {
            return c.getCount();
        }
    }

    private void row(long raw, String mimetype, String data1, String data2, String data3) {
        ContentValues v = new ContentValues();
        // Columns go by their raw names: data1 holds the value, data2 the type, and data3 is only
        // set for the name row, where it holds the family name.
        v.put("raw_contact_id", raw);
        v.put("mimetype", mimetype);
        v.put("data1", data1);
        v.put("data2", data2);
        v.put("data3", data3);
        cr.insert(android.provider.ContactsContract.Data.CONTENT_URI, v);
    }

    private void start() throws Exception {
        activity = Host.<MAContactsListActivity>start("contacts").get();
        list = activity.findViewById(android.R.id.list);
    }

    /**
     * Builds and fully sets up the screen with the intent, then settles so that work the screen
     * posts has run.
     */
    private <T extends Activity> T open(Class<T> type, Intent intent) throws Exception {
        T screen = Robolectric.buildActivity(type, intent).setup().get();
        Host.settle();
        return screen;
    }

    private MAContactsPickerActivity picker(String filter) throws Exception {
        // The filter extra decides what the picker lists and returns: phone, email, or nothing for
        // the contact id.
        MAContactsPickerActivity picker = open(MAContactsPickerActivity.class, new Intent().putExtra("filter", filter));
        list = picker.findViewById(android.R.id.list);
        return picker;
    }

    private List<Object> names() {
        List<Object> names = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            // The tests compare these items with name strings.
            names.add(list.getItemAtPosition(i));
        }
        return names;
    }

    private void filter(String text) throws Exception {
        ((EditText) activity.findViewById(R.id.contacts_detail_filtertext)).setText(text);
        Host.settle();
        Host.settle();
    }

    /** Opens the quick menu (on the row, or from the toolbar for -1) and picks the option with that label. */
    private void quickMenu(int position, int label) throws Exception {
        // -1 uses the toolbar's quick menu button instead of long-clicking a row.
        if (position < 0) {
            shadowOf(activity).clickMenuItem(R.id.ma_quickmenu_button);
        } else {
            list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
        }
        Host.settle();
        // Both routes show an AccessibleOptionsMenu, and its row with the label is picked.
        pick(((AccessibleOptionsMenu) Host.dialog()).getListView(), activity.getString(label));
    }

    private static void click(View view) throws Exception {
        view.performClick();
        Host.settle();
    }

    /** Clicks the row of a list in a dialog (or the activity) with that text. */
    private static void pick(ListView options, String text) throws Exception {
        for (int i = 0; i < options.getCount(); i++) {
            // Each row view is built from the adapter, so text is found even in rows not laid out
            // on screen.
            View row = options.getAdapter().getView(i, null, options);
            // Substring match, so the first row whose text contains the label wins.
            if (Host.texts(row).contains(text)) {
                options.performItemClick(row, i, i);
                Host.settle();
                return;
            }
        }
        // Fails the test when no row carries the text.
        throw new AssertionError(text + " not offered");
    }

    /** Installs a host app taking the action on the scheme: the dialler, messaging, email. */
    private void hostApp(String action, String scheme) throws Exception {
        // A component made up for each scheme, added only if the package manager lacks it.
        ComponentName app = new ComponentName("com.example." + scheme, "Main");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(app);
        // Implicit activity starts require CATEGORY_DEFAULT, so the filter carries it along with
        // the action and scheme.
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(app, filter);
    }

    private static Intent started(Activity activity) {
        // Removes and returns the next intent the activity started, or null.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void listsContactsByNameAndTypingFilters() throws Exception {
        contact("Zoe Adams", Phone.CONTENT_ITEM_TYPE, "555 0100", "2");
        contact("ana Ruiz", Organization.CONTENT_ITEM_TYPE, "Acme", "1");
        contact("Bob Lee", Email.CONTENT_ITEM_TYPE, "bob@lee.org", "1");
        start();
        // Sorted by name ignoring case, so "ana Ruiz" comes before "Bob Lee".
        assertEquals(Arrays.asList("ana Ruiz", "Bob Lee", "Zoe Adams"), names());
        // The filter matches the organization regardless of case, a number typed without its
        // space, and part of an email address.
        filter("ACME");
        assertEquals(Arrays.asList("ana Ruiz"), names());
        filter("5550100");
        assertEquals(Arrays.asList("Zoe Adams"), names());
        filter("lee.org");
        assertEquals(Arrays.asList("Bob Lee"), names());
        // Back with a filter set clears it and restores all three rows instead of finishing the
        // screen.
        activity.onBackPressed();
        Host.settle();
        Host.settle();
        assertEquals(3, list.getCount());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void opensWhenALocalGroupIsListedBeforeTheAccountsGroup() throws Exception {
        // A group with no account is inserted before the account's group; the list must still open
        // and show the contact.
        ContentValues group = new ContentValues();
        group.put(Groups.TITLE, "On this phone");
        cr.insert(Groups.CONTENT_URI, group);
        group.put(Groups.TITLE, "My Contacts");
        group.put(Groups.ACCOUNT_NAME, "user@gmail.com");
        cr.insert(Groups.CONTENT_URI, group);
        contact("Ana Ruiz");
        start();
        assertFalse(activity.isFinishing());
        assertEquals(Arrays.asList("Ana Ruiz"), names());
    }

    @Test
    public void twoContactsWithTheSameNameAreTwoEntriesEvenAfterOneGainsANumber() throws Exception {
        String first = contact("Ana Ruiz", Phone.CONTENT_ITEM_TYPE, "555 0100", "2");
        contact("Ana Ruiz", Email.CONTENT_ITEM_TYPE, "ana@work.org", "2");
        // a number added to the first later (its raw contact has the contact's id on the host)
        row(Long.parseLong(first), Phone.CONTENT_ITEM_TYPE, "555 0111", "1", null);
        start();
        // Same name but different contacts, so both are listed.
        assertEquals(Arrays.asList("Ana Ruiz", "Ana Ruiz"), names());
    }

    @Test
    public void detailsShowTheContactAndATappedNumberIsDialled() throws Exception {
        contact("Ana Ruiz", Phone.CONTENT_ITEM_TYPE, "555 0100", "2", Email.CONTENT_ITEM_TYPE, "ana@ruiz.org", "2");
        start();
        // Registers a dialler so the ACTION_DIAL intent resolves.
        hostApp(Intent.ACTION_DIAL, "tel");
        list.performItemClick(null, 0, 0);
        Host.settle();
        Dialog details = Host.dialog();
        String texts = Host.texts(details.getWindow().getDecorView());
        // Type 2 reads as Mobile for a phone and as Work email for an email.
        assertTrue(texts, texts.contains("Ana Ruiz") && texts.contains("555 0100\nMobile")
                && texts.contains("ana@ruiz.org\nWork email"));
        // Tapping the number dials it with the space removed: tel:5550100.
        pick(details.findViewById(R.id.contacts_ContactDetailList), "555 0100");
        Intent dial = started(activity);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:5550100", dial.getDataString());
    }

    @Test
    public void smsChoosesAmongDistinctNumbersAndEmailGoesToTheOnlyAddress() throws Exception {
        // Three phone rows, but 555 0100 appears twice (types 2 and 3), so the number chooser
        // offers 2 entries.
        contact("Ana Ruiz", Phone.CONTENT_ITEM_TYPE, "555 0100", "2", Phone.CONTENT_ITEM_TYPE, "555 0200", "1",
                Phone.CONTENT_ITEM_TYPE, "555 0100", "3", Email.CONTENT_ITEM_TYPE, "ana@ruiz.org", "1");
        start();
        hostApp(Intent.ACTION_SENDTO, "sms");
        quickMenu(0, R.string.contacts_send_sms);
        ListView numbers = Host.dialog().findViewById(R.id.contacts_ContactDetailList);
        assertEquals(2, numbers.getCount());
        pick(numbers, "555 0200");
        Intent sms = started(activity);
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        // Unlike the dialler, the SMS URI keeps the space, encoded as %20.
        assertEquals("sms:555%200200", sms.getDataString());

        hostApp(Intent.ACTION_SENDTO, "mailto");
        // With a single address no chooser is shown: the address goes in EXTRA_EMAIL and the URI
        // is a bare mailto:.
        quickMenu(0, R.string.contacts_email_contact);
        Intent mail = started(activity);
        assertEquals("mailto:", mail.getDataString());
        assertEquals("ana@ruiz.org", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }

    @Test
    public void addsAContactWithItsPhoneAndAddressThroughTheEditor() throws Exception {
        start();
        // New contact from the toolbar starts the editor, whose intent is then opened by hand.
        quickMenu(-1, R.string.contacts_new_contact);
        Intent add = started(activity);
        MAContactsEditContactActivity editor = open(MAContactsEditContactActivity.class, add);
        ((EditText) editor.findViewById(R.id.contacts_detail_firstname)).setText("Eva");
        ((EditText) editor.findViewById(R.id.contacts_detail_lastname)).setText("Diaz");
        // In each added row, child 0 is the type button and child 1 the value field.
        TableRow phone = addRow(editor.findViewById(R.id.contacts_TableLayoutPhones));
        ((EditText) phone.getChildAt(1)).setText("555 0300");
        click(phone.getChildAt(0));
        pick(Host.dialog().findViewById(R.id.contacts_NumberList), "Mobile");
        TableRow address = addRow(editor.findViewById(R.id.contacts_TableLayoutAddresses));
        click(address.getChildAt(0));
        pick(Host.dialog().findViewById(R.id.contacts_NumberList), "Work address");
        // The address field opens a detail dialog for street and city; saving that dialog writes a
        // one-line summary back into the field.
        click(address.getChildAt(1));
        Dialog detail = Host.dialog();
        ((EditText) detail.findViewById(R.id.contacts_address_street)).setText("Main St 5");
        ((EditText) detail.findViewById(R.id.contacts_address_city)).setText("Madrid");
        click(detail.findViewById(R.id.contacts_button_savechanges));
        assertTrue(((EditText) address.getChildAt(1)).getText().toString().startsWith("Main St 5 Madrid"));
        // Saving the contact finishes the editor with a result that carries the new contact_id.
        click(editor.findViewById(R.id.contacts_button_savechanges));

        assertTrue(editor.isFinishing());
        Intent result = shadowOf(editor).getResultIntent();
        MAContactsContact saved = MAContactsContactAPI.getAPI().getFullyPopulatedContact(result.getStringExtra("contact_id"));
        assertEquals("Eva Diaz", saved.getFirstName() + " " + saved.getLastName());
        // Mobile and Work address are both stored as type 2.
        assertEquals("555 0300 2", saved.getPhone(0).getNumber() + " " + saved.getPhone(0).getType());
        assertEquals("Main St 5 Madrid 2", saved.getAddresses().get(0).getStreet() + " "
                + saved.getAddresses().get(0).getCity() + " " + saved.getAddresses().get(0).getType());
        // Handing the result back to the list makes it show the new contact.
        shadowOf(activity).receiveResult(add, Activity.RESULT_OK, result);
        Host.settle();
        assertEquals(1, list.getCount());
    }

    /** Clicks the add button in the table's header row and returns the new row. */
    private static TableRow addRow(TableLayout table) throws Exception {
        // The header row is child 0 and its first child is the add button; the new row is appended
        // last.
        click(((TableRow) table.getChildAt(0)).getChildAt(0));
        return (TableRow) table.getChildAt(table.getChildCount() - 1);
    }

    @Test
    public void savingWithNoNameSpeaksTheErrorAndStoresNothing() throws Exception {
        // Opened with only a phone number, so the contact has no name.
        MAContactsEditContactActivity editor = open(MAContactsEditContactActivity.class,
                new Intent().putExtra("phone_number", "555 0400"));
        click(editor.findViewById(R.id.contacts_button_savechanges));
        Host.settle();
        assertFalse(editor.isFinishing());
        // Nothing is written, the editor stays open and the error is spoken.
        assertEquals(0, count(RawContacts.CONTENT_URI));
        List<String> spoken = Host.spoken();
        assertTrue(spoken.toString(), spoken.contains(editor.getString(R.string.contacts_error_no_name)));
    }

    @Test
    public void editsTheContactFromItsDetails() throws Exception {
        String id = contact("Ana Ruiz", Phone.CONTENT_ITEM_TYPE, "555 0100", "2");
        start();
        list.performItemClick(null, 0, 0);
        Host.settle();
        // Edit in the details dialog starts the editor with the contact's id.
        click(Host.dialog().findViewById(R.id.contactsview_button_editchanges));
        Intent edit = started(activity);
        assertEquals(id, edit.getStringExtra("contact_id"));
        MAContactsEditContactActivity editor = open(MAContactsEditContactActivity.class, edit);
        assertEquals("Ana", ((EditText) editor.findViewById(R.id.contacts_detail_firstname)).getText().toString());
        ((EditText) editor.findViewById(R.id.contacts_detail_lastname)).setText("Soto");
        // Row 0 of the phone table is the header, so row 1 holds the existing number.
        TableLayout phones = editor.findViewById(R.id.contacts_TableLayoutPhones);
        ((EditText) ((TableRow) phones.getChildAt(1)).getChildAt(1)).setText("555 0111");
        click(editor.findViewById(R.id.contacts_button_savechanges));
        MAContactsContact saved = MAContactsContactAPI.getAPI().getFullyPopulatedContact(id);
        assertEquals("Soto 555 0111", saved.getLastName() + " " + saved.getPhone(0).getNumber());
        // The number is replaced, not added, so there is still one phone.
        assertEquals(1, saved.getPhoneCount());
    }

    @Test
    public void deletesAContactOnlyOnceConfirmed() throws Exception {
        contact("Ana Ruiz", Phone.CONTENT_ITEM_TYPE, "555 0100", "2");
        contact("Bob Lee");
        start();
        quickMenu(0, R.string.contacts_delete_contact);
        // Cancelling the confirmation keeps both contacts.
        click(((AlertDialog) Host.dialog()).getButton(DialogInterface.BUTTON_NEGATIVE));
        assertEquals(2, list.getCount());
        quickMenu(0, R.string.contacts_delete_contact);
        click(((AlertDialog) Host.dialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals(Arrays.asList("Bob Lee"), names());
        // Ana's raw contact and both her data rows are gone; only Bob's raw contact and its name
        // row remain.
        assertEquals(1, count(RawContacts.CONTENT_URI));
        assertEquals(1, count(android.provider.ContactsContract.Data.CONTENT_URI));
    }

    @Test
    public void pickerForPhonesListsOnlyContactsWithOneAndReturnsIt() throws Exception {
        contact("Ana Ruiz", Phone.CONTENT_ITEM_TYPE, "555 0100", "2");
        contact("Bob Lee", Email.CONTENT_ITEM_TYPE, "bob@lee.org", "1");
        contact("Cy Day", Phone.CONTENT_ITEM_TYPE, "555 0300", "1");
        MAContactsPickerActivity picker = picker("phone");
        // Bob has no phone row, so the phone picker leaves him out.
        assertEquals(Arrays.asList("Ana Ruiz", "Cy Day"), names());
        // Position 1 is Cy Day; with one number the picker returns it at once and finishes.
        list.performItemClick(null, 1, 1);
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals("555 0300", shadowOf(picker).getResultIntent().getStringExtra("phone_number"));
    }

    @Test
    public void pickerForEmailsAsksWhichOfSeveral() throws Exception {
        contact("Ana Ruiz", Email.CONTENT_ITEM_TYPE, "ana@ruiz.org", "1", Email.CONTENT_ITEM_TYPE, "ana@work.org", "2");
        MAContactsPickerActivity picker = picker("email");
        list.performItemClick(null, 0, 0);
        Host.settle();
        // With two addresses a chooser opens, and the picker stays open until one is picked.
        assertFalse(picker.isFinishing());
        pick(Host.dialog().findViewById(R.id.contacts_ContactDetailList), "ana@work.org");
        assertEquals("ana@work.org", shadowOf(picker).getResultIntent().getStringExtra("email_address"));
    }

    @Test
    public void pickerWithoutFilterReturnsTheContactId() throws Exception {
        String id = contact("Ana Ruiz");
        // With no filter, the picker returns the same id that contact() read from the provider.
        MAContactsPickerActivity picker = picker(null);
        list.performItemClick(null, 0, 0);
        assertEquals(id, shadowOf(picker).getResultIntent().getStringExtra("contact_id"));
    }
}
