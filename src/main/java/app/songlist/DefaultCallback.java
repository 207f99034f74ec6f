package app.songlist;

import java.io.Serializable;

//empty listener with a shared instance
public final class DefaultCallback implements e.h.a.b.f_2, Serializable {

    /**
     * Stateless, so one shared instance serves every caller.
     */
    public static final DefaultCallback instance = new DefaultCallback();
}
