package com.mivorio.dev230101.app214346;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the status page "/7.html" of the SHOUTcast server of the stream given as the one
 * parameter. Its body is one line "current,status,peak,max,unique,bitrate,songtitle". Any
 * failure gives TrackInfo.empty().
 */
public class ShoutcastInfoTask extends TrackInfoTask<String> {

    private static final int TIMEOUT_MS = 10000;

    public ShoutcastInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    protected TrackInfo doInBackground(String... params) {
        HttpURLConnection connection = null;
        try {
            URL url = new URL(new URL(params[0]), "/7.html");
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // The server sends the stream itself, not the page, to a client that is not a browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int count;
            while ((count = in.read(buffer)) != -1 && page.size() < 8192) {
                page.write(buffer, 0, count);
            }
            in.close();
            return parse(page.toString("UTF-8"));
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            return TrackInfo.empty();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Reads the figures from the status page: the text without its tags, split at the first six
     * commas (the song title may hold commas). A page with fewer than seven fields, or figures
     * that are not numbers, gives TrackInfo.empty().
     */
    static TrackInfo parse(String page) {
        String[] fields = Html.fromHtml(page).toString().trim().split(",", 7);
        if (fields.length < 7) {
            return TrackInfo.empty();
        }
        try {
            TrackInfo info = new TrackInfo(fields[6].trim());
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.onlineStatus = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
            return info;
        } catch (NumberFormatException e) {
            return TrackInfo.empty();
        }
    }
}
