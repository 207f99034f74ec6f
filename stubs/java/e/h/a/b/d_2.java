// Stand-in for the rating-dialog library's feedback listener: no registry serves the library here.
package e.h.a.b;

public interface d_2 {

    // called with the text sent from the feedback field
    void k(String feedback);
}
