package lex.mexicomusic.biz;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Sets a playlist track as the ringtone, notification or alarm sound. The track (an asset under
 * the playlist folder, or a local file) is copied to the shared folder for that sound type, added
 * to the media store and made the default sound. RINGTONE_SET is broadcast locally when done,
 * ERROR when any step fails.
 */
public class SetRingtoneService extends IntentService {

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action = "lex.mexicomusic.biz.SetRingtoneService.ERROR";
        try {
            AudioItem item = intent.getParcelableExtra("lex.mexicomusic.biz.SetRingtoneService.AUDIO_ITEM");
            String folder = intent.getStringExtra("lex.mexicomusic.biz.SetRingtoneService.AUDIO_FOLDER");
            int type = intent.getIntExtra("lex.mexicomusic.biz.SetRingtoneService.RINGTONE_TYPE",
                    RingtoneManager.TYPE_RINGTONE);
            String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : Environment.DIRECTORY_RINGTONES;
            String name;
            InputStream in;
            if (item.isAsset()) {
                // Same asset path as the track-info dialog: no folder means the uri alone.
                String path = folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri;
                in = getAssets().open(path);
                name = new File(item.uri).getName();
            } else {
                File source = new File(item.uri.startsWith("file:") ? Uri.parse(item.uri).getPath() : item.uri);
                in = new FileInputStream(source);
                name = source.getName();
            }
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                    name.substring(name.lastIndexOf('.') + 1).toLowerCase());
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            Uri uri;
            OutputStream out;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // From Android 10 the media store makes the shared file itself, in the folder
                // named by RELATIVE_PATH, and refuses a DATA path.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                out = getContentResolver().openOutputStream(uri);
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                dir.mkdirs();
                File target = new File(dir, name);
                values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
                uri = getContentResolver().insert(
                        MediaStore.Audio.Media.getContentUriForPath(target.getAbsolutePath()), values);
                out = new FileOutputStream(target);
            }
            try (InputStream input = in; OutputStream output = out) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = input.read(buffer)) != -1) {
                    output.write(buffer, 0, count);
                }
            }
            if (uri != null) {
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                action = "lex.mexicomusic.biz.SetRingtoneService.RINGTONE_SET";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action));
    }
}
