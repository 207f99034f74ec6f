package app.songlist;

//one song of the list
public final class SongItem {

    public int seqNo;
    // mastermusicsorting's songorder, and mastermusicfavourite's favsongorder
    public int songOrder, favSongOrder;
    // the text "true" or "false"
    public String favourite;
    public String title, description, album, year, path, lyric, isAdmob, lyricEnglish, songDuration;
}
