/*
 * Drives the main screen's Send button, then queries the app's sticker content provider through a
 * ContentResolver. The @Before registers StickerWhitelistProvider and starts the app as a new
 * process, so pack 1 holds only stickers a and b. sendPack2 is the shared setup for both tests: it
 * creates pack 2, saves three drawings, checks each one and sends the pack. After that,
 * sentPacks/2 holds the WebP files that the provider serves, and the tests compare its rows and
 * bytes with files on disk or in assets.
 */
package com.fenrenia.stixel;

import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.fenrenia.stixel.activities.MainActivity;
import com.whatsapp.StickerPackAdder;
import com.whatsapp.StickerWhitelistProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;

import static com.fenrenia.stixel.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Sending a pack to the messenger, and the sticker content provider that serves it. */
@RunWith(RobolectricTestRunner.class)
public class SendPackTest {
    /**
     * Each provider URI is this prefix, then metadata, stickers or stickers_asset, then the
     * identifier CDO_Soft_Stixel_ with the pack number appended.
     */
    static final String PROVIDER = "content://com.fenrenia.stixel.stickercontentprovider/";
    MainActivity activity;

    @Before
    public void start() {
        // Registered first, so it is in place before the main screen is launched and before any
        // Send.
        Robolectric.setupContentProvider(StickerWhitelistProvider.class, StickerWhitelistProvider.AUTHORITY);
        activity = startMain();
    }

    /** Presses Send; the message of the dialog it shows, or null. */
    String send() {
        click(activity, R.id.btnSendToWh);
        // Returns null when no dialog is showing, which the callers take as a send that went
        // ahead.
        return dialog() == null ? null : dialogMessage();
    }

    /** Adds pack 2 with the plus cell, draws three stickers into it, checks them and sends it. */
    void sendPack2() throws InterruptedException {
        // While only pack 1 exists, the plus cell sits at position 1; tapping it creates pack 2
        // and selects it.
        tap(activity, R.id.packsCollection, 1);
        for (int i = 0; i < 3; i++) {
            // saveDrawing paints cell i on the diagonal so the three stickers differ, and it waits
            // for a new wall-clock second so their names do not clash.
            saveDrawing(activity, i);
        }
        for (int i = 1; i <= 3; i++) {
            // Saved stickers follow the plus cell at position 0, so positions 1 to 3 are the three
            // new drawings and each tap checks one.
            tap(activity, R.id.stickerCollection, i);
        }
        assertNull(send());
    }

    @Test
    public void sendsPackOfCheckedStickers() throws Exception {
        // Pack 1 has only a and b checked
        assertEquals(activity.getString(R.string.three_or_more), send());
        // Dismissed so that the later send() in sendPack2 does not find this dialog still showing
        // and read it as a new one.
        press(DialogInterface.BUTTON_POSITIVE);

        sendPack2();
        File packDir = pack("2");
        // sentPacks/2 is the copy made at send time, and its file names must match the pack's WebP
        // files exactly.
        String[] sent = new File(activity.getFilesDir(), "sentPacks/2").list();
        String[] webps = packDir.list((dir, name) -> name.endsWith(".webp"));
        Arrays.sort(sent);
        Arrays.sort(webps);
        assertEquals(3, sent.length);
        assertArrayEquals(webps, sent);
        // stickersArray.txt records the choice; the test looks in it for each base name followed
        // by a hyphen.
        String selection = new String(Files.readAllBytes(new File(packDir, "stickersArray.txt").toPath()));
        for (String webp : webps) {
            assertTrue(selection.contains(webp.replace(".webp", "-")));
        }

        // Send starts the messenger's add-pack screen for a result; the pack id is a fixed prefix
        // followed by the pack number.
        Intent add = nextStarted(activity);
        assertEquals("com.whatsapp.intent.action.ENABLE_STICKER_PACK", add.getAction());
        assertEquals("com.whatsapp", add.getPackage());
        assertEquals("CDO_Soft_Stixel_2", add.getStringExtra("sticker_pack_id"));
        assertEquals("com.fenrenia.stixel.stickercontentprovider", add.getStringExtra("sticker_pack_authority"));
        assertEquals("Stixel", add.getStringExtra("sticker_pack_name"));
        assertTrue(StickerPackAdder.add(activity, add));

        // A second send of the same pack shows pack_updated and starts no new activity.
        assertEquals(activity.getString(R.string.pack_updated), send());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        // The next start restores the choice
        activity = startMain();
        // startMain cleared the statics first, so the checked flags seen after this tap were
        // loaded again, not left over from the earlier run.
        tap(activity, R.id.packsCollection, 1);
        for (StixelSticker sticker : Globals.stickersDictionary.get("2")) {
            assertTrue(sticker.name, sticker.selected);
        }
    }

    @Test
    public void providerServesSentPack() throws Exception {
        sendPack2();
        ContentResolver resolver = activity.getContentResolver();
        try (Cursor all = resolver.query(Uri.parse(PROVIDER + "metadata"), null, null, null, null);
             Cursor one = resolver.query(Uri.parse(PROVIDER + "metadata/CDO_Soft_Stixel_2"), null, null, null, null);
             Cursor unknown = resolver.query(Uri.parse(PROVIDER + "metadata/CDO_Soft_Stixel_9"), null, null, null, null)) {
            // Only pack 2 was sent, so the metadata list holds one row.
            assertEquals(1, all.getCount());
            assertTrue(one.moveToFirst());
            assertEquals("CDO_Soft_Stixel_2", one.getString(one.getColumnIndexOrThrow("sticker_pack_identifier")));
            assertEquals("Stixel", one.getString(one.getColumnIndexOrThrow("sticker_pack_name")));
            // The tray icon is tray_1.png, and animated_sticker_pack is 0 for these still
            // stickers.
            assertEquals("tray_1.png", one.getString(one.getColumnIndexOrThrow("sticker_pack_icon")));
            assertEquals(0, one.getInt(one.getColumnIndexOrThrow("animated_sticker_pack")));
            // An unknown identifier gives an empty cursor, while an unknown asset path further
            // down throws FileNotFoundException.
            assertEquals(0, unknown.getCount());
        }
        assertEquals("vnd.android.cursor.dir/vnd.com.fenrenia.stixel.stickercontentprovider.stickers",
                resolver.getType(Uri.parse(PROVIDER + "stickers/CDO_Soft_Stixel_2")));

        File sentDir = new File(activity.getFilesDir(), "sentPacks/2");
        try (Cursor stickers = resolver.query(Uri.parse(PROVIDER + "stickers/CDO_Soft_Stixel_2"), null, null, null, null);
             Cursor unknown = resolver.query(Uri.parse(PROVIDER + "stickers/CDO_Soft_Stixel_9"), null, null, null, null)) {
            assertEquals(3, stickers.getCount());
            assertEquals(0, unknown.getCount());
            // Each row's file name is looked up in sentPacks/2, and the bytes the provider serves
            // must equal that copy exactly.
            while (stickers.moveToNext()) {
                String name = stickers.getString(stickers.getColumnIndexOrThrow("sticker_file_name"));
                assertArrayEquals(Files.readAllBytes(new File(sentDir, name).toPath()),
                        read(resolver, "stickers_asset/CDO_Soft_Stixel_2/" + name));
            }
        }
        // The tray icon is served from the app's assets, not from the pack folder.
        assertArrayEquals(read(activity.getAssets().open("tray_1.png")), read(resolver, "stickers_asset/CDO_Soft_Stixel_2/tray_1.png"));
        assertThrows(FileNotFoundException.class, () -> read(resolver, "stickers_asset/CDO_Soft_Stixel_9/tray_8.png"));
    }

    static byte[] read(ContentResolver resolver, String path) throws Exception {
        // Opens a provider path as a stream and reads it to the end.
        return read(resolver.openInputStream(Uri.parse(PROVIDER + path)));
    }

    static byte[] read(InputStream in) throws Exception {
        // The try-with-resources closes the caller's stream here, even when readAllBytes throws.
        try (InputStream input = in) {
            return input.readAllBytes();
        }
    }
}
