/*
 * Collects dialog text and listeners in a public AlertParams, then turns them into a platform
 * AlertDialog. Callers set the fields of params first, because create reads them only at the
 * moment it runs.
 */
package dialog;

import android.app.AlertDialog;
import android.content.Context;

/** Fills params, then builds the framework's AlertDialog from them. */
public final class AlertBuilder {

    public final AlertParams params;

    public AlertBuilder(Context context) { this.params = new AlertParams(context); }

    public AlertDialog create() {
        // Each call builds a new dialog from the current params, so later changes to params never
        // reach a dialog that has already been created.
        return new AlertDialog.Builder(params.context)
                .setTitle(params.title)
                .setMessage(params.message)
                .setPositiveButton(params.positiveText, params.positiveListener)
                .setNegativeButton(params.negativeText, params.negativeListener)
                .create();
    }
}
