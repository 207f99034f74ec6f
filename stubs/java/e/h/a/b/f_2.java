// Stand-in for the rating-dialog library's never-button listener: no registry serves the library here.
package e.h.a.b;

import android.content.DialogInterface;

public interface f_2 {

    // called when the never button is clicked
    default void a(DialogInterface dialog) {
    }
}
