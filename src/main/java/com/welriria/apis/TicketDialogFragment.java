/*
 * Displays a ticket's code as a full-screen QR dialog. onCreate looks the ticket up from the
 * "ticketID" argument. onCreateDialog marks the activity window secure, raises its brightness to
 * maximum and fills the dialog views. onStart stretches the dialog over a dark background, and
 * onDestroy clears the secure flag and restores system brightness. The window changes apply to the
 * activity, so they last until this fragment is destroyed.
 */
package com.welriria.apis;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.util.EnumMap;

import app.core2.MainApplication;
import app.core2.TicketManager;
import app.main.MainActivity;
import tickets.Ticket;

public class TicketDialogFragment extends DialogFragment {

    public Ticket ticket;
    public MainActivity activity;

    @Override
    public final void onCreate(Bundle instance) {
        super.onCreate(instance);
        // The "ticketID" argument is used as an index into the manager's ticket list, so the
        // fragment must be created with arguments holding that int.
        this.ticket = (Ticket) TicketManager.getInstance().tickets.get(getArguments().getInt("ticketID"));
        this.activity = (MainActivity) getActivity();
    }

    @Override
    public final Dialog onCreateDialog(Bundle instance) {
        // FLAG_SECURE keeps the window out of screenshots and the recent-apps preview while the
        // code is shown.
        this.activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);

        WindowManager.LayoutParams winParams = this.activity.getWindow().getAttributes();
        // 1f is full brightness for this window.
        winParams.screenBrightness = 1f;
        this.activity.getWindow().setAttributes(winParams);

        LayoutInflater inflater = this.activity.getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_qr_code, null);
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this.activity,
                R.style.Theme_AppCompat_Dialog_Alert);
        builder.setView(view).setPositiveButton("Done", new AlertClickListener(9));
        androidx.appcompat.app.AlertDialog dialog = builder.create();
        ImageView logo = view.findViewById(R.id.resortLogo);
        ImageView qrCode = view.findViewById(R.id.qrCodeImage);
        TextView infoText = view.findViewById(R.id.infoText);
        TextView codeText = view.findViewById(R.id.codeText);
        TextView title = view.findViewById(R.id.ticketTitle);
        TextView centerText = view.findViewById(R.id.centerText);
        TextView codeNumberText = view.findViewById(R.id.codeNumberText);
        infoText.setText("Go to gondola and present this code to attendant");

        codeText.setText(ticket.getCodeText());
        title.setText(ticket.getTitle());
        logo.setImageResource(R.mipmap.ic_launcher);
        // Render the ticket's code number as a QR bitmap
        Bitmap bitmap = null;
        try {
            // Side length in pixels is 280 scaled by display density, for example 560 at density
            // 2.
            int dim = (int) (280 * MainApplication.density);
            EnumMap hints = new EnumMap(com.google.zxing.EncodeHintType.class);
            // A margin of 1 leaves only a narrow quiet zone around the code.
            hints.put(com.google.zxing.EncodeHintType.MARGIN, 1);
            com.google.zxing.common.BitMatrix matrix = new com.google.zxing.qrcode.QRCodeWriter().encode(ticket.codeNumber, com.google.zxing.BarcodeFormat.QR_CODE, dim, dim, hints);
            bitmap = Bitmap.createBitmap(dim, dim, Bitmap.Config.RGB_565);
            for (int x = 0; x < dim; x++) {
                for (int y = 0; y < dim; y++) {
                    // Copies the matrix into the bitmap one pixel at a time, black for set modules
                    // and white otherwise.
                    bitmap.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
                }
            }
        } catch (Exception e) {}

        // If encoding threw, the bitmap is still null and the image view is cleared.
        qrCode.setImageBitmap(bitmap);
        centerText.setText(ticket.centerText);
        codeNumberText.setText(ticket.codeNumber);

        return dialog;
    }

    @Override
    public final void onDestroy() {
        // setFlags with a value of 0 and the FLAG_SECURE mask clears only the secure bit and
        // leaves other window flags unchanged.
        this.activity.getWindow().setFlags(0, WindowManager.LayoutParams.FLAG_SECURE);
        WindowManager.LayoutParams winParams = this.activity.getWindow().getAttributes();
        // -1f hands brightness control back to the system setting.
        winParams.screenBrightness = -1f;
        this.activity.getWindow().setAttributes(winParams);
        super.onDestroy();
    }

    @Override
    public final void onStart() {
        super.onStart();
        MainApplication.logScreenView("Action", "Tickets: display code");
        // getDialog is available here because onCreateDialog has already run. The dialog fills the
        // screen over a dark gray window background.
        getDialog().getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.DKGRAY));
    }
}
