/*
 * Callback that reports which alert dialog button was pressed, for which tag, with any typed or
 * checkbox input.
 */
package gr.brinetra.flexhibition.Utilities;

import android.content.DialogInterface;

public interface AlertDialogDelegate {
    void alertDialogFinished(DialogInterface dialog, int tag, Boolean buttonIsPositive, Boolean buttonIsNeutral, String userInput);
}
