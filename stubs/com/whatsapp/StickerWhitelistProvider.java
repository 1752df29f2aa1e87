// Stand-in for the messenger app's sticker whitelist check provider (authority
// com.whatsapp.provider.sticker_whitelist_check): answers whether a sticker pack was added. The
// messenger itself can't run here; StickerPackAdder stands in for its add step.
package com.whatsapp;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

public class StickerWhitelistProvider extends ContentProvider {
    public static final String AUTHORITY = "com.whatsapp.provider.sticker_whitelist_check";
    static final String PATH = "is_whitelisted";
    // Added packs are kept in the messenger's own preferences, one key per authority and identifier
    static final String PREFS = "com.whatsapp.added_sticker_packs";

    static String key(String authority, String identifier) {
        return authority + "/" + identifier;
    }

    static boolean isAdded(Context context, String authority, String identifier) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(key(authority, identifier), false);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (!AUTHORITY.equals(uri.getAuthority()) || !PATH.equals(uri.getLastPathSegment())) {
            throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        String authority = uri.getQueryParameter("authority");
        String identifier = uri.getQueryParameter("identifier");
        boolean added = authority != null && identifier != null && isAdded(getContext(), authority, identifier);

        MatrixCursor cursor = new MatrixCursor(new String[]{"result"});
        cursor.addRow(new Object[]{added ? 1 : 0});
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
