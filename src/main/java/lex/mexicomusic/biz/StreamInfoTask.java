package lex.mexicomusic.biz;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Reads a live stream's info from the SHOUTCAST status page beside it: for the stream
 * "http://host:8000/live" that is "http://host:8000/7.html", whose body is
 * current,status,peak,max,unique,bitrate,song title. The song title may itself hold commas.
 * An unreachable server or a body that does not parse gives TrackInfo.none().
 */
class StreamInfoTask extends TrackInfoTask<String> {

    StreamInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        HttpURLConnection connection = null;
        try {
            URL streamUrl = new URL(uris[0]);
            URL statusUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(),
                    streamUrl.getPort(), "/7.html");
            connection = (HttpURLConnection) statusUrl.openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            // A SHOUTCAST v1 server answers 7.html with the stream itself unless the client
            // looks like a browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return TrackInfo.none();
            }
            return parse(readBody(connection.getInputStream()));
        } catch (IOException e) {
            return TrackInfo.none();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String readBody(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }

    /**
     * Tags are stripped and the text split at the first six commas. For example
     * "&lt;html&gt;&lt;body&gt;3,1,5,100,4,128,Band - Song, live&lt;/body&gt;&lt;/html&gt;" gives
     * 3 listeners, status 1, peak 5, max 100, 4 unique, 128 kbit/s and "Band - Song, live".
     */
    private static TrackInfo parse(String html) {
        String[] parts = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (parts.length < 7) {
            return TrackInfo.none();
        }
        try {
            return new TrackInfo(
                    Integer.parseInt(parts[0].trim()),
                    Integer.parseInt(parts[1].trim()),
                    Integer.parseInt(parts[2].trim()),
                    Integer.parseInt(parts[3].trim()),
                    Integer.parseInt(parts[4].trim()),
                    Integer.parseInt(parts[5].trim()),
                    parts[6].trim());
        } catch (NumberFormatException e) {
            return TrackInfo.none();
        }
    }
}
