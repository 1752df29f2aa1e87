// Stand-in for the messenger app's add-sticker-pack step, the activity that receives
// com.whatsapp.intent.action.ENABLE_STICKER_PACK: it reads the pack through the sender's content
// provider and, when the pack is usable, records it so StickerWhitelistProvider answers 1.
package com.whatsapp;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class StickerPackAdder {
    public static final String ACTION_ENABLE_STICKER_PACK = "com.whatsapp.intent.action.ENABLE_STICKER_PACK";
    static final int MIN_STICKERS = 3;
    static final int MAX_STICKERS = 30;

    private StickerPackAdder() {
    }

    /**
     * Reads the pack named by the intent's extras (metadata, sticker list, tray icon and every
     * sticker file) and adds it if it has 3 to 30 stickers that all open as WebP and a tray icon
     * that opens as PNG. Returns whether the pack was added.
     */
    public static boolean add(Context context, Intent intent) {
        if (intent == null || !ACTION_ENABLE_STICKER_PACK.equals(intent.getAction())) {
            return false;
        }

        String identifier = intent.getStringExtra("sticker_pack_id");
        String authority = intent.getStringExtra("sticker_pack_authority");
        String name = intent.getStringExtra("sticker_pack_name");

        if (identifier == null || authority == null || name == null) {
            return false;
        }

        ContentResolver resolver = context.getContentResolver();
        Uri base = new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority(authority).build();
        String trayIcon = null;

        try (Cursor metadata = resolver.query(base.buildUpon().appendPath("metadata").appendPath(identifier).build(), null, null, null, null)) {
            if (metadata == null || !metadata.moveToFirst()
                    || !identifier.equals(metadata.getString(metadata.getColumnIndexOrThrow("sticker_pack_identifier")))
                    || metadata.getString(metadata.getColumnIndexOrThrow("sticker_pack_name")).isEmpty()
                    || metadata.getString(metadata.getColumnIndexOrThrow("sticker_pack_publisher")).isEmpty()) {
                return false;
            }

            trayIcon = metadata.getString(metadata.getColumnIndexOrThrow("sticker_pack_icon"));
        }

        List<String> stickers = new ArrayList<>();

        try (Cursor list = resolver.query(base.buildUpon().appendPath("stickers").appendPath(identifier).build(), null, null, null, null)) {
            if (list == null) {
                return false;
            }

            int column = list.getColumnIndexOrThrow("sticker_file_name");
            while (list.moveToNext()) {
                stickers.add(list.getString(column));
            }
        }

        if (stickers.size() < MIN_STICKERS || stickers.size() > MAX_STICKERS) {
            return false;
        }

        Uri assets = base.buildUpon().appendPath("stickers_asset").appendPath(identifier).build();
        byte[] tray = read(resolver, assets.buildUpon().appendPath(trayIcon).build());

        if (tray == null || tray.length < 8 || tray[1] != 'P' || tray[2] != 'N' || tray[3] != 'G') {
            return false;
        }

        for (String sticker : stickers) {
            byte[] webp = read(resolver, assets.buildUpon().appendPath(sticker).build());

            if (webp == null || webp.length < 12
                    || !new String(webp, 0, 4, StandardCharsets.US_ASCII).equals("RIFF")
                    || !new String(webp, 8, 4, StandardCharsets.US_ASCII).equals("WEBP")) {
                return false;
            }
        }

        context.getSharedPreferences(StickerWhitelistProvider.PREFS, Context.MODE_PRIVATE).edit()
                .putBoolean(StickerWhitelistProvider.key(authority, identifier), true).commit();
        return true;
    }

    /**
     * The whole file behind a content URI, or null if it does not open.
     */
    private static byte[] read(ContentResolver resolver, Uri uri) {
        try (InputStream in = resolver.openInputStream(uri)) {
            if (in == null) {
                return null;
            }

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }

            return out.toByteArray();
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }
}
