/*
 * Starts the app through Screens.startMain, which resets the Globals statics and builds
 * MainActivity as Android does, then drives packs, the sticker grid, dialogs and popup menus with
 * taps. Results from DrawingActivity and BigStickerActivity are handed back with Screens helpers,
 * sometimes after those activities are built and clicked for real. Each test then checks the files
 * under packs/, the Globals state and what each list shows. Files and preferences carry over
 * between startMain calls within a test, which is how restarts are simulated.
 */
package com.fenrenia.stixel.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fenrenia.stixel.Globals;
import com.fenrenia.stixel.R;
import com.fenrenia.stixel.Screens;
import com.fenrenia.stixel.StixelSticker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import static com.fenrenia.stixel.Screens.click;
import static com.fenrenia.stixel.Screens.dialog;
import static com.fenrenia.stixel.Screens.dialogMessage;
import static com.fenrenia.stixel.Screens.menu;
import static com.fenrenia.stixel.Screens.nextStarted;
import static com.fenrenia.stixel.Screens.pack;
import static com.fenrenia.stixel.Screens.press;
import static com.fenrenia.stixel.Screens.returnTo;
import static com.fenrenia.stixel.Screens.saveDrawing;
import static com.fenrenia.stixel.Screens.startMain;
import static com.fenrenia.stixel.Screens.tap;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The main screen's jobs, started as Android starts the app, other screens' results fed back. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * Reassigned by each startMain, so it points at the screen from the latest start.
     */
    MainActivity main;

    List<String> stickers(String pack) {
        // Names in the order the app keeps them in Globals; the tests below find the newest saved
        // sticker at index 0.
        List<String> names = new ArrayList<>();
        for (StixelSticker sticker : Globals.stickersDictionary.get(pack)) {
            names.add(sticker.name);
        }
        return names;
    }

    int shown(int list) {
        // The count comes from the adapter and includes the plus cell, so pack 1 with a and b
        // shows 3.
        return ((RecyclerView) main.findViewById(list)).getAdapter().getItemCount();
    }

    /** Canvas width of a WebP file, from its VP8X, VP8 or VP8L header. */
    static int webpWidth(File file) throws Exception {
        // RIFF at offset 0 and WEBP at offset 8 confirm the container before the chunk tag at
        // offset 12 chooses the header layout.
        byte[] b = Files.readAllBytes(file.toPath());
        assertEquals("RIFF", new String(b, 0, 4, StandardCharsets.US_ASCII));
        assertEquals("WEBP", new String(b, 8, 4, StandardCharsets.US_ASCII));
        String chunk = new String(b, 12, 4, StandardCharsets.US_ASCII);
        // VP8X stores the canvas width minus one in 24 little-endian bits from offset 24: the
        // bytes 0xFF 0x01 0x00 give 511, so the width is 512.
        if (chunk.equals("VP8X")) return 1 + ((b[24] & 0xff) | (b[25] & 0xff) << 8 | (b[26] & 0xff) << 16);
        // Lossy VP8 keeps the width in the low 14 bits of the little-endian pair at offset 26; the
        // top two bits hold a scale field.
        if (chunk.equals("VP8 ")) return ((b[26] & 0xff) | (b[27] & 0xff) << 8) & 0x3fff;
        // Otherwise the chunk is taken as VP8L, which stores the width minus one in the low 14
        // bits from offset 21.
        return 1 + (((b[21] & 0xff) | (b[22] & 0xff) << 8) & 0x3fff);
    }

    /** Long-taps a sticker, lets the big-sticker screen press `button` and feeds its result back. */
    void bigSticker(int position, int button) {
        // The long tap starts BigStickerActivity for a result, carrying the sticker's name in the
        // intent.
        Screens.longTap(main, R.id.stickerCollection, position);
        Intent started = nextStarted(main);
        // The big-sticker screen is built from the very intent main started, so it sees the extras
        // main put in.
        BigStickerActivity big = Robolectric.buildActivity(BigStickerActivity.class, started).setup().get();
        click(big, button);
        // Its result code and data go back to main as onActivityResult would deliver them.
        returnTo(main, started, big);
    }

    void organize() {
        click(main, R.id.btnSettings);
        // Item 1 of the settings popup enters organize mode; item 0 shows hints and item 2 shows
        // about.
        menu(1);
    }

    @Test
    public void firstStartCreatesPackOneWithStickersAAndB() throws Exception {
        main = startMain();

        for (String file : new String[]{"a.png", "b.png", "a.webp", "b.webp"}) {
            assertTrue(file, new File(pack("1"), file).isFile());
        }
        // a.webp is written 512 pixels wide, the same width saved drawings get.
        assertEquals(512, webpWidth(new File(pack("1"), "a.webp")));
        // The list holds the PNG names, b before a; the WebP files sit beside them on disk.
        assertEquals(Arrays.asList("b.png", "a.png"), stickers("1"));
        assertEquals(2, shown(R.id.packsCollection));
        // Two stickers plus the plus cell.
        assertEquals(3, shown(R.id.stickerCollection));
        // Index 0 is b, and it starts checked.
        assertTrue(Globals.stickersDictionary.get("1").get(0).selected);
        assertEquals(View.VISIBLE, main.findViewById(R.id.adView).getVisibility());
    }

    @Test
    public void plusCellAddsNumberedPackAndTapSelectsPack() {
        main = startMain();

        // The plus cell follows the packs; the new pack takes the next number and becomes the
        // selected one.
        tap(main, R.id.packsCollection, 1);
        assertTrue(pack("2").isDirectory());
        assertEquals(Arrays.asList("1", "2"), Globals.packsArray);
        assertEquals("2", Globals.selectedPack);
        // An empty pack shows only the plus cell.
        assertEquals(1, shown(R.id.stickerCollection));

        tap(main, R.id.packsCollection, 0);
        assertEquals("1", Globals.selectedPack);
        assertEquals(3, shown(R.id.stickerCollection));
    }

    @Test
    public void packNumbersSkipLongNamesAndADrawingWhosePackWentGoesToTheLast() throws Exception {
        // The first start creates pack 1; the folder with the ten-digit name is added afterwards,
        // so the second start lists it.
        startMain();
        assertTrue(pack("1700000000").mkdir());
        main = startMain();
        tap(main, R.id.packsCollection, 0);
        // The plus cell is at position 2 now, and the new pack is numbered 2: the long-named
        // folder is not taken as the number to follow.
        tap(main, R.id.packsCollection, 2);
        assertEquals(Arrays.asList("1", "2", "1700000000"), Globals.packsArray);

        // Size 32 is picked while pack 2 is selected, so the drawing belongs to pack 2.
        Screens.pickSize(main, 1);
        Intent started = nextStarted(main);
        Globals.drawingMatrix[1][1] = "730000";
        // BACK_TO_STICKERS returns with the painted cell still in drawingMatrix, which leaves an
        // unsaved drawing.
        Screens.result(main, started, DrawingActivity.BACK_TO_STICKERS, new Intent());
        // Pack 2 sits at position 1; menu item 0 and the positive button delete it.
        Screens.longTap(main, R.id.packsCollection, 1);
        menu(0);
        press(DialogInterface.BUTTON_POSITIVE);
        // btnMyDrawing reopens the unsaved drawing; the one-second sleep gives the sticker a name
        // from a new second.
        click(main, R.id.btnMyDrawing);
        Thread.sleep(1000);
        Screens.result(main, nextStarted(main), DrawingActivity.SAVE_FILES, new Intent());

        // Pack 1 ends up selected and holds the new sticker first, while the ten-digit folder
        // stays empty.
        assertEquals("1", Globals.selectedPack);
        assertTrue(stickers("1").get(0).startsWith("image"));
        assertEquals(0, pack("1700000000").list().length);
    }

    @Test
    public void longTapDeletesPackAfterConfirmationButNotTheFirst() {
        main = startMain();
        // The first pack cannot be deleted: a long tap on it opens no popup.
        Screens.longTap(main, R.id.packsCollection, 0);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());

        tap(main, R.id.packsCollection, 1);
        // Pack 2 was just added, and its long tap does open the menu.
        Screens.longTap(main, R.id.packsCollection, 1);
        menu(0);
        assertEquals(main.getString(R.string.ask_delete_pack), dialogMessage());
        press(DialogInterface.BUTTON_POSITIVE);

        assertFalse(pack("2").exists());
        assertEquals(Arrays.asList("1"), Globals.packsArray);
        // Deleting the selected pack moves the selection back to pack 1.
        assertEquals("1", Globals.selectedPack);
    }

    @Test
    public void tapOnStickerTogglesItsCheckMark() {
        main = startMain();
        RecyclerView grid = main.findViewById(R.id.stickerCollection);
        // The cell view is fetched once before the taps; the asserts show that same view updated
        // in place.
        View check = grid.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.stickerCellCheck);

        // Position 1 is sticker b, which is index 0 of pack 1's list because position 0 is the
        // plus cell.
        tap(main, R.id.stickerCollection, 1);
        assertFalse(Globals.stickersDictionary.get("1").get(0).selected);
        assertEquals(View.INVISIBLE, check.getVisibility());

        tap(main, R.id.stickerCollection, 1);
        assertTrue(Globals.stickersDictionary.get("1").get(0).selected);
        assertEquals(View.VISIBLE, check.getVisibility());
    }

    @Test
    public void plusStickerCellAsksSizeAndAnUnsavedDrawingFirst() {
        main = startMain();
        // Item 2 is size 48; the grid width is set before DrawingActivity starts.
        Screens.pickSize(main, 2);
        assertEquals(DrawingActivity.class.getName(), nextStarted(main).getComponent().getClassName());
        assertEquals(48, Globals.SQUARES_QUANTITY_HORIZONTALLY);

        // Cell 47,47 exists only in a 48-wide grid; painting it makes the drawing unsaved.
        Globals.drawingMatrix[47][47] = "730000";
        Screens.pickSize(main, 0);
        assertEquals(main.getString(R.string.unsaved_sticker), dialogMessage());
        // Neutral cancels: the width stays 48 and no drawing screen starts.
        press(DialogInterface.BUTTON_NEUTRAL);
        assertEquals(48, Globals.SQUARES_QUANTITY_HORIZONTALLY);
        assertNull(shadowOf(main).getNextStartedActivityForResult());

        Screens.pickSize(main, 0);
        // Positive discards the drawing, sets the width to 16 and clears the grid before starting
        // the screen.
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(16, Globals.SQUARES_QUANTITY_HORIZONTALLY);
        assertTrue(Globals.matrixIsEmpty(16));
        assertNotNull(nextStarted(main));
    }

    @Test
    public void saveWritesPngWebpAndTxtAndListsTheStickerFirst() throws Exception {
        main = startMain();
        // Paints cells 0 and 31 of the diagonal on a 32-wide grid.
        saveDrawing(main, 0, 31);

        String png = stickers("1").get(0);
        assertTrue(png, png.matches("image\\d+\\.png"));
        String name = png.replace(".png", "");
        assertTrue(new File(pack("1"), png).isFile());
        assertEquals(512, webpWidth(new File(pack("1"), name + ".webp")));
        // Each cell is written followed by a comma, so a split with limit -1 keeps the trailing
        // empty piece: 1024 cells give 1025 pieces.
        String[] cells = new String(Files.readAllBytes(new File(pack("1"), name + ".txt").toPath())).split(",", -1);
        assertEquals(32 * 32 + 1, cells.length);
        assertEquals("730000", cells[0]);
        // An unpainted cell is written as an empty string.
        assertEquals("", cells[1]);
        assertEquals("730000", cells[32 * 32 - 1]);
        // Saving clears the drawing grid.
        assertTrue(Globals.matrixIsEmpty(32));
        // The grid now shows the plus cell, the new sticker, b and a.
        assertEquals(4, shown(R.id.stickerCollection));
    }

    @Test
    public void stickersAAndBCanOnlyBeSharedAsPicture() {
        main = startMain();
        Screens.longTap(main, R.id.stickerCollection, 1);
        // The dimming runs over time, so the looper is advanced 100 ms before the alpha is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(0.05f, main.findViewById(R.id.rootView).getAlpha(), 0);
        Intent started = nextStarted(main);
        assertEquals("b", started.getStringExtra(BigStickerActivity.EXTRA_BS_STICKER_NAME));
        BigStickerActivity big = Robolectric.buildActivity(BigStickerActivity.class, started).setup().get();
        // The built-in stickers a and b cannot be edited or deleted.
        assertFalse(big.findViewById(R.id.btnEdit).isEnabled());
        assertFalse(big.findViewById(R.id.btnDelete).isEnabled());

        click(big, R.id.btnShare);
        // Main handles the share once the result comes back: alpha returns to 1 and the PNG is
        // copied to the cache behind the FileProvider URI.
        returnTo(main, started, big);

        assertEquals(1f, main.findViewById(R.id.rootView).getAlpha(), 0);
        assertTrue(new File(main.getCacheDir(), "shared/shared.png").isFile());
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.fenrenia.stixel.fileprovider/shared/shared.png", stream.toString());
    }

    @Test
    public void editOfferedOverAnUnsavedDrawingLoadsTheGridAndReplaceRemovesTheOriginal() throws Exception {
        main = startMain();
        saveDrawing(main, 3);
        String original = stickers("1").get(0).replace(".png", "");

        // An unsaved change makes Edit ask before it loads anything.
        Globals.drawingMatrix[0][0] = "000000";
        bigSticker(1, R.id.btnEdit);
        assertEquals(main.getString(R.string.unsaved_sticker), dialogMessage());
        // Positive drops the unsaved cell and loads the saved sticker's cells into drawingMatrix.
        press(DialogInterface.BUTTON_POSITIVE);
        Intent edit = nextStarted(main);
        assertNull(Globals.drawingMatrix[0][0]);
        assertTrue(edit.getBooleanExtra(DrawingActivity.EXTRA_DRAWING_EDIT_MODE, false));
        assertEquals("730000", Globals.drawingMatrix[3][3]);

        DrawingActivity drawing = Robolectric.buildActivity(DrawingActivity.class, edit).setup().get();
        // Send in edit mode asks whether to save a new sticker or replace the old one.
        click(drawing, R.id.btnSend);
        assertEquals(main.getString(R.string.save_or_replace), dialogMessage());
        // Waits for a new wall-clock second so the replacement's name differs from the original's.
        Thread.sleep(1000);
        // Positive replaces: the original's three files go, the new sticker comes first and the
        // count stays at 3.
        press(DialogInterface.BUTTON_POSITIVE);
        returnTo(main, edit, drawing);

        for (String type : new String[]{".png", ".webp", ".txt"}) {
            assertFalse(new File(pack("1"), original + type).exists());
        }
        String replaced = stickers("1").get(0);
        assertNotEquals(original + ".png", replaced);
        assertTrue(new File(pack("1"), replaced.replace(".png", ".txt")).isFile());
        assertEquals(3, stickers("1").size());
    }

    @Test
    public void deleteRemovesTheStickersThreeFilesAfterConfirmation() throws Exception {
        main = startMain();
        saveDrawing(main, 0);
        String name = stickers("1").get(0).replace(".png", "");

        // Position 1 is the newest saved sticker.
        bigSticker(1, R.id.btnDelete);
        assertEquals(main.getString(R.string.ask_delete_sticker), dialogMessage());
        press(DialogInterface.BUTTON_POSITIVE);

        for (String type : new String[]{".png", ".webp", ".txt"}) {
            assertFalse(new File(pack("1"), name + type).exists());
        }
        assertEquals(Arrays.asList("b.png", "a.png"), stickers("1"));
    }

    @Test
    public void organizeCutsMarkedStickersIntoAnotherPackWithACountBadge() throws Exception {
        main = startMain();
        saveDrawing(main, 0);
        saveDrawing(main, 1);
        // A sublist of a fresh copy, so later changes to the pack leave these two names as they
        // are.
        List<String> drawn = stickers("1").subList(0, 2);
        organize();
        assertEquals(View.VISIBLE, main.findViewById(R.id.organizeButtons).getVisibility());

        // In organize mode taps mark stickers; position 3 is b, and the badge count of 2 together
        // with pack 1 keeping b and a shows that b is not cut.
        tap(main, R.id.stickerCollection, 1);
        tap(main, R.id.stickerCollection, 2);
        tap(main, R.id.stickerCollection, 3);
        click(main, R.id.btnCut);
        assertEquals(View.VISIBLE, main.findViewById(R.id.badge).getVisibility());
        assertEquals("2", ((TextView) main.findViewById(R.id.badgeText)).getText().toString());

        tap(main, R.id.packsCollection, 1);
        // Pasting into pack 2 moves the files: three per sticker, six in all.
        click(main, R.id.btnPaste);

        assertEquals(Arrays.asList("b.png", "a.png"), stickers("1"));
        assertEquals(2, stickers("2").size());
        assertEquals(6, pack("2").list().length);
        for (String png : drawn) {
            assertFalse(new File(pack("1"), png).exists());
        }
        assertEquals(View.GONE, main.findViewById(R.id.badge).getVisibility());
    }

    @Test
    public void organizeCopiesDeletesMarkedAndDoneClearsTheMarks() throws Exception {
        main = startMain();
        saveDrawing(main, 0);
        saveDrawing(main, 1);
        organize();
        tap(main, R.id.stickerCollection, 1);
        tap(main, R.id.stickerCollection, 2);
        click(main, R.id.btnCopy);
        tap(main, R.id.packsCollection, 1);
        click(main, R.id.btnPaste);
        // Copy leaves the originals, so pack 1 still holds six image files.
        assertEquals(6, pack("1").list((dir, name) -> name.startsWith("image")).length);
        assertEquals(6, pack("2").list().length);
        // Copied and pasted there again at once: the new copies overwrite none of the first ones
        tap(main, R.id.packsCollection, 0);
        click(main, R.id.btnCopy);
        tap(main, R.id.packsCollection, 1);
        click(main, R.id.btnPaste);
        // The second paste adds six more files under new names, and the four sticker names in pack
        // 2 are all distinct.
        assertEquals(12, pack("2").list().length);
        assertEquals(4, new HashSet<>(stickers("2")).size());

        // Marks one sticker of pack 2; delete asks first, then removes its three files.
        tap(main, R.id.stickerCollection, 1);
        click(main, R.id.btnODelete);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(9, pack("2").list().length);
        assertEquals(3, stickers("2").size());

        tap(main, R.id.packsCollection, 0);
        // Done leaves organize mode, clears the marks and shows Send again.
        click(main, R.id.btnDone);
        assertFalse(Globals.stickersDictionary.get("1").get(0).orgSelected);
        assertFalse(Globals.organizeMode);
        assertEquals(View.GONE, main.findViewById(R.id.organizeButtons).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.btnSendToWh).getVisibility());
    }

    @Test
    public void settingsMenuShowsHintsAndAbout() {
        main = startMain();
        click(main, R.id.btnSettings);
        // Item 0 shows the hints; item 2 opens the about dialog.
        menu(0);
        assertEquals(main.getString(R.string.hints_content), dialogMessage());
        press(DialogInterface.BUTTON_POSITIVE);

        click(main, R.id.btnSettings);
        menu(2);
        assertNotNull(dialog());
    }

    @Test
    public void unsavedDrawingIsKeptInBackupAndReopenedOnTheNextStart() throws Exception {
        main = startMain();
        Screens.pickSize(main, 0);
        Intent started = nextStarted(main);
        Globals.drawingMatrix[2][5] = "730000";
        // Built, paused and then backed out of, with its result returned to main.
        DrawingActivity drawing = Robolectric.buildActivity(DrawingActivity.class, started).setup().pause().get();
        drawing.onBackPressed();
        returnTo(main, started, drawing);
        assertEquals(View.VISIBLE, main.findViewById(R.id.btnMyDrawing).getVisibility());

        String backup = new String(Files.readAllBytes(new File(main.getFilesDir(), "backup.txt").toPath()));
        // The backup begins with 1- and has one comma per cell, so a 16 by 16 grid gives 256.
        assertTrue(backup.startsWith("1-"));
        assertEquals(16 * 16, backup.split(",", -1).length - 1);

        // The restart finds the backup and reopens the drawing screen with its size and cells
        // restored, plus one undo step.
        main = startMain();
        assertEquals(DrawingActivity.class.getName(), nextStarted(main).getComponent().getClassName());
        assertEquals(16, Globals.SQUARES_QUANTITY_HORIZONTALLY);
        assertEquals("730000", Globals.drawingMatrix[2][5]);
        assertEquals(1, Globals.undoArray.size());
    }

    @Test
    public void ratingPromptAfterFiveStartsAndThreeDays() {
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences(Globals.RATER_PREFS, 0);
        // A launch count of 3 and a first launch four days ago: this start is not yet enough, so
        // no prompt appears.
        long fourDaysAgo = System.currentTimeMillis() - 4 * 24 * 3600 * 1000L;
        prefs.edit().putLong(Globals.RATER_LAUNCH_COUNT, 3).putLong(Globals.RATER_DATE_FIRST_LAUNCH, fourDaysAgo).commit();
        main = startMain();
        assertNull(dialog());

        // The next start shows the prompt, with more than three days passed.
        main = startMain();
        assertEquals(main.getString(R.string.rater_message), dialogMessage());
        // Neutral resets the first-launch date to now, so the next start falls within three days
        // and shows nothing.
        press(DialogInterface.BUTTON_NEUTRAL);
        assertTrue(prefs.getLong(Globals.RATER_DATE_FIRST_LAUNCH, 0) > fourDaysAgo);
        main = startMain();
        assertNull(dialog());

        // Back-dated again; positive opens the store page and sets don't-show-again, after which
        // the next start shows no prompt.
        prefs.edit().putLong(Globals.RATER_DATE_FIRST_LAUNCH, fourDaysAgo).commit();
        main = startMain();
        press(DialogInterface.BUTTON_POSITIVE);
        Intent market = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=com.fenrenia.stixel", market.getDataString());
        assertTrue(prefs.getBoolean(Globals.RATER_DONT_SHOW_AGAIN, false));
        main = startMain();
        assertNull(dialog());
    }
}
