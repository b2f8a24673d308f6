package lex.mexicomusic.biz;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the title of a track that is a file path or an http(s) address
 * from the media itself. No readable metadata gives TrackInfo.none().
 */
class FileInfoTask extends TrackInfoTask<String> {

    FileInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        String uri = uris[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (uri.startsWith("http://") || uri.startsWith("https://")) {
                retriever.setDataSource(uri, new HashMap<String, String>());
            } else {
                retriever.setDataSource(uri);
            }
            return readMetadata(retriever);
        } catch (RuntimeException e) {
            // setDataSource throws when the media cannot be read
            return TrackInfo.none();
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The retriever's data source must be set. Gives TrackInfo.none() when the media has
     * no title.
     */
    static TrackInfo readMetadata(MediaMetadataRetriever retriever) {
        String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        if (title == null) {
            return TrackInfo.none();
        }
        return new TrackInfo(title);
    }
}
