package free.musicplayer.droidx.musicloops.utils;

import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.ID3v24Tag;
import com.mpatric.mp3agic.InvalidDataException;
import com.mpatric.mp3agic.Mp3File;
import com.mpatric.mp3agic.NotSupportedException;
import com.mpatric.mp3agic.UnsupportedTagException;

import free.musicplayer.droidx.musicloops.model.Song;

import java.io.File;
import java.io.IOException;

/**
 * Writes song details into the track's mp3 file.
 */
public class MusicUtility {

    /**
     * Sets the song's title and artist in the ID3v2 tag of its file (a new tag when it has none),
     * keeping the other tags and the audio. The file is saved to a temp file beside it, which then
     * replaces the original.
     */
    public static void updateSongInfo(Song song)
            throws InvalidDataException, UnsupportedTagException, NotSupportedException, IOException {
        File file = song.getSongFile();
        Mp3File mp3File = new Mp3File(file.getPath());

        ID3v2 tag = mp3File.hasId3v2Tag() ? mp3File.getId3v2Tag() : new ID3v24Tag();
        tag.setTitle(song.getTitle());
        tag.setArtist(song.getArtist());
        mp3File.setId3v2Tag(tag);

        File temp = new File(file.getParentFile(), file.getName() + ".tmp");
        mp3File.save(temp.getPath());
        if (!file.delete() || !temp.renameTo(file)) {
            throw new IOException("Cannot replace " + file.getPath());
        }
    }
}
