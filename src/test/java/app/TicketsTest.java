/*
 * Robolectric tests of the Lift Tickets page: creating tickets from an eleven-character code typed
 * into a dialog or carried by a mobileticket link, showing an active ticket's QR code, and
 * refusing unknown codes. @Before launches the app, idles two seconds and opens Lift Tickets from
 * the More menu, so every test starts on that list. Rows are read through the page's recycler
 * view. tap() lets 1.1 seconds pass before clicking. typeCode opens the createTicket dialog, fills
 * its field and returns the Create button unpressed, so a test can either click it or check
 * whether it is enabled.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.welriria.activity.TabViewController;
import com.welriria.app.R;
import java.time.Duration;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class TicketsTest {
    // Tickets of the resort's ticket service (stubs/server/feeds/tickets.skiapp.example).
    private static final String DAY_PASS = "48213377150";
    /**
     * This code is known too, but is reported as used.
     */
    private static final String USED_PASS = "48213377151";

    private StandInServer server;
    private ActivityController<TabViewController> controller;
    private TabViewController app;

    @Before
    public void start() throws Exception {
        server = Harness.server();
        controller = Harness.launch();
        app = controller.get();
        // Two idle seconds let the start finish before the More menu is opened.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Harness.openFromMore(app, "Lift Tickets");
    }

    @After
    public void stopServer() {
        Harness.close(controller);
        server.stop();
    }

    private List<String> page() {
        // Texts of every laid-out row of the list, in order.
        return Harness.texts(app.findViewById(R.id.recycler_view));
    }

    private RecyclerView rows() {
        return app.findViewById(R.id.recycler_view);
    }

    /** Taps the row that shows text, a second after the previous tap. */
    private void tap(String text) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        for (int i = 0; i < rows().getChildCount(); i++) {
            // Every child row containing the text is clicked, not only the first; when no row
            // matches, nothing is clicked and no error is raised.
            if (Harness.texts(rows().getChildAt(i)).contains(text)) rows().getChildAt(i).performClick();
        }
        Harness.pump(50);
    }

    /** Taps "Create Ticket From Ticket Code" and types code; the dialog's Create button. */
    private Button typeCode(String code) {
        tap("Create Ticket From Ticket Code");
        // The dialog is found by the fragment tag createTicket; the casts fail if it is not an
        // AlertDialog.
        AlertDialog dialog = (AlertDialog) ((DialogFragment) app.getSupportFragmentManager().findFragmentByTag("createTicket")).getDialog();
        ((EditText) dialog.findViewById(R.id._name)).setText(code);
        return dialog.getButton(AlertDialog.BUTTON_POSITIVE);
    }

    @Test
    public void createTicketWithItsCodeAddsTheTicket() {
        assertTrue(page().contains("Create Ticket From Ticket Code"));
        typeCode(DAY_PASS).performClick();
        Harness.pumpUntil(() -> page().contains("Day Pass\nAlpine Resort [Adult Day Pass]"));
        // The first four texts fix the order: the create row, the Saved Tickets header, the ticket
        // and its status.
        assertEquals(List.of("Create Ticket From Ticket Code", "Saved Tickets", "Day Pass\nAlpine Resort [Adult Day Pass]",
                "Active\nTap to open your Direct-To-Lift code"), page().subList(0, 4));
    }

    @Test
    public void anActiveTicketShowsAQrCodeThatReadsAsItsCode() throws Exception {
        typeCode(DAY_PASS).performClick();
        Harness.pumpUntil(() -> page().contains("Day Pass\nAlpine Resort [Adult Day Pass]"));
        tap("Day Pass\nAlpine Resort [Adult Day Pass]");
        // Tapping an active ticket shows a dialog under the tag showTicket.
        Dialog dialog = ((DialogFragment) app.getSupportFragmentManager().findFragmentByTag("showTicket")).getDialog();
        assertTrue(Harness.texts(dialog.getWindow().getDecorView()).contains("Valid today at all lifts"));
        Bitmap qr = ((BitmapDrawable) ((ImageView) dialog.findViewById(R.id.qrCodeImage)).getDrawable()).getBitmap();
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        // The bitmap's ARGB pixels are copied row by row into an array of width times height.
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)));
        // ZXing binarizes the pixels and decodes the QR code, which must read back as exactly the
        // ticket code.
        assertEquals(DAY_PASS, new QRCodeReader().decode(image).getText());
    }

    @Test
    public void theMobileTicketLinkAddsItsTicket() {
        // Pausing, setting a new intent and resuming models a link arriving while the app is
        // running.
        controller.pause();
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("alpineresort://mobileticket?ticketcode=" + USED_PASS)));
        controller.resume();
        // Waits for the added ticket's Used status to appear in the list.
        Harness.pumpUntil(() -> page().contains("Used"));
        assertTrue(page().contains("3-Day Pass\nAlpine Resort [Child 3-Day Pass]"));
    }

    @Test
    public void onlyACodeOfElevenLettersOrDigitsCanBeCreated() {
        // Ten digits are one too few, so Create stays disabled.
        assertFalse(typeCode("4821337715").isEnabled());
        // Eleven characters, but "-" is neither a letter nor a digit.
        assertFalse(typeCode("4821337715-").isEnabled());
        // Eleven characters mixing digits with upper and lower case letters are accepted.
        assertTrue(typeCode("48213A7715b").isEnabled());
    }

    @Test
    public void aCodeTheServiceDoesNotKnowAddsNothingAndSaysSo() {
        List<String> before = page();
        // Eleven zeros pass the format check, so the request is sent and the service answers that
        // it has no such ticket.
        typeCode("00000000000").performClick();
        Harness.pumpUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && Harness.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("No ticket was found for the code 00000000000."));
        assertTrue(Harness.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("No ticket was found for the code 00000000000."));
        // The list read before the attempt must be unchanged after it.
        assertEquals(before, page());
    }
}
