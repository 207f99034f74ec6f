// Stand-in for the rating-dialog library's dialog button: no registry serves the library here.
package e.h.a.b;

public class e_2 {

    public int textId;
    public f_2 listener;

    public e_2(int textId, f_2 listener) {
        this.textId = textId;
        this.listener = listener;
    }
}
