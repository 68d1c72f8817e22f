/*
 * Pairs a button label with an AsyncTask, and wraps the task in a click listener so that a dialog
 * click runs the task.
 */
package au.gov.melmerix.authenticator;

import android.content.DialogInterface;
import android.os.AsyncTask;

public class DialogButton  {
    String buttonText;
    final AsyncTask clickEvent;
    DialogInterface.OnClickListener onClickEvent;

    public DialogButton(String _buttonText, AsyncTask _clickEvent){
        this.buttonText = _buttonText;
        this.clickEvent = _clickEvent;
        this.onClickEvent = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // The dialog is passed as the task's only parameter. An AsyncTask instance can be
                // executed only once.
                clickEvent.execute(dialog);
            }
        };
    }
}
