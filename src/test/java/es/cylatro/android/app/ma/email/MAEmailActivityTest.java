/*
 * Robolectric tests that drive the email activity end to end against a local GreenMail server and
 * check what it lists, shows, speaks, sends and stores. serve() starts SMTPS and IMAP with a
 * seeded mailbox. It puts a TLS relay in front of IMAP that quotes Gmail's folder names, and
 * points the app at both servers through system properties. open() stores the account in the
 * preferences before building the activity. Helpers then tap rows, pick quick-menu options, fill
 * the editor and poll Host.settle() until rows or server state match. stop() shuts the server and
 * the relay socket after each test.
 */
package es.cylatro.android.app.ma.email;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.icegreen.greenmail.store.MailFolder;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.DummySSLServerSocketFactory;
import com.icegreen.greenmail.util.DummyTrustManager;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;

import es.cylatro.android.host.Host;
import es.cylatro.android.lib.accessibility.optionsmenu.AccessibleOptionsMenu;

import jakarta.mail.Flags;
import jakarta.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF) // the JDK's TLS: Conscrypt refuses GreenMail's server ciphers
public class MAEmailActivityTest {

    /**
     * The account's address, used as GreenMail login and as the app's account name; tests expect
     * it in From and Sender headers and among reply-all recipients.
     */
    private static final String ME = "me@localhost";
    /**
     * Fragment tags looked up with findFragmentByTag to reach the editor and viewer views.
     */
    private static final String EDITOR = "fragment_email_edit";
    private static final String VIEWER = "fragment_email_view";
    /**
     * The folder rows open() waits for: INBOX with the three seeded messages, then the two empty
     * top-level folders; "[Gmail].Drafts" is reached by opening "[Gmail]".
     */
    private static final String[] FOLDERS = {"INBOX (3 unread / 3 messages)", "[Gmail] (0 unread / 0 messages)", "Archive (0 unread / 0 messages)"};
    private GreenMail mail;
    /**
     * The relay's listening socket; closing it in stop() makes accept() throw and ends the relay
     * thread.
     */
    private ServerSocket front;
    private GreenMailUser user;
    /**
     * Kept so a test can notice the controller handing out a new activity instance after the
     * account changes.
     */
    private ActivityController<MAEmailActivity> controller;
    private MAEmailActivity activity;
    private ListView list;

    @Before
    public void serve() throws Exception {
        // the account's IMAP and SMTPS server on loopback (trusted by the client), with Gmail's
        // folders and three messages in INBOX, the newest copied to cat
        mail = new GreenMail(new ServerSetup[] {ServerSetupTest.SMTPS, ServerSetupTest.IMAP});
        mail.start();
        // The password "secret" is what open() stores by default; a different one makes the app's
        // login fail.
        user = mail.setUser(ME, ME, "secret");
        // Drafts saved by the app land in "[Gmail].Drafts", which the app lists as "Drafts" inside
        // "[Gmail]".
        for (String folder : new String[] {"Archive", "[Gmail]", "[Gmail].Drafts"}) {
            mail.getManagers().getImapHostManager().createMailbox(user, folder);
        }
        // Delivered in order, so the store holds Subject i at index i - 1; tests use index 2 for
        // the newest, "Subject 3".
        for (int i = 1; i <= 3; i++) {
            MimeMessage message = GreenMailUtil.createTextEmail(ME, "ann@example.com", "Subject " + i, "Body " + i, ServerSetupTest.SMTPS);
            // Only the newest message has a CC, which reply-all must carry into the editor's CC
            // field.
            if (i == 3) {
                message.addRecipients(jakarta.mail.Message.RecipientType.CC, "cat@example.com");
            }
            user.deliver(message);
        }
        // A default TLS context whose only trust manager is GreenMail's DummyTrustManager, so the
        // client accepts the certificates of GreenMail's SMTPS and of the relay.
        SSLContext trust = SSLContext.getInstance("TLS");
        trust.init(null, new TrustManager[] {new DummyTrustManager()}, null);
        SSLContext.setDefault(trust);
        System.setProperty("email.imap.host", "127.0.0.1");
        // IMAP goes to the relay's TLS port, not to GreenMail's plain IMAP port; relay() also sets
        // the front field that stop() closes.
        System.setProperty("email.imap.port", "" + relay());
        System.setProperty("email.smtp.host", "127.0.0.1");
        System.setProperty("email.smtp.port", "" + mail.getSmtps().getPort());
    }

    @After
    public void stop() throws IOException {
        // Stopping the server first and then the front socket ends both the GreenMail threads and
        // the relay's accept loop.
        mail.stop();
        front.close();
    }

    /**
     * The client's IMAP over TLS, relayed to GreenMail's plain IMAP with the names of Gmail's
     * folders quoted: Gmail takes "[Gmail]" bare, GreenMail only quoted.
     */
    private int relay() throws IOException {
        // Port 0 takes any free port, with a backlog of 5, bound to loopback only.
        front = new DummySSLServerSocketFactory().createServerSocket(0, 5, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            try {
                // Accepts connections until front is closed; each client gets its own plain
                // connection to GreenMail's IMAP.
                while (true) {
                    Socket client = front.accept();
                    Socket server = new Socket(InetAddress.getLoopbackAddress(), mail.getImap().getPort());
                    // Server replies pass through unchanged; only the client's commands are
                    // rewritten, by the second pump.
                    pump(server.getInputStream(), client.getOutputStream(), false);
                    pump(client.getInputStream(), server.getOutputStream(), true);
                }
            } catch (IOException closed) {
                // the test is over
            }
        }).start();
        // The port chosen at bind time, handed to the app through email.imap.port.
        return front.getLocalPort();
    }

    /**
     * Copies one direction of a connection on its own thread; when quote is set, it rewrites each
     * complete line before forwarding it.
     */
    private static void pump(InputStream in, OutputStream out, boolean quote) {
        new Thread(() -> {
            // Closing both streams when either side ends also closes their sockets, so the pump of
            // the other direction finishes too.
            try (in; out) {
                ByteArrayOutputStream line = new ByteArrayOutputStream();
                // With quote false the condition fails before any read and everything goes
                // straight to transferTo; with quote true this loop consumes the stream to EOF.
                for (int b; quote && (b = in.read()) != -1; ) {
                    line.write(b);
                    if (b == '\n') {
                        // ISO-8859-1 maps each byte to one char and back, so other bytes survive;
                        // e.g. a line ending in SELECT [Gmail].Drafts is sent as SELECT
                        // "[Gmail].Drafts", and an already quoted name is not matched because a
                        // quote follows the space.
                        out.write(line.toString(StandardCharsets.ISO_8859_1).replaceAll(" (\\[Gmail\\][^ \r\n]*)", " \"$1\"").getBytes(StandardCharsets.ISO_8859_1));
                        line.reset();
                    }
                }
                in.transferTo(out);
            } catch (IOException closed) {
                // the other side is gone
            }
        }).start();
    }

    /** Starts the app with the account, two messages a group, and waits for the rows it shows first. */
    private void open(String password, Intent intent, String... first) throws Exception {
        // commit() writes synchronously, so the activity sees the account when it is built; a
        // group size of 2 is why a folder shows two messages then "Get more messages".
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("emailprefs_gmail_account_name", ME).putString("emailprefs_gmail_account_password", password)
                .putString("emailprefs_message_group_size", "2").commit();
        Host.prepare();
        // The class name makes the intent explicit for this activity; setup() runs the lifecycle
        // through to resumed.
        controller = Robolectric.buildActivity(MAEmailActivity.class, intent.setClassName(RuntimeEnvironment.getApplication(), MAEmailActivity.class.getName())).setup();
        activity = controller.get();
        list = activity.findViewById(android.R.id.list);
        shows(first);
    }

    private void open() throws Exception {
        // The right password and a plain MAIN intent, so the activity starts at the folder list.
        open("secret", new Intent(Intent.ACTION_MAIN), FOLDERS);
    }

    /** Waits until the rows show these texts: a folder and its counts, a message's sender and subject. */
    private void shows(String... rows) throws Exception {
        // Polls until the rows match or the rounds run out; the assertion afterwards reports the
        // actual rows on a timeout.
        settle(() -> rows().equals(Arrays.asList(rows)));
        assertEquals(Arrays.asList(rows), rows());
    }

    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            // Builds each row through the adapter with no recycled view, so it reads the adapter's
            // current data, not what is on screen.
            View row = list.getAdapter().getView(i, null, list);
            // trim() drops the trailing space of rows with an empty second text, such as "Get more
            // messages".
            rows.add((((TextView) row.findViewById(R.id.email_text1)).getText() + " "
                    + ((TextView) row.findViewById(R.id.email_text2)).getText()).trim());
        }
        return rows;
    }

    private String title() {
        return ((TextView) activity.findViewById(R.id.email_title_text)).getText().toString();
    }

    private void tap(int row) throws Exception {
        // Position and id are both the row index; Host.settle() afterwards lets the app's
        // background work and UI posts run.
        list.performItemClick(null, row, row);
        Host.settle();
    }

    /** Opens the quick menu, on a long-pressed row unless row is -1, and picks an option. */
    private void choose(int row, String option) throws Exception {
        if (row < 0) {
            activity.getAccessibilityInputManager().showQuickMenu();
        } else {
            list.getOnItemLongClickListener().onItemLongClick(list, null, row, row);
        }
        Host.settle();
        ListView options = ((AccessibleOptionsMenu) Host.dialog()).getListView();
        int i = 0;
        // Finds the option by its label, so tests do not depend on the menu's order.
        while (!options.getItemAtPosition(i).toString().equals(option)) {
            i++;
        }
        options.performItemClick(null, i, i);
        Host.settle();
    }

    private Fragment dialog(String tag) {
        // Null when no fragment has that tag, which is how the draft test checks the editor is
        // gone.
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private EditText field(int id) {
        // Only the editor's fields are read or written this way.
        return dialog(EDITOR).getView().findViewById(id);
    }

    private String text(int id) {
        return field(id).getText().toString();
    }

    private void click(String tag, int id) throws Exception {
        dialog(tag).getView().findViewById(id).performClick();
        Host.settle();
    }

    /** The viewer's page once its message is loaded. */
    private String viewed() throws Exception {
        WebView web = dialog(VIEWER).getView().findViewById(R.id.email_view_webview);
        // The shadow records the last data loaded into the WebView; it stays null until the viewer
        // has fetched the message.
        waitFor(() -> shadowOf(web).getLastLoadData() != null);
        return shadowOf(web).getLastLoadData().data;
    }

    /** Checks the message box up and clicks its button. */
    private void answer(String message, int button) throws Exception {
        AlertDialog box = (AlertDialog) Host.dialog();
        assertEquals(message, ((TextView) box.findViewById(android.R.id.message)).getText().toString());
        box.getButton(button).performClick();
        Host.settle();
    }

    private void discard() throws Exception {
        click(EDITOR, R.id.email_edit_discard_button);
        // Discarding asks first; the positive button confirms and closes the editor.
        answer("Discard this email?", DialogInterface.BUTTON_POSITIVE);
    }

    private MailFolder folder(String name) {
        // Reads GreenMail's store directly, so flags and counts are checked without going through
        // the app.
        return mail.getManagers().getImapHostManager().getFolder(user, name);
    }

    private MimeMessage[] received(String address) {
        // Messages GreenMail received over SMTP for recipients matching the argument; tests pass a
        // domain or a whole address.
        return mail.getReceivedMessagesForDomain(address);
    }

    private static void waitFor(BooleanSupplier done) throws Exception {
        // Unlike settle(), which gives up quietly after 100 rounds, this fails the test if the
        // condition still does not hold.
        settle(done);
        assertTrue(done.getAsBoolean());
    }

    private static void settle(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Host.settle();
        }
    }

    @Test
    public void listsTheFoldersWithTheirCountsInboxFirst() throws Exception {
        open();
        assertEquals("Email", title());
        // Moving down and back up makes the first row speak again, so the last spoken text is
        // INBOX's.
        Host.press(list, KeyEvent.KEYCODE_DPAD_DOWN);
        Host.press(list, KeyEvent.KEYCODE_DPAD_UP);
        List<String> spoken = Host.spoken();
        assertTrue(spoken.get(spoken.size() - 1), spoken.get(spoken.size() - 1).startsWith("INBOX, 3 unread of 3 right paren"));
    }

    @Test
    public void opensAFolderNewestFirstGetsMoreAndBackClosesIt() throws Exception {
        open();
        // Row 0 is INBOX; with groups of two, the third row is the "Get more messages" row.
        tap(0);
        shows("ann@example.com Subject 3", "ann@example.com Subject 2", "Get more messages");
        assertEquals("INBOX", title());
        tap(2);
        // Fetching more shows the next group, here only the oldest message remains.
        shows("ann@example.com Subject 1");
        activity.onBackPressed();
        shows(FOLDERS);
        assertEquals("Email", title());
    }

    @Test
    public void getsMoreAfterNewMailAndARefresh() throws Exception {
        open();
        tap(0);
        shows("ann@example.com Subject 3", "ann@example.com Subject 2", "Get more messages");
        user.deliver(GreenMailUtil.createTextEmail(ME, "eve@example.com", "Subject 4", "Body 4", ServerSetupTest.SMTPS));
        Thread.sleep(1100); // the folder asks the server again after a second
        choose(-1, "Refresh");
        // The refresh puts the new message on top and keeps the rows already loaded, so "Get more
        // messages" moves to row 3.
        shows("eve@example.com Subject 4", "ann@example.com Subject 3", "ann@example.com Subject 2", "Get more messages");
        tap(3);
        shows("ann@example.com Subject 1");
    }

    @Test
    public void readingAMessageMarksItSeenThenNextAndPrevious() throws Exception {
        open();
        tap(0);
        shows("ann@example.com Subject 3", "ann@example.com Subject 2", "Get more messages");
        tap(0);
        String page = viewed();
        // The page includes the headers, body and the CC recipient of the newest message.
        assertTrue(page, page.contains("Subject: Subject 3") && page.contains("Body 3") && page.contains("cat@example.com"));
        // Opening the message sets SEEN on the server for the store's index 2, "Subject 3".
        waitFor(() -> folder("INBOX").getMessages().get(2).isSet(Flags.Flag.SEEN));
        click(VIEWER, R.id.email_view_next_button);
        // Next moves to the older message, previous back to the newer one.
        assertTrue(viewed().contains("Body 2"));
        click(VIEWER, R.id.email_view_previous_button);
        assertTrue(viewed().contains("Body 3"));
    }

    @Test
    public void showsTheTextOfAMessageWithAnAttachment() throws Exception {
        MimeMessage message = GreenMailUtil.createTextEmail(ME, "ann@example.com", "Map", "", ServerSetupTest.SMTPS);
        // Replaces the plain body with a multipart holding a text part and a PDF attachment; the
        // viewer must show the text part.
        message.setContent(GreenMailUtil.createMultipartWithAttachment("See the map", new byte[] {1, 2}, "application/pdf", "map.pdf", "Map"));
        message.saveChanges();
        user.deliver(message);
        // Delivered before the app starts, so INBOX counts four unread messages.
        open("secret", new Intent(Intent.ACTION_MAIN), "INBOX (4 unread / 4 messages)", FOLDERS[1], FOLDERS[2]);
        tap(0);
        shows("ann@example.com Map", "ann@example.com Subject 3", "Get more messages");
        tap(0);
        String page = viewed();
        assertTrue(page, page.contains("See the map"));
    }

    @Test
    public void composesPicksAContactAndSends() throws Exception {
        open();
        choose(-1, "New email");
        field(R.id.email_edit_to).setText("bob@example.org");
        click(EDITOR, R.id.email_edit_add_recipient_button);
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("es.cylatro.android.app.ma.contacts.MAContactsPickerActivity", picker.intent.getComponent().getClassName());
        assertEquals("email", picker.intent.getStringExtra("filter"));
        // The picker's address is appended to the To field with a comma after the typed one.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putExtra("email_address", "carol@example.org"));
        assertEquals("bob@example.org,carol@example.org", text(R.id.email_edit_to));
        field(R.id.email_edit_subject).setText("Hello");
        field(R.id.email_edit_body).setText("Hi both");
        click(EDITOR, R.id.email_edit_send_button);
        // One copy per recipient, two in all at example.org.
        waitFor(() -> received("example.org").length == 2);
        MimeMessage sent = received("carol@example.org")[0];
        assertEquals("Hello", sent.getSubject());
        assertEquals("Hi both", GreenMailUtil.getBody(sent));
        assertEquals(ME, sent.getHeader("Sender", null));
        assertEquals("bob@example.org, carol@example.org", sent.getHeader("To", null));
    }

    @Test
    public void addsCCFromTheQuickMenuAndSendsToIt() throws Exception {
        open();
        choose(-1, "New email");
        choose(-1, "Add CC/BCC");
        field(R.id.email_edit_to).setText("bob@example.org");
        field(R.id.email_edit_cc).setText("cat@example.org");
        field(R.id.email_edit_subject).setText("Hello");
        field(R.id.email_edit_body).setText("Hi");
        click(EDITOR, R.id.email_edit_send_button);
        // Only the To and CC recipients are counted, both at example.org.
        waitFor(() -> received("example.org").length == 2); // a copy for each recipient
        assertEquals("cat@example.org", received("cat@example.org")[0].getHeader("Cc", null));
    }

    @Test
    public void sendingChecksTheRecipientsFirst() throws Exception {
        open();
        choose(-1, "New email");
        click(EDITOR, R.id.email_edit_send_button);
        // Checks run in turn: no recipient, then an invalid one ("bob" without a domain), then
        // empty subject and body, which only asks before sending.
        answer("The email needs at least one valid recipient", DialogInterface.BUTTON_POSITIVE);
        field(R.id.email_edit_to).setText("Bob <bob@example.org>; bob");
        click(EDITOR, R.id.email_edit_send_button);
        answer("These recipients are not valid: bob", DialogInterface.BUTTON_POSITIVE);
        field(R.id.email_edit_to).setText("Bob <bob@example.org>");
        click(EDITOR, R.id.email_edit_send_button);
        answer("These fields are empty: Subject, Message text. Send anyway?", DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> received("bob@example.org").length == 1);
    }

    @Test
    public void aSendThatFailsShowsTheEditorAgain() throws Exception {
        open();
        choose(-1, "New email");
        field(R.id.email_edit_to).setText("bob@example.org");
        // Sending fails with nothing listening, and the editor must be shown again.
        System.setProperty("email.smtp.port", "1"); // nothing listens there
        click(EDITOR, R.id.email_edit_send_button);
        answer("These fields are empty: Subject, Message text. Send anyway?", DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> dialog(EDITOR) != null && dialog(EDITOR).isVisible());
    }

    @Test
    public void repliesRepliesAllForwardsAndOpensFromAnIntentFilledIn() throws Exception {
        // A "to" extra opens the editor at once with that recipient; discarding it returns to the
        // folder list.
        open("secret", new Intent(Intent.ACTION_MAIN).putExtra("to", "dan@example.org"), FOLDERS);
        assertEquals("dan@example.org", text(R.id.email_edit_to));
        discard();
        tap(0);
        shows("ann@example.com Subject 3", "ann@example.com Subject 2", "Get more messages");
        tap(0);
        viewed();
        click(VIEWER, R.id.email_view_reply_all_button);
        // Reply-all keeps the sender and the other To address, here the account itself, and moves
        // the CC across.
        assertEquals("ann@example.com, me@localhost", text(R.id.email_edit_to));
        assertEquals("cat@example.com", text(R.id.email_edit_cc));
        assertEquals("Re: Subject 3", text(R.id.email_edit_subject));
        discard();
        tap(0);
        viewed();
        click(VIEWER, R.id.email_view_forward_button);
        assertEquals("", text(R.id.email_edit_to));
        // Forward keeps the subject as it is and copies the body, leaving To empty.
        assertEquals("Subject 3", text(R.id.email_edit_subject));
        assertEquals("Body 3", text(R.id.email_edit_body));
        discard();
        tap(0);
        viewed();
        click(VIEWER, R.id.email_view_reply_button);
        assertEquals("ann@example.com", text(R.id.email_edit_to));
        field(R.id.email_edit_body).setText("Thanks");
        click(EDITOR, R.id.email_edit_send_button);
        waitFor(() -> received("ann@example.com").length == 1);
        assertEquals("Re: Subject 3", received("ann@example.com")[0].getSubject());
    }

    @Test
    public void savesADraftThenEditsAndDiscardsIt() throws Exception {
        open();
        choose(-1, "New email");
        field(R.id.email_edit_to).setText("bob@example.org");
        field(R.id.email_edit_subject).setText("Plan");
        field(R.id.email_edit_body).setText("Draft body");
        click(EDITOR, R.id.email_edit_save_as_draft_button);
        // The draft is stored in "[Gmail].Drafts" with the DRAFT flag and the account as sender.
        waitFor(() -> folder("[Gmail].Drafts").getMessageCount() == 1);
        assertTrue(folder("[Gmail].Drafts").getMessages().get(0).isSet(Flags.Flag.DRAFT));
        assertEquals(ME, folder("[Gmail].Drafts").getMessages().get(0).getMimeMessage().getHeader("From", null));
        // Row 1 is "[Gmail]", whose only child listed is Drafts.
        tap(1);
        shows("Drafts (1 unread / 1 messages)");
        tap(0);
        shows(ME + " Plan");
        // Opening a draft puts it back in the editor with its recipient, subject and body.
        tap(0);
        assertEquals("bob@example.org", text(R.id.email_edit_to));
        assertEquals("Plan", text(R.id.email_edit_subject));
        assertEquals("Draft body", text(R.id.email_edit_body));
        discard();
        assertNull(dialog(EDITOR));
    }

    @Test
    public void aDraftThatCannotBeBuiltIsSpokenAsNotSaved() throws Exception {
        open();
        choose(-1, "New email");
        // An unclosed angle bracket keeps the draft from being built, so the app speaks an error
        // and stores nothing.
        field(R.id.email_edit_to).setText("Bob <bob@example.org");
        click(EDITOR, R.id.email_edit_save_as_draft_button);
        waitFor(() -> Host.spoken().contains(activity.getString(R.string.email_error_saving_draft)));
        assertEquals(0, folder("[Gmail].Drafts").getMessageCount());
    }

    @Test
    public void forwardsAndReopensADraftWithItsLines() throws Exception {
        // A fourth, two-line message delivered before the app starts becomes the newest row.
        user.deliver(GreenMailUtil.createTextEmail(ME, "ann@example.com", "Meet", "Shall we meet at noon?\nBring the map.", ServerSetupTest.SMTPS));
        open("secret", new Intent(Intent.ACTION_MAIN), "INBOX (4 unread / 4 messages)", FOLDERS[1], FOLDERS[2]);
        tap(0);
        shows("ann@example.com Meet", "ann@example.com Subject 3", "Get more messages");
        tap(0);
        viewed();
        click(VIEWER, R.id.email_view_forward_button);
        assertEquals("Shall we meet at noon?\nBring the map.", text(R.id.email_edit_body));
        field(R.id.email_edit_to).setText("bob@example.org");
        click(EDITOR, R.id.email_edit_save_as_draft_button);
        waitFor(() -> folder("[Gmail].Drafts").getMessageCount() == 1);
        activity.onBackPressed();
        // Reading "Meet" left three of the four INBOX messages unread.
        shows("INBOX (3 unread / 4 messages)", FOLDERS[1], FOLDERS[2]);
        tap(1);
        shows("Drafts (1 unread / 1 messages)");
        tap(0);
        shows(ME + " Meet");
        tap(0);
        assertEquals("Shall we meet at noon?\nBring the map.", text(R.id.email_edit_body).replace("\r", "")); // stored with MIME's CRLF
    }

    @Test
    public void marksReadAndUnreadDeletesTheLongPressedRowAndRefreshes() throws Exception {
        open();
        tap(0);
        shows("ann@example.com Subject 3", "ann@example.com Subject 2", "Get more messages");
        // Row 0 is "Subject 3", the store's index 2; row 1 is "Subject 2", index 1.
        choose(0, "Mark as read");
        assertTrue(folder("INBOX").getMessages().get(2).isSet(Flags.Flag.SEEN));
        choose(0, "Mark as unread");
        assertTrue(!folder("INBOX").getMessages().get(2).isSet(Flags.Flag.SEEN));
        choose(1, "Delete email");
        // The deleted row leaves the list and the message is flagged DELETED on the server.
        shows("ann@example.com Subject 3", "Get more messages");
        assertTrue(folder("INBOX").getMessages().get(1).isSet(Flags.Flag.DELETED));
        user.deliver(GreenMailUtil.createTextEmail(ME, "eve@example.com", "Subject 4", "Body 4", ServerSetupTest.SMTPS));
        Thread.sleep(1100); // the folder asks the server again after a second
        choose(-1, "Refresh");
        shows("eve@example.com Subject 4", "ann@example.com Subject 3", "Get more messages");
    }

    @Test
    public void accountSettingsReconnectWithTheNewAccount() throws Exception {
        // The wrong password leaves a single row with the connection error.
        open("wrong", new Intent(Intent.ACTION_MAIN), "Could not connect Check the account in the settings");
        // Tapping the error row opens the options menu, from which Settings is picked.
        tap(0);
        ListView options = ((AccessibleOptionsMenu) Host.dialog()).getListView();
        int settings = 0;
        while (!options.getItemAtPosition(settings).toString().equals("Settings")) {
            settings++;
        }
        options.performItemClick(null, settings, settings);
        Host.settle();
        View login = dialog("fragment_view_emailprefs").getView();
        EditText email = login.findViewById(R.id.email);
        // An address without a domain is refused with an error on the field and no sign-in.
        email.setText("me");
        login.findViewById(R.id.email_sign_in_button).performClick();
        assertNotNull(email.getError());
        email.setText(ME);
        ((EditText) login.findViewById(R.id.password)).setText("secret");
        login.findViewById(R.id.email_sign_in_button).performClick();
        // A successful sign-in recreates the activity, so the controller returns a new instance
        // whose list must be fetched again.
        waitFor(() -> controller.get() != activity);
        activity = controller.get();
        list = activity.findViewById(android.R.id.list);
        shows(FOLDERS);
    }
}
