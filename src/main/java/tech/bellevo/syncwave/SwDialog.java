package tech.bellevo.syncwave;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import java.util.Locale;

/**
 * Dialog builder that restyles the dialog to the app palette (themed surface, accent positive
 * action, destructive positive action in the "bad" color, muted other buttons) and shows it
 * through {@link Immersive}.
 */
final class SwDialog extends com.google.android.material.dialog.MaterialAlertDialogBuilder {
    private final Context ctx;

    public SwDialog(Context context) {
        super(context);
        ctx = context;
    }

    /**
     * Builds the dialog and restyles its window background, title, message and all three buttons
     * before returning it.
     */
    @Override
    public androidx.appcompat.app.AlertDialog create() {
        androidx.appcompat.app.AlertDialog dialog = super.create();
        // Runs before the view lookups below so the dialog's views exist when they are searched.
        // Each lookup is still null-checked.
        dialog.create();
        Ui ui = new Ui(ctx);
        Window window = dialog.getWindow();
        if (window != null) {
            Drawable panel = ui.round(ui.bg, 20.0F, ui.line);
            // Inset the panel so the dialog stands off the screen edges.
            window.setBackgroundDrawable(new InsetDrawable(panel, ui.px(24.0F)));
        }
        TextView title = (TextView) dialog.findViewById(2131361863);
        if (title != null) title.setTextColor(ui.text);
        TextView message = (TextView) dialog.findViewById(android.R.id.message);
        if (message != null) message.setTextColor(ui.muted);
        paint(dialog.getButton(DialogInterface.BUTTON_POSITIVE), ui, true);
        paint(dialog.getButton(DialogInterface.BUTTON_NEGATIVE), ui, false);
        paint(dialog.getButton(DialogInterface.BUTTON_NEUTRAL), ui, false);
        return dialog;
    }

    /** Colors a button: the primary one in ui.bad for a delete/remove/end/exit label, else ui.accent; others in ui.muted. */
    private static void paint(Button button, Ui ui, boolean primary) {
        // Absent or GONE buttons are left alone.
        if (button == null || button.getVisibility() == View.GONE) return;
        // Locale.ROOT keeps the prefix match independent of the device language. For example,
        // "Delete all" lowercases to "delete all", so a primary button with that label gets
        // ui.bad.
        String label = String.valueOf(button.getText()).toLowerCase(Locale.ROOT);
        boolean destructive = label.startsWith("delete") || label.startsWith("remove")
                || label.startsWith("end") || label.startsWith("exit");
        button.setTextColor(primary ? (destructive ? ui.bad : ui.accent) : ui.muted);
    }

    /**
     * Goes through create() so the restyling always applies before the dialog is displayed.
     */
    @Override
    public androidx.appcompat.app.AlertDialog show() {
        androidx.appcompat.app.AlertDialog dialog = create();
        Immersive.show(dialog);
        return dialog;
    }
}
