// Stand-in for the rating-dialog library's feedback listener: no registry serves the library here.
package com.suddenh4x.ratingdialog.buttons;

public interface CustomFeedbackButtonClickListener {

    // called with the text sent from the feedback field
    void onClick(String userFeedbackText);
}
