/*
 * Answers a sticker client's content queries from the pack folders under files/sentPacks,
 * rebuilding every answer from disk on each call, with no cached state. query sends metadata
 * requests (all packs, or one by identifier) and sticker-list requests through packFor, which maps
 * an identifier back to its numeric folder name. The cursors list each pack's .webp files and
 * derive a version number and an animated flag from them. openAssetFile serves a sticker from that
 * folder or a tray icon from the app's assets, after checking the URI shape and that the pack
 * exists. Insert, delete and update are refused.
 */
package com.fenrenia.stixel.whs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.fenrenia.stixel.BuildConfig;
import com.fenrenia.stixel.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Serves the packs in files/sentPacks to WhatsApp through its sticker pack contract. Pack "1" has
 * the identifier "CDO_Soft_Stixel" and any other pack "CDO_Soft_Stixel_<pack>", as MainActivity
 * builds them. The asset URIs (codes 4 and 5) are added to MATCHER by MainActivity when a pack is
 * sent, so only files sent in this process can be opened.
 */
public class StickerContentProvider extends ContentProvider {
    public static final String AUTHORITY = BuildConfig.CONTENT_PROVIDER_AUTHORITY;
    /**
     * Public so other classes can register more routes; an unmatched URI yields NO_MATCH, which
     * every switch below treats as unknown.
     */
    public static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    public static final String STICKER_PACK_IDENTIFIER_IN_QUERY = "sticker_pack_identifier";
    public static final String STICKER_PACK_NAME_IN_QUERY = "sticker_pack_name";
    public static final String STICKER_PACK_PUBLISHER_IN_QUERY = "sticker_pack_publisher";
    public static final String STICKER_PACK_ICON_IN_QUERY = "sticker_pack_icon";
    public static final String ANDROID_APP_DOWNLOAD_LINK_IN_QUERY = "android_play_store_link";
    public static final String IOS_APP_DOWNLOAD_LINK_IN_QUERY = "ios_app_download_link";
    public static final String PUBLISHER_EMAIL = "sticker_pack_publisher_email";
    public static final String PUBLISHER_WEBSITE = "sticker_pack_publisher_website";
    public static final String PRIVACY_POLICY_WEBSITE = "sticker_pack_privacy_policy_website";
    public static final String LICENSE_AGREEMENT_WEBSITE = "sticker_pack_license_agreement_website";
    public static final String IMAGE_DATA_VERSION = "image_data_version";
    public static final String AVOID_CACHE = "whatsapp_will_not_cache_stickers";
    public static final String ANIMATED_STICKER_PACK = "animated_sticker_pack";
    public static final String STICKER_FILE_NAME_IN_QUERY = "sticker_file_name";
    public static final String STICKER_FILE_EMOJI_IN_QUERY = "sticker_emoji";

    static final String METADATA = "metadata";
    static final String STICKERS = "stickers";
    /**
     * Codes returned by MATCHER.match; 4 and 5 are only returned once a route for them has been
     * registered elsewhere.
     */
    static final int METADATA_CODE = 1;
    static final int METADATA_CODE_FOR_SINGLE_PACK = 2;
    static final int STICKERS_CODE = 3;
    static final int STICKERS_ASSET_CODE = 4;
    static final int STICKER_PACK_TRAY_ICON_CODE = 5;

    /**
     * Base of every pack identifier; identifierFor appends the pack number to it for every pack
     * except "1".
     */
    private static final String IDENTIFIER = "CDO_Soft_Stixel";
    // The maker's name, the first part of every identifier
    private static final String PUBLISHER = "CDO Soft";

    static {
        // The "*" wildcard matches exactly one path segment, so metadata/<identifier> and
        // stickers/<identifier> each carry one identifier, read back with getLastPathSegment.
        MATCHER.addURI(AUTHORITY, METADATA, METADATA_CODE);
        MATCHER.addURI(AUTHORITY, METADATA + "/*", METADATA_CODE_FOR_SINGLE_PACK);
        MATCHER.addURI(AUTHORITY, STICKERS + "/*", STICKERS_CODE);
    }

    @Override
    public boolean onCreate() {
        // Nothing to set up: every call reads the folders again, so packs written after start-up
        // show up without a restart.
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Projection, selection, arguments and sort order are ignored; each match returns every
        // column of its cursor.
        switch (MATCHER.match(uri)) {
            case METADATA_CODE:
                return getPacksCursor(sentPacks());
            case METADATA_CODE_FOR_SINGLE_PACK:
                // An identifier with no sent pack gives an empty list, so the caller gets an empty
                // cursor, not an exception.
                return getPacksCursor(packList(packFor(uri.getLastPathSegment())));
            case STICKERS_CODE:
                // A null pack from packFor also ends in an empty cursor that still has both
                // columns.
                return getStickersCursor(packFor(uri.getLastPathSegment()));
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
    }

    @Override
    public String getType(Uri uri) {
        // Table URIs get cursor MIME types; the two asset codes report the file formats they
        // serve.
        switch (MATCHER.match(uri)) {
            case METADATA_CODE:
                return "vnd.android.cursor.dir/vnd." + AUTHORITY + "." + METADATA;
            case METADATA_CODE_FOR_SINGLE_PACK:
                return "vnd.android.cursor.item/vnd." + AUTHORITY + "." + METADATA;
            case STICKERS_CODE:
                return "vnd.android.cursor.dir/vnd." + AUTHORITY + "." + STICKERS;
            case STICKERS_ASSET_CODE:
                return "image/webp";
            case STICKER_PACK_TRAY_ICON_CODE:
                return "image/png";
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
    }

    /**
     * Asset URIs have the form stickers_asset/<identifier>/<file name>. Stickers are read from the
     * pack's folder in sentPacks, the tray icon from the app's assets.
     */
    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
        // Segment 0 is the asset path, 1 the pack identifier, 2 the file name; any other count is
        // refused before indexing into the list.
        int code = MATCHER.match(uri);
        List<String> segments = uri.getPathSegments();

        if ((code != STICKERS_ASSET_CODE && code != STICKER_PACK_TRAY_ICON_CODE) || segments.size() != 3) {
            throw new FileNotFoundException("Unknown URI: " + uri);
        }

        String pack = packFor(segments.get(1));
        String fileName = segments.get(2);

        if (pack == null) {
            throw new FileNotFoundException("Unknown pack: " + uri);
        }

        if (code == STICKER_PACK_TRAY_ICON_CODE) {
            // Only the name trayIconFor computes for this pack can be opened through a tray URI;
            // any other asset name is refused.
            if (!fileName.equals(trayIconFor(pack))) {
                throw new FileNotFoundException("Not the tray icon of pack " + pack + ": " + uri);
            }

            try {
                // Tray icons come from the APK assets, not from sentPacks. openFd fails on
                // compressed assets, and any IOException is turned into FileNotFoundException,
                // which is the only checked exception this method may throw.
                return getContext().getAssets().openFd(fileName);
            } catch (IOException e) {
                throw new FileNotFoundException("Cannot open asset " + fileName + ": " + e.getMessage());
            }
        }

        File sticker = new File(new File(sentPacksFolder(), pack), fileName);

        // Rejects missing files and directories up front, so the caller gets a clear "No sticker"
        // message instead of an open failure.
        if (!sticker.isFile()) {
            throw new FileNotFoundException("No sticker " + fileName + " in pack " + pack);
        }

        // Offset 0 with UNKNOWN_LENGTH exposes the whole file; the reader receives the descriptor
        // and is responsible for closing it.
        return new AssetFileDescriptor(ParcelFileDescriptor.open(sticker, ParcelFileDescriptor.MODE_READ_ONLY), 0, AssetFileDescriptor.UNKNOWN_LENGTH);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The provider is read-only; all writes throw.
        throw new UnsupportedOperationException("Not supported");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Not supported");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Not supported");
    }

    private Cursor getPacksCursor(List<String> packs) {
        MatrixCursor cursor = new MatrixCursor(new String[]{
                STICKER_PACK_IDENTIFIER_IN_QUERY,
                STICKER_PACK_NAME_IN_QUERY,
                STICKER_PACK_PUBLISHER_IN_QUERY,
                STICKER_PACK_ICON_IN_QUERY,
                ANDROID_APP_DOWNLOAD_LINK_IN_QUERY,
                IOS_APP_DOWNLOAD_LINK_IN_QUERY,
                PUBLISHER_EMAIL,
                PUBLISHER_WEBSITE,
                PRIVACY_POLICY_WEBSITE,
                LICENSE_AGREEMENT_WEBSITE,
                IMAGE_DATA_VERSION,
                AVOID_CACHE,
                ANIMATED_STICKER_PACK
        });
        // Every pack gets the app's name as its display name, so the identifier is what tells
        // packs apart.
        String name = getContext().getString(R.string.app_name);
        String playStoreLink = "https://play.google.com/store/apps/details?id=" + getContext().getPackageName();

        for (String pack : packs) {
            File[] stickers = stickerFiles(pack);
            // The version changes whenever a send rewrites the pack's files
            long newest = 0;
            boolean animated = false;

            for (File sticker : stickers) {
                // newest holds milliseconds; it is divided by 1000 below, so the version is in
                // seconds. A pack with no stickers reports "0".
                newest = Math.max(newest, sticker.lastModified());
                // OR over all files: a single animated sticker marks the whole pack as animated.
                animated |= isAnimated(sticker);
            }

            // Values must follow the column order of the array above: identifier, name, publisher,
            // tray icon, store link, then five empty strings (iOS link, email, website, privacy
            // policy, licence), the version, 0 for the no-cache flag, and the animated flag as 1
            // or 0.
            cursor.addRow(new Object[]{
                    identifierFor(pack),
                    name,
                    PUBLISHER,
                    trayIconFor(pack),
                    playStoreLink,
                    "",
                    "",
                    "",
                    "",
                    "",
                    String.valueOf(newest / 1000),
                    0,
                    animated ? 1 : 0
            });
        }

        return cursor;
    }

    private Cursor getStickersCursor(String pack) {
        // Same two columns whether or not the pack exists.
        MatrixCursor cursor = new MatrixCursor(new String[]{STICKER_FILE_NAME_IN_QUERY, STICKER_FILE_EMOJI_IN_QUERY});

        if (pack != null) {
            // Stickers have no emojis in this app
            for (File sticker : stickerFiles(pack)) {
                cursor.addRow(new Object[]{sticker.getName(), ""});
            }
        }

        return cursor;
    }

    private File sentPacksFolder() {
        // Each subfolder of files/sentPacks is one pack, named by its number.
        return new File(getContext().getFilesDir(), "sentPacks");
    }

    /**
     * Pack folders in sentPacks, in numeric order. Folder names that are not numbers have no
     * identifier and are left out.
     */
    private List<String> sentPacks() {
        List<String> packs = new ArrayList<>();
        // listFiles returns null when the folder is missing or can't be read, which leaves the
        // list empty.
        File[] folders = sentPacksFolder().listFiles();

        if (folders != null) {
            for (File folder : folders) {
                // Only all-digit folder names are kept, so the Long.parseLong calls below and in
                // trayIconFor get numbers.
                if (folder.isDirectory() && folder.getName().matches("[0-9]+")) {
                    packs.add(folder.getName());
                }
            }
        }

        // Numeric, not lexical, order: "2" comes before "10".
        Collections.sort(packs, (lhs, rhs) -> Long.compare(Long.parseLong(lhs), Long.parseLong(rhs)));
        return packs;
    }

    private static List<String> packList(String pack) {
        List<String> packs = new ArrayList<>();

        if (pack != null) {
            packs.add(pack);
        }

        return packs;
    }

    /**
     * The sent pack with this identifier, or null if there is none.
     */
    private String packFor(String identifier) {
        // Scans the folder again on every call. For example, "CDO_Soft_Stixel_3" returns "3" and
        // "CDO_Soft_Stixel" returns "1"; a null or unknown identifier matches nothing and yields
        // null.
        for (String pack : sentPacks()) {
            if (identifierFor(pack).equals(identifier)) {
                return pack;
            }
        }

        return null;
    }

    static String identifierFor(String pack) {
        return pack.equals("1") ? IDENTIFIER : IDENTIFIER + "_" + pack;
    }

    static String trayIconFor(String pack) {
        // The icon cycles every ten packs: pack "1" gives tray_0.png and pack "12" gives (12 − 1)
        // % 10 = 1, so tray_1.png.
        return "tray_" + ((Long.parseLong(pack) - 1) % 10) + ".png";
    }

    /**
     * The pack's WEBP files, newest name first as the app lists them.
     */
    private File[] stickerFiles(String pack) {
        // The suffix test is case-sensitive, so only names ending exactly in ".webp" are listed; a
        // missing folder gives null.
        File[] files = new File(sentPacksFolder(), pack).listFiles((dir, fileName) -> fileName.endsWith(".webp"));

        if (files == null) {
            return new File[0];
        }

        // Descending name order, for example "b.webp" before "a.webp".
        Arrays.sort(files, (lhs, rhs) -> rhs.getName().compareTo(lhs.getName()));
        return files;
    }

    /**
     * True for an extended WebP (VP8X chunk first) whose header flags the animation bit.
     */
    private static boolean isAnimated(File webp) {
        // In a RIFF WebP file, bytes 0–3 hold "RIFF", 4–7 the size, 8–11 "WEBP", 12–15 the first
        // chunk's tag, 16–19 its size and 20 the first VP8X flags byte, so 21 bytes reach the
        // flags.
        byte[] header = new byte[21];

        try (FileInputStream in = new FileInputStream(webp)) {
            // A file shorter than 21 bytes, or a read that returns fewer bytes, counts as not
            // animated.
            if (in.read(header) < header.length) {
                return false;
            }
        } catch (IOException e) {
            // A file that can't be opened or read counts as still, so one bad file doesn't fail
            // the whole metadata query.
            return false;
        }

        // Files whose first chunk is "VP8 " or "VP8L" have no flags byte and are treated as still.
        return new String(header, 12, 4, StandardCharsets.US_ASCII).equals("VP8X") && (header[20] & 0x02) != 0;
    }
}
