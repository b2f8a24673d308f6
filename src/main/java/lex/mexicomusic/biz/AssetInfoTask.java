package lex.mexicomusic.biz;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the title of an asset track from the media itself. The task owns the descriptor it is
 * executed with and closes it. No readable title gives TrackInfo.none().
 */
class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {

    AssetInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... descriptors) {
        AssetFileDescriptor descriptor = descriptors[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(descriptor.getFileDescriptor(),
                    descriptor.getStartOffset(), descriptor.getLength());
            return FileInfoTask.readMetadata(retriever);
        } catch (RuntimeException e) {
            // setDataSource throws when the media cannot be read
            return TrackInfo.none();
        } finally {
            try {
                retriever.release();
                descriptor.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
