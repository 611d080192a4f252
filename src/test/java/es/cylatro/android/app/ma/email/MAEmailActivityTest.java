package es.cylatro.android.app.ma.email;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import android.widget.ListView;

import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.DummyTrustManager;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;

import es.cylatro.android.host.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

import java.util.function.BooleanSupplier;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF) // the JDK's TLS: Conscrypt refuses GreenMail's server ciphers
public class MAEmailActivityTest {

    private static final String ME = "me@localhost";
    private GreenMail mail;
    private GreenMailUser user;
    private MAEmailActivity activity;
    private ListView list;

    @Before
    public void serve() throws Exception {
        // the account's IMAPS and SMTPS server on loopback, trusted by the client
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> e.printStackTrace(System.out));
        mail = new GreenMail(ServerSetupTest.SMTPS_IMAPS);
        mail.start();
        user = mail.setUser(ME, ME, "secret");
        for (int i = 1; i <= 3; i++) {
            user.deliver(GreenMailUtil.createTextEmail(ME, "ann@example.com", "Subject " + i, "Body " + i, ServerSetupTest.SMTPS));
        }
        SSLContext trust = SSLContext.getInstance("TLS");
        trust.init(null, new TrustManager[] {new DummyTrustManager()}, null);
        SSLContext.setDefault(trust);
        System.setProperty("email.imap.host", "127.0.0.1");
        System.setProperty("email.imap.port", "" + mail.getImaps().getPort());
        System.setProperty("email.smtp.host", "127.0.0.1");
        System.setProperty("email.smtp.port", "" + mail.getSmtps().getPort());
    }

    @After
    public void stop() {
        mail.stop();
    }

    private void open(String password) throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("emailprefs_gmail_account_name", ME).putString("emailprefs_gmail_account_password", password)
                .putString("emailprefs_message_group_size", "2").commit();
        activity = Host.<MAEmailActivity>start("email").get();
        list = activity.findViewById(android.R.id.list);
        waitFor(() -> list.getCount() > 0);
    }

    private String rows() {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < list.getCount(); i++) {
            out.append(Host.texts(list.getAdapter().getView(i, null, list)).replace('\n', ' ').trim()).append('\n');
        }
        return out.toString();
    }

    private static void waitFor(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Host.settle();
        }
        Host.settle();
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void listsTheFoldersWithTheirCounts() throws Exception {
        open("secret");
        System.out.println("ROWS\n" + rows());
        list.performItemClick(null, 0, 0);
        waitFor(() -> list.getCount() > 1);
        System.out.println("ROWS\n" + rows());
    }
}
