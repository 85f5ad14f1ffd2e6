package ru.selnetec.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * A yes/no question dialog. Null button texts fall back to the system OK and Cancel.
 */
public class MtsDialog {

    public interface MtsDialogListener {
        void mtsDialogYes();

        void mtsDialogNo();
    }

    public static void showOkCancelDialog(Context context, String title, String message,
                                          String okText, String cancelText,
                                          final MtsDialogListener listener) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(okText != null ? okText : context.getString(android.R.string.ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (listener != null) listener.mtsDialogYes();
                            }
                        })
                .setNegativeButton(cancelText != null ? cancelText : context.getString(android.R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (listener != null) listener.mtsDialogNo();
                            }
                        })
                .show();
    }
}
