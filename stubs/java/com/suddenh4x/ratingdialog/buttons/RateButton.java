// Stand-in for the rating-dialog library's dialog button: no registry serves the library here.
package com.suddenh4x.ratingdialog.buttons;

public class RateButton {

    public int textId;
    public RateDialogClickListener rateDialogClickListener;

    public RateButton(int textId, RateDialogClickListener rateDialogClickListener) {
        this.textId = textId;
        this.rateDialogClickListener = rateDialogClickListener;
    }
}
