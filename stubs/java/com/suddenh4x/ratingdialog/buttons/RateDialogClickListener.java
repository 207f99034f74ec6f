// Stand-in for the rating-dialog library's never-button listener: no registry serves the library here.
package com.suddenh4x.ratingdialog.buttons;

import android.content.DialogInterface;

public interface RateDialogClickListener {

    // called when the never button is clicked
    default void onClick(DialogInterface dialog) {
    }
}
