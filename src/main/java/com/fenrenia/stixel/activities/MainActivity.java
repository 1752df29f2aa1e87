/*
 * Runs the home screen of a grid-based sticker editor. It lists sticker packs and their stickers,
 * opens the drawing and preview screens, and acts on what they return. Most state lives in static
 * Globals fields: packsArray holds the pack folder names under filesDir/packs, stickersDictionary
 * maps each loaded pack to its sticker list, and drawingMatrix holds the grid being drawn. Startup
 * reads packs, colors and any saved backup before the layout is inflated, then builds both lists
 * on the first layout pass. Copy, cut, paste and delete act on each sticker's PNG, WEBP and TXT
 * files together. Selected stickers are copied to filesDir/sentPacks and offered to an external
 * sticker app through this app's content provider and an intent.
 */
package com.fenrenia.stixel.activities;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.PopupMenu;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fenrenia.stixel.BuildConfig;
import com.fenrenia.stixel.Globals;
import com.fenrenia.stixel.R;
import com.fenrenia.stixel.StixelSticker;
import com.fenrenia.stixel.adapters.PackAdapter;
import com.fenrenia.stixel.adapters.StickerAdapter;
import com.fenrenia.stixel.delegates.PackDelegate;
import com.fenrenia.stixel.delegates.StickerDelegate;
import com.fenrenia.stixel.views.Badge;
import com.fenrenia.stixel.views.SaveDrawingArea;
import com.fenrenia.stixel.views.ShareDrawingArea;
import com.fenrenia.stixel.whs.StickerContentProvider;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.webp.libwebp;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

public class MainActivity extends AppCompatActivity implements PackDelegate, StickerDelegate, PopupMenu.OnMenuItemClickListener {
    /**
     * Request codes let onActivityResult tell DrawingActivity results (STICKER_REQUEST_CODE) apart
     * from BigStickerActivity results (BIG_STICKER_REQUEST_CODE). ADD_PACK tags the add-pack
     * intent, and no result for it is handled here.
     */
    public static final int BIG_STICKER_REQUEST_CODE = 2;
    public static final int STICKER_REQUEST_CODE = 1;
    public static final int ADD_PACK = 200;
    /**
     * Extra keys on the add-pack intent: the pack identifier, this app's content provider
     * authority and the display name.
     */
    public static final String EXTRA_STICKER_PACK_ID = "sticker_pack_id";
    public static final String EXTRA_STICKER_PACK_AUTHORITY = "sticker_pack_authority";
    public static final String EXTRA_STICKER_PACK_NAME = "sticker_pack_name";

    AppCompatTextView mainTitle;
    RecyclerView packsCollection;
    RecyclerView stickerCollection;
    CoordinatorLayout rootView;
    AppCompatButton btnSendToWh;
    ImageButton btnCut;
    ImageButton btnCopy;
    ImageButton btnPaste;
    ImageButton btnDelete;
    AdView mAdView;
    ImageButton btnDone;
    AppCompatImageButton btnMyDrawing;
    AppCompatImageButton btnSettings;
    RelativeLayout organizeButtons;
    /**
     * Set by the last Cut or Copy tap. Paste reads it to decide whether source files and list
     * entries are removed.
     */
    Operation currentOperation = Operation.NONE;
    /**
     * Pack that was selected when Cut or Copy filled orgList. Paste reads files from this pack's
     * folder even after the user has switched to another pack.
     */
    String orgSourcePack;
    Badge badge;
    TextView badgeText;

    PackAdapter packAdapter;
    StickerAdapter stickerAdapter;
    /**
     * Set to true when startup reopens a drawing from the backup, and to false when an existing
     * sticker is edited or a new one is started.
     */
    boolean fromBackup = false;
    /**
     * Grid size in force before stickerAddTapped zeroes Globals.SQUARES_QUANTITY_HORIZONTALLY. It
     * is put back if the size dialog closes without a choice or the discard prompt is cancelled,
     * and sizeChosen uses it to test the previous drawing.
     */
    int oldSize;

    /**
     * Passed to DrawingActivity as EXTRA_DRAWING_EDIT_MODE. It is true only on the editSticker
     * path, whose name without extension goes into editedImageName so a successful replace can
     * delete that original.
     */
    boolean editMode = false;
    String editedImageName = "";
    /**
     * The global-layout listener fires on every layout pass, so this flag limits its setup to the
     * first one.
     */
    boolean firstPass = true;
    /**
     * Visibility of My Drawing saved when organize mode starts, so Done restores it rather than
     * forcing it visible.
     */
    int myDrawingVisibility;

    /**
     * Snapshot, by name, of the stickers marked when Cut or Copy was tapped. Paste copies these
     * from orgSourcePack, and the badge counts how many of them still exist.
     */
    ArrayList<StixelSticker> orgList = new ArrayList<>();

    Handler animationHandler = new Handler();
    /**
     * Dims the root view while BigStickerActivity is shown. Every 10 ms the alpha drops by 0.95/4
     * = 0.2375, so from 1 it goes to about 0.7625, 0.525, 0.2875 and 0.05, and it ends clamped at
     * 0.05. onActivityResult sets it back to 1.
     */
    Runnable fadeOut = new Runnable() {
        @Override
        public void run() {
            rootView.setAlpha(rootView.getAlpha() - 0.95f / 4);

            if (rootView.getAlpha() > 0.05d) {
                animationHandler.postDelayed(this, 10);
            } else {
                rootView.setAlpha(0.05f);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The completion callback is empty, so startup goes on without waiting for the ad SDK to
        // finish initializing.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {

            }
        });
        // Ad requests made after this call are tagged for child-directed treatment and limited to
        // G-rated content.
        RequestConfiguration configuration =
                MobileAds.getRequestConfiguration().toBuilder().setTagForChildDirectedTreatment(RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE).setMaxAdContentRating(RequestConfiguration.MAX_AD_CONTENT_RATING_G).build();
        MobileAds.setRequestConfiguration(configuration);
        // initializeApp runs before super.onCreate because it calls setTheme, which has to be
        // applied before the activity builds its views. It also loads the native WEBP library and
        // the pack, color and backup data that later steps read.
        initializeApp();

        // Passing null means no saved view or fragment state is restored, even when the system
        // recreates the activity.
        super.onCreate(null);
        setContentView(R.layout.activity_main);

        mainTitle = findViewById(R.id.mainTitle);
        packsCollection = findViewById(R.id.packsCollection);
        stickerCollection = findViewById(R.id.stickerCollection);
        rootView = findViewById(R.id.rootView);
        btnSendToWh = findViewById(R.id.btnSendToWh);
        btnCut = findViewById(R.id.btnCut);
        btnCopy = findViewById(R.id.btnCopy);
        btnPaste = findViewById(R.id.btnPaste);
        btnDelete = findViewById(R.id.btnODelete);
        btnDone = findViewById(R.id.btnDone);
        btnMyDrawing = findViewById(R.id.btnMyDrawing);
        btnSettings = findViewById(R.id.btnSettings);
        organizeButtons = findViewById(R.id.organizeButtons);
        badge = findViewById(R.id.badge);
        badgeText = findViewById(R.id.badgeText);

        registerListeners();

        // Packs and stickers are loaded once the layout is measured
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Density and screen width go into Globals before either adapter is created. The
                // adapters are built here, not in onCreate, so the views are already laid out when
                // the lists first fill.
                if (firstPass) {
                    Globals.scale = getResources().getDisplayMetrics().density;
                    Point screenSize = new Point();
                    getWindowManager().getDefaultDisplay().getSize(screenSize);

                    Globals.screenWidth = screenSize.x;

                    loadPacks();

                    loadStickers();

                    firstPass = false;
                }

            }
        });
        mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();

        mAdView.loadAd(adRequest);
        // When a backup is pending, DrawingActivity opens at once and the rating prompt is not
        // checked on this launch.
        checkBackupAndRater();
    }

    /**
     * Consumes the text loadBackup read from backup.txt, in the form "<pack>-<grid>". The part
     * before the first dash becomes packForCurrentDrawing and the part after it is parsed by
     * loadMatrix. The undo history restarts with one copy of the restored grid. matrixString is
     * emptied so the backup is used only once, then DrawingActivity opens on it.
     */
    private void checkBackupAndRater() {
        // Check if there is a backup
        if (Globals.matrixString.length() > 0) {
            String[] matrixStringPack = Globals.matrixString.split("-");
            Globals.matrixString = matrixStringPack[1];
            Globals.packForCurrentDrawing = matrixStringPack[0];
            loadMatrix(Globals.matrixString);
            Globals.undoArray = new ArrayList<>();
            Globals.undoArray.add(Globals.copyMatrix(Globals.drawingMatrix));
            fromBackup = true;
            Globals.matrixString = "";
            goToDrawing();
        } else {
            checkRater();
        }
    }

    /**
     * Restricts the add-pack intent to the given package. If no activity there handles it, the
     * exception is swallowed and nothing visible happens.
     */
    private void launchIntentToAddPackToSpecificPackage(String id, String name, String defaultPackage) {
        Intent intent = createIntentToAddStickerPack(id, name);
        intent.setPackage(defaultPackage);
        try {
            startActivityForResult(intent, ADD_PACK);
        } catch (ActivityNotFoundException ignored) {
        }
    }

    /**
     * Builds the enable-sticker-pack intent with the pack id, this app's provider authority and
     * the name. The read-permission flag lets the receiving app read the pack through this app's
     * content provider.
     */
    private Intent createIntentToAddStickerPack(String id, String name) {
        Intent intent = new Intent();
        intent.setAction("com.whatsapp.intent.action.ENABLE_STICKER_PACK");
        intent.putExtra(EXTRA_STICKER_PACK_ID, id);
        intent.putExtra(EXTRA_STICKER_PACK_AUTHORITY, BuildConfig.CONTENT_PROVIDER_AUTHORITY);
        intent.putExtra(EXTRA_STICKER_PACK_NAME, name);
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent;
    }

    /**
     * Records the current pack as the paste source and copies the names of its organize-marked
     * stickers into orgList. Marks changed later do not alter this snapshot. The badge shows its
     * size.
     */
    private void fillOrgList() {
        orgSourcePack = Globals.selectedPack;
        orgList.clear();

        for (StixelSticker sticker : Globals.stickersDictionary.get(Globals.selectedPack)) {
            if (sticker.orgSelected) {
                orgList.add(new StixelSticker(sticker.name, true));
            }
        }

        badgeText.setText(Integer.toString(orgList.size()));
    }

    /**
     * Copies sourceFile to destFile through file channels, truncating any existing destination,
     * and deletes the source only after transferTo has returned. A missing source throws to the
     * caller. The finally block closes both channels on every path, and closing the already closed
     * input channel again has no effect.
     */
    private void copyFile(File sourceFile, File destFile, boolean deleteSource) throws IOException {
        FileChannel outputChannel = null;
        FileChannel inputChannel = null;
        try {
            outputChannel = new FileOutputStream(destFile).getChannel();
            inputChannel = new FileInputStream(sourceFile).getChannel();
            inputChannel.transferTo(0, inputChannel.size(), outputChannel);
            inputChannel.close();
            if (deleteSource) {
                sourceFile.delete();
            }
        } finally {
            if (inputChannel != null) inputChannel.close();
            if (outputChannel != null) outputChannel.close();
        }
    }

    /**
     * Places the 25 dp badge and its count text under the tapped button. They sit 8 dp lower ((20
     * - 12) dp) and 10 dp right of its centre ((22 - 12) dp), with the text a further 2 dp down.
     * Example at density 2: the badge is 50 px square, 16 px below the button and 20 px right of
     * its centre.
     */
    private void positionBadge(View btnTapped) {
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams((int) (25 * Globals.scale), (int) (25 * Globals.scale));
        layoutParams.topMargin = btnTapped.getTop() + btnTapped.getHeight() + (int) (20 * Globals.scale - 12 * Globals.scale);
        layoutParams.leftMargin = (btnTapped.getLeft() + btnTapped.getWidth() / 2) + (int) (22 * Globals.scale - 12 * Globals.scale);

        badge.setLayoutParams(layoutParams);
        badge.setVisibility(View.VISIBLE);

        layoutParams = new RelativeLayout.LayoutParams((int) (25 * Globals.scale), (int) (25 * Globals.scale));
        layoutParams.topMargin = btnTapped.getTop() + btnTapped.getHeight() + (int) (20 * Globals.scale - 12 * Globals.scale + 2 * Globals.scale);
        layoutParams.leftMargin = (btnTapped.getLeft() + btnTapped.getWidth() / 2) + (int) (22 * Globals.scale - 12 * Globals.scale);

        badgeText.setLayoutParams(layoutParams);

        badgeText.setVisibility(View.VISIBLE);
    }

    /**
     * If the paste source pack no longer exists, the pending paste is dropped. Otherwise the badge
     * counts how many remembered stickers that pack still holds, using StixelSticker.equals
     * through contains. When none remain, Paste is disabled and the badge hidden.
     */
    private void updateBadgeAfterDelete() {
        if (Globals.stickersDictionary.get(orgSourcePack) == null) {
            orgList.clear();
            btnPaste.setEnabled(false);
            badge.setVisibility(View.GONE);
            badgeText.setVisibility(View.GONE);
        } else {
            int count = 0;

            for (StixelSticker sticker : orgList) {
                if (Globals.stickersDictionary.get(orgSourcePack).contains(sticker)) {
                    count++;
                }
            }

            if (count > 0) {
                // Update badge
                badgeText.setText(Integer.toString(count));
            } else {
                orgList.clear();
                btnPaste.setEnabled(false);
                badge.setVisibility(View.GONE);
                badgeText.setVisibility(View.GONE);
            }
        }
    }

    private void registerListeners() {
        // Reopens DrawingActivity on whatever grid Globals still holds, without resetting it.
        btnMyDrawing.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToDrawing();
            }
        });

        // Settings and pack menus both report to onMenuItemClick. While organize mode is on, the
        // settings menu's item at index 1 is disabled.
        btnSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupMenu popup = new PopupMenu(v.getContext(), v);
                popup.setOnMenuItemClickListener(MainActivity.this);
                MenuInflater inflater = popup.getMenuInflater();
                inflater.inflate(R.menu.settings_menu, popup.getMenu());
                if (Globals.organizeMode) {
                    popup.getMenu().getItem(1).setEnabled(false);
                }

                popup.show();
            }
        });

        // Leaves organize mode. It restores the saved My Drawing visibility, hides the organize
        // bar and shows the send button again. It also disables Paste, so a pending cut or copy
        // can no longer be pasted.
        btnDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Globals.organizeMode = false;
                btnMyDrawing.setVisibility(myDrawingVisibility);

                organizeButtons.setVisibility(View.GONE);
                enableOrganizeButtons(false);

                btnPaste.setEnabled(false);

                btnSendToWh.setVisibility(View.VISIBLE);

                // Marks are cleared in every loaded pack, not only the selected one, because
                // stickers can be marked in any pack the user visited.
                for (Map.Entry<String, ArrayList<StixelSticker>> arrayListEntry : Globals.stickersDictionary.entrySet()) {
                    for (StixelSticker sticker : arrayListEntry.getValue()) {
                        sticker.orgSelected = false;
                    }
                }
                stickerAdapter.notifyDataSetChanged();
                mainTitle.setText(R.string.my_stickers_title);
            }
        });

        // Cut and Copy differ only in the operation they record. Both place the badge, snapshot
        // the marks and enable Paste.
        btnCut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currentOperation = Operation.CUT;
                positionBadge(v);
                fillOrgList();

                btnPaste.setEnabled(true);
            }
        });

        btnCopy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currentOperation = Operation.COPY;
                positionBadge(v);
                fillOrgList();

                btnPaste.setEnabled(true);
            }
        });

        // Pastes into Globals.selectedPack. Each remembered sticker still found in the source gets
        // its three files copied (or moved, for a cut) under a new "image<number>" name. It is
        // then appended to the destination list and, for a cut, removed from the source list.
        // Afterwards the destination is re-sorted and the badge hidden.
        btnPaste.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                long currentTimestamp = System.currentTimeMillis() / 1000;
                boolean isCut = (currentOperation == Operation.CUT);
                // Null when the source pack was deleted after Cut or Copy. Then nothing is pasted,
                // but the badge is still hidden.
                ArrayList<StixelSticker> sourceStickerArray = Globals.stickersDictionary.get(orgSourcePack);

                if (sourceStickerArray != null) {
                    // Starts one above the highest number this paste may use. Example: a clock of
                    // 1000 s and three remembered stickers give 1004. The loop then takes 1003,
                    // 1002 and 1001, skipping any number whose PNG already exists in the
                    // destination.
                    long fileNumber = currentTimestamp + orgList.size() + 1;
                    File packs = new File(getFilesDir(), "packs");
                    File sourcePackFolder = new File(packs.getAbsolutePath(), orgSourcePack);
                    File destPackFolder = new File(packs.getAbsolutePath(), Globals.selectedPack);

                    for (StixelSticker orgSticker : orgList) {
                        // Looked up again because the sticker may have been cut or deleted since
                        // the snapshot. indexOf compares with StixelSticker.equals.
                        int stickerIndexOnSourcePack = sourceStickerArray.indexOf(new StixelSticker(orgSticker.name, true));

                        // When the sticker is gone it is skipped and uses no number.
                        if (stickerIndexOnSourcePack != -1) {
                            File sourceFilePNG = new File(sourcePackFolder, orgSticker.name);
                            File sourceFileWEBP = new File(sourcePackFolder, orgSticker.name.replace(".png", ".webp"));
                            File sourceFileTXT = new File(sourcePackFolder, orgSticker.name.replace(".png", ".txt"));
                            // Decremented only for stickers that were found, so the new numbers
                            // stay consecutive, past any name the pack already holds (an earlier
                            // paste's numbers run ahead of the clock).
                            do {
                                fileNumber--;
                            } while (new File(destPackFolder, "image" + fileNumber + ".png").exists());
                            String savedFile = "image" + fileNumber + ".png";

                            File destFilePNG = new File(destPackFolder, savedFile);
                            File destFileWEBP = new File(destPackFolder, savedFile.replace(".png", ".webp"));
                            File destFileTXT = new File(destPackFolder, savedFile.replace(".png", ".txt"));

                            try {
                                // The three copies run in order. If any of them throws, the list
                                // updates below are skipped for this sticker.
                                copyFile(sourceFilePNG, destFilePNG, isCut);
                                copyFile(sourceFileWEBP, destFileWEBP, isCut);
                                copyFile(sourceFileTXT, destFileTXT, isCut);
                                // Add newly copied sticker to sticker array
                                Globals.stickersDictionary.get(Globals.selectedPack).add(new StixelSticker(savedFile, false));

                                if (isCut) {
                                    // Removing by index shifts later entries. Each following
                                    // sticker is looked up afresh, so a stale index is never
                                    // reused.
                                    sourceStickerArray.remove(stickerIndexOnSourcePack);
                                }
                            } catch (Exception ex) {
                            }
                        }
                    }

                    // Sort dest stickers array
                    Collections.sort(Globals.stickersDictionary.get(Globals.selectedPack), new Comparator<StixelSticker>() {
                        @Override
                        public int compare(StixelSticker arg0, StixelSticker arg1) {
                            // Descending name order, the same as loadStickerArray, so pasted
                            // stickers sit where a reload would put them. Example: "image1700.png"
                            // comes before "image1650.png", and both come before "b.png" and
                            // "a.png".
                            return arg1.name.compareTo(arg0.name);
                        }
                    });

                    // Update adapters
                    stickerAdapter.notifyDataSetChanged();
                    packAdapter.notifyDataSetChanged();
                }

                // Hide current badge
                btnPaste.setEnabled(false);
                badge.setVisibility(View.GONE);
                badgeText.setVisibility(View.GONE);

                // Recomputes Cut, Copy and Delete from the marks left in the selected pack.
                checkOrganize();
            }
        });

        btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                builder.setMessage(R.string.ask_delete_selected_stickers);
                builder.setTitle(R.string.delete);
                builder.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Removals are collected and applied after the loop. Removing from the
                        // list while the for-each walks it would throw
                        // ConcurrentModificationException.
                        ArrayList<StixelSticker> deletedStickers = new ArrayList<>();
                        File packs = new File(getFilesDir(), "packs");
                        File selectedPackFolder = new File(packs.getAbsolutePath(), Globals.selectedPack);
                        ArrayList<StixelSticker> selectedStickerArray = Globals.stickersDictionary.get(Globals.selectedPack);

                        // Delete files WEBP, PNG and TXT for each selected sticker
                        for (StixelSticker sticker : selectedStickerArray) {
                            if (sticker.orgSelected) {
                                File filePNG = new File(selectedPackFolder, sticker.name);
                                File fileWEBP = new File(selectedPackFolder, sticker.name.replace(".png", ".webp"));
                                File fileTXT = new File(selectedPackFolder, sticker.name.replace(".png", ".txt"));

                                // Each file is removed only if present, so a sticker without a TXT
                                // still has its other files and list entry removed.
                                if (filePNG.exists()) {
                                    filePNG.delete();
                                }

                                if (fileWEBP.exists()) {
                                    fileWEBP.delete();
                                }

                                if (fileTXT.exists()) {
                                    fileTXT.delete();
                                }

                                deletedStickers.add(sticker);
                            }
                        }

                        for (StixelSticker deletedSticker : deletedStickers) {
                            selectedStickerArray.remove(deletedSticker);
                        }

                        stickerAdapter.notifyDataSetChanged();
                        packAdapter.notifyDataSetChanged();

                        // The deleted stickers may include ones a pending cut or copy remembered,
                        // so the badge count is refreshed.
                        updateBadgeAfterDelete();

                        checkOrganize();
                    }
                });
                builder.setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                builder.create().show();
            }
        });

        // Sends the selected stickers of the current pack. Unless 3 to 30 are selected, a dialog
        // states the limit and nothing is copied or sent.
        btnSendToWh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int selectedStickersQuantity = 0;

                for (StixelSticker sticker : Globals.stickersDictionary.get(Globals.selectedPack)) {
                    if (sticker.selected) {
                        selectedStickersQuantity++;
                    }
                }

                if (selectedStickersQuantity < 3) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                    builder.setMessage(R.string.three_or_more);
                    builder.setTitle(R.string.wh_requirements);
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });

                    builder.create().show();

                    return;
                }

                if (selectedStickersQuantity > 30) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                    builder.setMessage(R.string.thirty_or_less);
                    builder.setTitle(R.string.wh_requirements);
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });

                    builder.create().show();

                    return;
                }

                // Create sent directory if it doesnt exists and clean it if it does exists
                File mainDir = getFilesDir();
                File parentDir = new File(mainDir, "packs");
                File sentParentDir = new File(mainDir, "sentPacks");
                sentParentDir.mkdir();
                File sourceDir = new File(parentDir.getAbsolutePath(), Globals.selectedPack);
                File sentDir = new File(sentParentDir.getAbsolutePath(), Globals.selectedPack);

                // Files from an earlier send of this pack are removed, so the sent folder holds
                // only the current selection.
                if (sentDir.exists()) {
                    for (File f : sentDir.listFiles()) {
                        f.delete();
                    }
                } else {
                    sentDir.mkdir();
                }

                // Pack "1" uses the base identifier. Every other pack appends its folder name, so
                // each pack is offered under its own identifier.
                String identifier = "CDO_Soft_Stixel";

                if (!Globals.selectedPack.equals("1")) {
                    identifier = "CDO_Soft_Stixel_" + Globals.selectedPack;
                }


                // Creating array of stickers to add
                StringBuilder stickersArrayString = new StringBuilder();

                // Register tray icon and stickers in stickerContentProvider
                StickerContentProvider.MATCHER.addURI(BuildConfig.CONTENT_PROVIDER_AUTHORITY, "stickers_asset/" + identifier + "/tray_" + ((Integer.parseInt(Globals.selectedPack) - 1) % 10) + ".png", 5);

                // The tray path registered above under code 5 uses index (pack - 1) % 10: pack
                // "12" gives tray_1.png, and packs "1" and "11" share tray_0.png. That step needs
                // a numeric pack name. Here each selected sticker's name without extension is
                // joined with a trailing dash, e.g. "image1700-image1650-", and its WEBP is copied
                // to the sent folder.
                for (StixelSticker sticker : Globals.stickersDictionary.get(Globals.selectedPack)) {
                    if (sticker.selected) {
                        stickersArrayString.append(sticker.name.replace(".png", "")).append("-");
                        File sourceFile = new File(sourceDir.getAbsolutePath(), sticker.name.replace(".png", ".webp"));
                        File destFile = new File(sentDir.getAbsolutePath(), sticker.name.replace(".png", ".webp"));

                        InputStream in;
                        OutputStream out;

                        try {
                            in = new FileInputStream(sourceFile);
                            out = new FileOutputStream(destFile);

                            // Copies 1 KB at a time until read returns no more bytes.
                            byte[] buffer = new byte[1024];
                            int read;
                            while ((read = in.read(buffer)) > 0) {
                                out.write(buffer, 0, read);
                            }

                            out.close();
                            in.close();

                            // The matcher gets each sticker's WEBP path under code 4, but only
                            // after that file copied without an exception.
                            StickerContentProvider.MATCHER.addURI(BuildConfig.CONTENT_PROVIDER_AUTHORITY, "stickers_asset/" + identifier + "/" + sticker.name.replace(".png", ".webp"), 4);
                        } catch (Exception e) {
                        }
                    }
                }

                // Queries the external app's is_whitelisted path for this authority and identifier
                // and reads an int from its "result" column. 0 launches the add-pack intent and 1
                // shows a pack-updated note. Any other value, or no row, does nothing further.
                Uri uri = new Uri.Builder().scheme("content").authority("com.whatsapp.provider.sticker_whitelist_check").appendPath("is_whitelisted").appendQueryParameter("authority", BuildConfig.CONTENT_PROVIDER_AUTHORITY).appendQueryParameter("identifier", identifier).build();
                Cursor cursor = getContentResolver().query(uri, null, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    // Saved before the result is checked, so either outcome keeps the selection
                    // that was sent. Nothing is saved when the query returns no row.
                    saveSelected(stickersArrayString.toString());
                    final int columnIndex = cursor.getColumnIndexOrThrow("result");
                    final int isWL = cursor.getInt(columnIndex);
                    cursor.close();
                    if (isWL == 0) {
                        launchIntentToAddPackToSpecificPackage(identifier, "Stixel", "com.whatsapp");
                    } else if (isWL == 1) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                        builder.setMessage(R.string.pack_updated);
                        builder.setTitle("Stixel");
                        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });

                        builder.create().show();

                        return;
                    }
                } else if (cursor != null) {
                    cursor.close();
                }
            }
        });
    }

    /**
     * Overwrites stickersArray.txt in the selected pack's folder with the joined names.
     * loadStickerArray reads it back to restore which stickers are selected. Write errors are
     * ignored.
     */
    private void saveSelected(String stickersArrayJoin) {
        File packs = new File(getFilesDir(), "packs");
        File destFolder = new File(packs, Globals.selectedPack);
        File stickersArrayFile = new File(destFolder, "stickersArray.txt");
        try (FileOutputStream outputStream = new FileOutputStream(stickersArrayFile)) {
            outputStream.write(stickersArrayJoin.getBytes());
        } catch (Exception ex) {
        }
    }

    /**
     * Horizontal list of packs. The adapter holds this activity only through a WeakReference, so
     * it does not keep the activity reachable.
     */
    private void loadPacks() {
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        packsCollection.setLayoutManager(linearLayoutManager);
        packAdapter = new PackAdapter();
        packAdapter.delegate = new WeakReference<PackDelegate>(this);
        packsCollection.setAdapter(packAdapter);
    }

    /**
     * Three-column vertical grid of the selected pack's stickers.
     */
    private void loadStickers() {
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 3, GridLayoutManager.VERTICAL, false);
        stickerCollection.setLayoutManager(gridLayoutManager);
        stickerCollection.addItemDecoration(
                new RecyclerView.ItemDecoration() {
                    @Override
                    public void getItemOffsets(Rect outRect, View child, RecyclerView parent,
                                               RecyclerView.State state) {
                        // Adds 10 px on every side of each cell, so neighbouring cells are 20 px
                        // apart and the outer cells sit 10 px in. The decoration is added only
                        // once because loadStickers runs only on the first layout pass.
                        outRect.left = 10;
                        outRect.right = 10;
                        outRect.top = 10;
                        outRect.bottom = 10;
                    }
                }
        );

        refreshStickerAdapter();
    }

    /**
     * Builds a new sticker adapter whose delegate is this activity, held weakly as for the pack
     * adapter.
     */
    private void refreshStickerAdapter() {
        stickerAdapter = new StickerAdapter();
        stickerAdapter.delegate = new WeakReference<>(this);
        stickerCollection.setAdapter(stickerAdapter);
    }

    /**
     * Opens DrawingActivity without the edit-mode extra. Its result comes back under
     * STICKER_REQUEST_CODE.
     */
    private void goToDrawing() {
        Intent goToDrawing = new Intent(this, DrawingActivity.class);
        startActivityForResult(goToDrawing, STICKER_REQUEST_CODE);
    }

    /**
     * Writes the current grid as three files in packForCurrentDrawing, then selects that pack and
     * lists the sticker first. Returns false on any exception; "replace" relies on this before it
     * deletes the edited original. Names are "image<seconds>", so two saves within the same
     * second get the same name.
     */
    private boolean saveFiles() {
        // SaveDrawingArea renders the current grid. The margin is 0 for the PNG and set to 16
        // before the WEBP is rendered.
        SaveDrawingArea sda = new SaveDrawingArea(this, null);
        sda.margin = 0;
        Bitmap imgWithMargins = sda.getImage();
        // Seconds since the epoch: a clock of 1234 s gives image1234.png, image1234.webp and
        // image1234.txt.
        long fileNumber = System.currentTimeMillis() / 1000;
        String savedFileName = "image" + String.valueOf(fileNumber);
        String savedFileWEBPName = savedFileName + ".webp";
        String savedFileTXTName = savedFileName + ".txt";
        savedFileName += ".png";

        try {
            int closestDefaultPack;
            // If the drawing's pack has been deleted, place this new sticker in the last numbered pack
            if (!Globals.packsArray.contains(Globals.packForCurrentDrawing)) {
                // packsArray is sorted numerically, so the scan takes the name just before the
                // first one longer than three characters. Example: ["1", "2", "3", "1234"] stops
                // at index 3 and picks "3". With no such name the index is the size, which picks
                // the last pack.
                closestDefaultPack = Globals.packsArray.size();
                for (int i = 0; i < Globals.packsArray.size(); i++) {
                    if (Globals.packsArray.get(i).length() > 3) {
                        closestDefaultPack = i;
                        break;
                    }
                }

                Globals.packForCurrentDrawing = Globals.packsArray.get(closestDefaultPack - 1);
            }

            //region Generate contents for TXT file
            StringBuilder squares = new StringBuilder();
            // Writes the grid row by row with a comma after every cell and nothing for an empty
            // one, so an n×n grid yields n*n commas. A 2×2 grid with only the top-left cell
            // colored gives "<code>,,,,". loadMatrix reverses this.
            for (int i = 0; i < Globals.SQUARES_QUANTITY_HORIZONTALLY; i++) {
                for (int j = 0; j < Globals.SQUARES_QUANTITY_HORIZONTALLY; j++) {
                    if (Globals.drawingMatrix[i][j] != null) {
                        squares.append(Globals.drawingMatrix[i][j]).append(",");
                    } else {
                        squares.append(",");
                    }
                }
            }
            //endregion Generate contents for TXT file

            //region Save PNG
            File savedPacks = new File(getFilesDir(), "packs");
            // FileOutputStream does not create folders. If the pack folder is missing, the
            // exception makes saveFiles return false.
            File destFolder = new File(savedPacks.getAbsolutePath(), Globals.packForCurrentDrawing);
            File sticker = new File(destFolder, savedFileName);
            FileOutputStream stickerStream = new FileOutputStream(sticker);
            imgWithMargins.compress(Bitmap.CompressFormat.PNG, 100, stickerStream);
            stickerStream.close();
            //endregion Save PNG

            //region Save WEBP
            //region Convert to WEBP
            sda.margin = 16;
            // Rendered again with the 16 margin, so the WEBP image is larger than the PNG.
            imgWithMargins = sda.getImage();

            // Raw pixel bytes are copied out and passed to libwebp with the row stride. For a
            // 4-byte-per-pixel image 512 px wide, the stride is 2048.
            int bytes = imgWithMargins.getByteCount();
            ByteBuffer buffer = ByteBuffer.allocate(bytes);
            imgWithMargins.copyPixelsToBuffer(buffer); //Move the byte data to the buffer

            byte[] array = buffer.array(); //Get the underlying array containing the data.
            int stride = bytes / imgWithMargins.getHeight();

            // The last argument is the encoder quality factor, set to the maximum of 100.
            byte[] webp = libwebp.WebPEncodeRGBA(array, imgWithMargins.getWidth(), imgWithMargins.getHeight(), stride, 100);
            //endregion Convert to WEBP

            File stickerWEBP = new File(destFolder, savedFileWEBPName);
            FileOutputStream stickerStreamWEBP = new FileOutputStream(stickerWEBP);
            stickerStreamWEBP.write(webp);
            stickerStreamWEBP.close();
            //endregion Save WEBP

            //region Save TXT
            File stickerTXT = new File(destFolder, savedFileTXTName);
            FileOutputStream stickerStreamTXT = new FileOutputStream(stickerTXT);
            stickerStreamTXT.write(squares.toString().getBytes());
            stickerStreamTXT.close();
            //endregion

            cleanDrawingArea();

            // Selects the pack the sticker went into, so the grid shows the new sticker.
            Globals.selectedPack = Globals.packForCurrentDrawing;

            // If that pack has no loaded list, loadStickerArray reads its folder, which already
            // contains the new PNG. Otherwise the entry goes to the front, where the descending
            // name order puts the newest "image" name.
            if (Globals.stickersDictionary.get(Globals.selectedPack) == null) {
                loadStickerArray();
            } else {
                Globals.stickersDictionary.get(Globals.selectedPack).add(0, new StixelSticker(savedFileName, false));
            }

            stickerAdapter.notifyDataSetChanged();
            packAdapter.notifyDataSetChanged();
        } catch (Exception ex) {
            return false;
        }

        return true;
    }

    /**
     * Deletes a sticker of the selected pack, given its name without extension. Each of the three
     * files is removed only if present, then the list entry is removed and both lists refresh.
     */
    void deleteFiles(String editedImageName) {
        File savedPacks = new File(getFilesDir(), "packs");
        File destFolder = new File(savedPacks.getAbsolutePath(), Globals.selectedPack);

        File sticker = new File(destFolder, editedImageName + ".png");

        if (sticker.exists()) {
            sticker.delete();
        }

        sticker = new File(destFolder, editedImageName + ".webp");

        if (sticker.exists()) {
            sticker.delete();
        }

        sticker = new File(destFolder, editedImageName + ".txt");

        if (sticker.exists()) {
            sticker.delete();
        }

        // The index from indexOf goes straight to remove, so the sticker is expected to be in the
        // selected pack's list.
        int index = Globals.stickersDictionary.get(Globals.selectedPack).indexOf(new StixelSticker(editedImageName + ".png", false));
        Globals.stickersDictionary.get(Globals.selectedPack).remove(index);

        stickerAdapter.notifyDataSetChanged();
        packAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result codes from DrawingActivity. SAVE_FILES saves a new sticker. SAVE_AND_DELETE_FILES
        // saves and then deletes the edited original, only if the save succeeded.
        // BACK_TO_STICKERS shows My Drawing so the unsaved drawing can be reopened. Results
        // without a data intent are ignored.
        if (requestCode == STICKER_REQUEST_CODE) {
            if (data != null) {
                // Save
                if (resultCode == DrawingActivity.SAVE_FILES) {
                    saveFiles();
                    btnMyDrawing.setVisibility(View.INVISIBLE);
                } else if (resultCode == DrawingActivity.SAVE_AND_DELETE_FILES) {   // Replace
                    if (saveFiles()) {
                        deleteFiles(editedImageName);
                        btnMyDrawing.setVisibility(View.INVISIBLE);
                    }
                } else if (resultCode == DrawingActivity.BACK_TO_STICKERS) {
                    btnMyDrawing.setVisibility(View.VISIBLE);
                }
            }
        } else if (requestCode == BIG_STICKER_REQUEST_CODE) {
            // Undoes the fadeOut dimming whatever the result, including a result without data.
            rootView.setAlpha(1);

            if (data != null) {
                final String imageName = data.getStringExtra(BigStickerActivity.EXTRA_BS_SELECTED_STICKER);

                if (resultCode == BigStickerActivity.SHARE_PRESSED) // Send as picture
                {
                    Intent sendIntent = new Intent();

                    //region Produce shared.png
                    ShareDrawingArea sda = new ShareDrawingArea(this, null);

                    // ShareDrawingArea renders the named sticker. The image goes to
                    // cache/shared/shared.png and replaces the previous share each time.
                    sda.setImage(imageName + ".png");

                    Bitmap shared = sda.getImage();
                    File cache = getCacheDir();
                    File sharedFolder = new File(cache.getAbsolutePath(), "shared");
                    sharedFolder.mkdir();
                    File sharedFile = new File(sharedFolder.getAbsolutePath(), "shared.png");

                    try {
                        FileOutputStream sharedStream = new FileOutputStream(sharedFile);
                        shared.compress(Bitmap.CompressFormat.PNG, 100, sharedStream);
                        sharedStream.close();

                        sendIntent.setAction(Intent.ACTION_SEND);
                        // The FileProvider URI plus the read-permission flag let the app picked in
                        // the chooser open the cached file.
                        sendIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(getApplicationContext(), BuildConfig.FILE_PROVIDER_AUTHORITY, sharedFile));
                        sendIntent.setType("image/png");
                        sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        startActivity(Intent.createChooser(sendIntent, "Share as picture"));
                    } catch (Exception ex) {
                    }
                    //endregion

                } else if (resultCode == BigStickerActivity.EDIT_PRESSED) // Edit
                {
                    // Plain edit: the drawing area holds nothing unsaved, so the sticker opens
                    // directly.
                    editSticker(imageName);
                } else if (resultCode == BigStickerActivity.EDIT_NOT_EMPTY_PRESSED) // Edit, discarding the unsaved sticker
                {
                    // Editing replaces the current grid, so the user confirms discarding the
                    // unsaved drawing first.
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                    builder.setMessage(R.string.unsaved_sticker);
                    builder.setTitle(R.string.edit_sticker);
                    builder.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            editSticker(imageName);
                        }
                    });
                    builder.setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    builder.create().show();
                } else if (resultCode == BigStickerActivity.DELETE_PRESSED) {
                    // Deleting from the preview asks first, then deleteFiles removes the sticker's
                    // files and list entry.
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                    builder.setMessage(R.string.ask_delete_sticker);
                    builder.setTitle(R.string.delete_sticker);
                    builder.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            deleteFiles(imageName);
                        }
                    });
                    builder.setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });

                    builder.create().show();
                }
            }
        }
    }

    /**
     * Loads the sticker's TXT grid and opens DrawingActivity in edit mode. editedImageName is kept
     * so "replace" can delete the original later. packForCurrentDrawing is set so the save
     * goes back to the same pack. cleanDrawingArea resets tools and undo state before loadMatrix
     * replaces the grid with one sized from the file. The first-time stickers are written without
     * a TXT; for them this ends silently without opening the editor.
     */
    private void editSticker(String editedImageName) {
        StringBuilder squares = new StringBuilder();
        // Stored before the file is opened. The flags below are set only after the TXT opens, so a
        // missing TXT leaves the edit mode and pack as they were.
        this.editedImageName = editedImageName;

        // Open TXT file and load squares into array matrix
        File packs = new File(getFilesDir(), "packs");
        File destFolder = new File(packs.getAbsolutePath(), Globals.selectedPack);

        File stickerTXT = new File(destFolder.getAbsolutePath(), editedImageName + ".txt");
        try (BufferedReader br = new BufferedReader(new FileReader(stickerTXT))) {
            char[] buffer = new char[1024];

            while (br.read(buffer) > 0) {
                squares.append(buffer);
                buffer = new char[1024];
            }

            // Edit mode keeps the sticker's pack as the save target. The fresh drawing state comes
            // before loadMatrix, which also sets the grid size from the file.
            editMode = true;
            Globals.packForCurrentDrawing = Globals.selectedPack;
            fromBackup = false;
            cleanDrawingArea();
            loadMatrix(squares.toString());

            Intent goToDrawing = new Intent(MainActivity.this, DrawingActivity.class);
            goToDrawing.putExtra(DrawingActivity.EXTRA_DRAWING_EDIT_MODE, editMode);
            startActivityForResult(goToDrawing, STICKER_REQUEST_CODE);
        } catch (Exception ex) {
        }
    }

    /**
     * Rebuilds drawingMatrix from the comma text written by saveFiles. Splitting with limit -1
     * keeps empty fields, and empty fields leave cells null.
     */
    void loadMatrix(String matrixString) {
        String[] rows = matrixString.split(",", -1);
        // The grid side is derived from the field count. Example: a 16×16 file holds 256 commas,
        // giving 257 fields. The square root is about 16.03, which rounds to 16, and the last
        // empty field is never read.
        Globals.SQUARES_QUANTITY_HORIZONTALLY = (int) Math.round(Math.sqrt(rows.length));
        Globals.drawingMatrix = new String[Globals.SQUARES_QUANTITY_HORIZONTALLY][Globals.SQUARES_QUANTITY_HORIZONTALLY];

        for (int i = 0; i < Globals.SQUARES_QUANTITY_HORIZONTALLY; i++) {
            for (int j = 0; j < Globals.SQUARES_QUANTITY_HORIZONTALLY; j++) {
                String colorCode = rows[(i * Globals.SQUARES_QUANTITY_HORIZONTALLY) + j];
                if (!(colorCode).equals("")) {
                    Globals.drawingMatrix[i][j] = colorCode;
                }
            }
        }
    }

    /**
     * Palette in order: four grays from black to white, then 0, then fifteen colors. Entries are
     * appended to the existing list without clearing it.
     */
    private void loadInitialColors() {
        Globals.initialColors.add(Color.rgb(0, 0, 0));
        Globals.initialColors.add(Color.rgb(116, 116, 116));
        Globals.initialColors.add(Color.rgb(189, 189, 189));
        Globals.initialColors.add(Color.rgb(255, 255, 255));

        // The color int 0 is fully transparent and sits at index 4.
        Globals.initialColors.add(0);

        Globals.initialColors.add(Color.rgb(255, 0, 0));
        Globals.initialColors.add(Color.rgb(255, 128, 0));
        Globals.initialColors.add(Color.rgb(255, 255, 0));
        Globals.initialColors.add(Color.rgb(128, 255, 0));
        Globals.initialColors.add(Color.rgb(0, 255, 0));
        Globals.initialColors.add(Color.rgb(255, 0, 128));
        Globals.initialColors.add(Color.rgb(230, 169, 115));
        Globals.initialColors.add(Color.rgb(96, 48, 0));
        Globals.initialColors.add(Color.rgb(0, 159, 0));
        Globals.initialColors.add(Color.rgb(0, 255, 128));
        Globals.initialColors.add(Color.rgb(255, 0, 255));
        Globals.initialColors.add(Color.rgb(128, 0, 255));
        Globals.initialColors.add(Color.rgb(0, 0, 255));
        Globals.initialColors.add(Color.rgb(0, 128, 255));
        Globals.initialColors.add(Color.rgb(0, 255, 255));
    }

    /**
     * Order matters here. The native library must load before loadFirstTimeStickers calls libwebp.
     * Pack "1" must exist before the pack folders are listed. loadExistingPacksInArray sets
     * selectedPack, which loadStickerArray reads.
     */
    private void initializeApp() {
        System.loadLibrary("webp");

        loadFirstTimeStickers();
        loadExistingPacksInArray();
        loadStickerArray();
        loadInitialColors();
        loadColors();
        loadBackup();

        setTheme(R.style.AppTheme_NoActionBar);
    }

    /**
     * Only reads backup.txt into Globals.matrixString. checkBackupAndRater later splits, uses and
     * clears it. A read error leaves matrixString unchanged.
     */
    private void loadBackup() {
        // Check if there is a backup
        File backupFile = new File(getFilesDir(), "backup.txt");

        if (backupFile.exists()) {
            StringBuilder savedMatrix = new StringBuilder();
            try (BufferedReader br = new BufferedReader(new FileReader(backupFile))) {
                char[] buffer = new char[1024];

                while (br.read(buffer) > 0) {
                    savedMatrix.append(buffer);
                    buffer = new char[1024];
                }

                Globals.matrixString = savedMatrix.toString();
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Numeric order, so "10" follows "9", unlike string order. Every pack folder name must parse
     * as an int, or parseInt throws NumberFormatException.
     */
    private void sortPacksArray() {
        Collections.sort(Globals.packsArray, new Comparator<String>() {
            @Override
            public int compare(String lhs, String rhs) {
                return Integer.parseInt(lhs) - Integer.parseInt(rhs);
            }
        });
    }

    /**
     * Every entry under packs becomes a pack, and the lowest-numbered one is selected. This relies
     * on loadFirstTimeStickers having created at least one folder.
     */
    private void loadExistingPacksInArray() {
        File savedPacks = new File(getFilesDir(), "packs");
        String[] packDirectories = savedPacks.list();
        Globals.packsArray = new ArrayList<>();
        Globals.packsArray.addAll(Arrays.asList(packDirectories));
        sortPacksArray();
        Globals.selectedPack = Globals.packsArray.get(0);
    }

    /**
     * Rebuilds Globals.colors from colors.txt, which holds "key:value" pairs separated by commas.
     * Each key is parsed as an Integer and each value by Globals.colorDecoder.
     */
    void loadColors() {
        Globals.colors = new HashMap<>();

        // Open colors TXT file and load saved colors
        File colorsFile = new File(getFilesDir(), "colors.txt");

        if (colorsFile.exists()) {
            StringBuilder colorsString = new StringBuilder();

            try (BufferedReader br = new BufferedReader(new FileReader(colorsFile))) {
                char[] buffer = new char[1024];

                while (br.read(buffer) > 0) {
                    colorsString.append(buffer);
                    buffer = new char[1024];
                }

                // Example: "3:<code>,7:<code>" maps 3 and 7. A pair without a colon or with a
                // non-numeric key throws, and the catch ends parsing, keeping the pairs already
                // added.
                String[] rows = colorsString.toString().split(",");
                for (String row : rows) {
                    String[] keyValue = row.split(":");
                    String key = keyValue[0];
                    String value = keyValue[1];
                    Globals.colors.put(Integer.valueOf(key), Globals.colorDecoder(value));
                }
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Seeds pack "1" with a.png and b.png from the assets, saving each as PNG and encoding it as
     * WEBP. No TXT is written, so these two cannot be opened in the editor. Any failure is
     * swallowed, and files written before it stay.
     */
    private void loadFirstTimeStickers() {
        try {
            File savedPacks = new File(getFilesDir(), "packs");
            savedPacks.mkdir();

            // Runs only when the packs folder is empty, so the seed stickers are not recreated
            // over user data.
            if (savedPacks.list().length == 0) {
                File destFolder = new File(savedPacks.getAbsolutePath(), "1");
                destFolder.mkdir();

                //region a.png -> .png and .webp
                File sticker = new File(destFolder, "a.png");
                FileOutputStream stickerStream = new FileOutputStream(sticker);
                // The asset has the same name as the target file.
                Bitmap img = BitmapFactory.decodeStream(getAssets().open(sticker.getName()));
                img.compress(Bitmap.CompressFormat.PNG, 100, stickerStream);
                stickerStream.close();

                int bytes = img.getByteCount();
                ByteBuffer buffer = ByteBuffer.allocate(bytes);
                img.copyPixelsToBuffer(buffer); //Move the byte data to the buffer

                byte[] array = buffer.array(); //Get the underlying array containing the data.
                int stride = bytes / img.getHeight();

                byte[] webp = libwebp.WebPEncodeRGBA(array, img.getWidth(), img.getHeight(), stride, 100);

                File stickerWEBP = new File(destFolder, "a.webp");
                FileOutputStream stickerStreamWEBP = new FileOutputStream(stickerWEBP);
                stickerStreamWEBP.write(webp);
                stickerStreamWEBP.close();
                //endregion

                //region b.png -> .png and .webp
                sticker = new File(destFolder, "b.png");
                stickerStream = new FileOutputStream(sticker);
                img = BitmapFactory.decodeStream(getAssets().open(sticker.getName()));
                img.compress(Bitmap.CompressFormat.PNG, 100, stickerStream);
                stickerStream.close();

                bytes = img.getByteCount();
                buffer = ByteBuffer.allocate(bytes);
                img.copyPixelsToBuffer(buffer); //Move the byte data to the buffer

                array = buffer.array(); //Get the underlying array containing the data.
                stride = bytes / img.getHeight();

                webp = libwebp.WebPEncodeRGBA(array, img.getWidth(), img.getHeight(), stride, 100);

                stickerWEBP = new File(destFolder, "b.webp");
                stickerStreamWEBP = new FileOutputStream(stickerWEBP);
                stickerStreamWEBP.write(webp);
                stickerStreamWEBP.close();
                //endregion
            }
        } catch (Exception x) {
        }
    }

    /**
     * Builds the selected pack's list from its folder and stores it in stickersDictionary,
     * replacing any entry there. The list is sorted by name, descending, and then its selection is
     * restored.
     */
    private void loadStickerArray() {
        File packs = new File(getFilesDir(), "packs");
        File destFolder = new File(packs, Globals.selectedPack);
        String[] stickers = destFolder.list();
        ArrayList<StixelSticker> stickerArray = new ArrayList<>();

        for (String sticker : stickers) {
            // Any file whose name contains ".png" counts as a sticker, which excludes the WEBP,
            // TXT and stickersArray.txt files.
            if (sticker.contains(".png")) {
                StixelSticker item = new StixelSticker();
                item.name = sticker;
                item.selected = false;
                stickerArray.add(item);
            }
        }

        Collections.sort(stickerArray, new Comparator<StixelSticker>() {
            @Override
            public int compare(StixelSticker arg0, StixelSticker arg1) {
                return arg1.name.compareTo(arg0.name);
            }
        });

        File stickersArrayFile = new File(destFolder, "stickersArray.txt");
        if (stickersArrayFile.exists()) {
            try (BufferedReader fileReader = new BufferedReader(new FileReader(stickersArrayFile))) {
                // Only the first line is read. split drops the empty field after the final dash.
                // Example: "image1700-image1650-" marks image1700.png and image1650.png as
                // selected, and names no longer in the folder are skipped.
                String[] stickersSelected = fileReader.readLine().split("-");
                // One probe object is reused. indexOf compares through equals, so only its name
                // changes per lookup.
                StixelSticker stixelSticker = new StixelSticker();

                for (String stickerName : stickersSelected) {
                    stixelSticker.name = stickerName + ".png";
                    int index = stickerArray.indexOf(stixelSticker);

                    if (index != -1) {
                        stickerArray.get(index).selected = true;
                    }
                }
            } catch (Exception e) {
            }
        } else {
            // With no saved selection, pack "1" preselects a.png and b.png, a pack whose name is
            // longer than three characters preselects everything, and other packs start with none.
            if (Globals.selectedPack.equals("1")) {
                for (StixelSticker sticker : stickerArray) {
                    if (sticker.name.equals("a.png") || sticker.name.equals("b.png")) {
                        sticker.selected = true;
                    }
                }
            } else if (Globals.selectedPack.length() > 3) {
                for (StixelSticker sticker : stickerArray) {
                    sticker.selected = true;
                }
            }
        }

        // Replaces any list already loaded for this pack.
        Globals.stickersDictionary.put(Globals.selectedPack, stickerArray);
    }

    /**
     * Starts an empty grid of the current size and resets tool, color, undo, zoom and pan state.
     * SQUARES_QUANTITY_HORIZONTALLY must already hold the intended size.
     */
    private void cleanDrawingArea() {
        Globals.drawingMatrix = new String[Globals.SQUARES_QUANTITY_HORIZONTALLY][Globals.SQUARES_QUANTITY_HORIZONTALLY];
        Globals.canRedo = false;
        Globals.canUndo = false;
        Globals.marker = true;
        Globals.bucket = false;
        Globals.eraser = false;
        Globals.dropper = false;
        Globals.undoArray = new ArrayList<>();
        Globals.undoQuantity = 0;
        Globals.currentColor = Color.BLACK;
        Globals.currentColorPosition = 0;
        Globals.magnifyValue = 0;
        Globals.marginX = 0;
        Globals.marginY = 0;
        Globals.panningX = 0;
        Globals.panningY = 0;
        Globals.panningMovedInX = 0;
        Globals.panningMovedInY = 0;
    }

    /**
     * Changes the tapped cell's view directly instead of notifying the adapter. In organize mode
     * it toggles the organize mark; otherwise it toggles the send selection and its check icon.
     */
    @Override
    public void stickerTapped(int position, View view) {
        StixelSticker st = Globals.stickersDictionary.get(Globals.selectedPack).get(position);
        if (Globals.organizeMode) {
            // a.png and b.png cannot be marked, so cut, copy and delete never touch the seed
            // stickers.
            if (!st.name.equals("a.png") && !st.name.equals("b.png")) {
                st.orgSelected = !st.orgSelected;

                CoordinatorLayout cl = view.findViewById(R.id.stickerCellContainer);

                if (st.orgSelected) {
                    cl.setBackground(ContextCompat.getDrawable(cl.getContext(), R.drawable.rounded_with_border_org));
                } else {
                    cl.setBackground(ContextCompat.getDrawable(cl.getContext(), R.drawable.rounded_sticker_with_border));
                }

                checkOrganize();
            }
        } else {
            st.selected = !st.selected;

            ImageView check = view.findViewById(R.id.stickerCellCheck);
            if (st.selected) {
                check.setVisibility(View.VISIBLE);
            } else {
                check.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Cut, Copy and Delete are enabled only while at least one sticker in the selected pack is
     * marked.
     */
    void checkOrganize() {
        boolean canOrganize = false;
        for (StixelSticker sticker : Globals.stickersDictionary.get(Globals.selectedPack)) {
            if (sticker.orgSelected) {
                canOrganize = true;
                break;
            }
        }

        enableOrganizeButtons(canOrganize);
    }

    void enableOrganizeButtons(boolean enabled) {
        btnCopy.setEnabled(enabled);
        btnCut.setEnabled(enabled);
        btnDelete.setEnabled(enabled);
    }

    /**
     * Opens the large preview with the sticker name without extension and starts dimming the
     * screen. Both are skipped in organize mode.
     */
    @Override
    public void stickerLongTapped(int position) {
        if (!Globals.organizeMode) {
            String selectedImage = Globals.stickersDictionary.get(Globals.selectedPack).get(position).name.replace(".png", "");

            Intent goToBigSticker = new Intent(MainActivity.this, BigStickerActivity.class);
            goToBigSticker.putExtra(BigStickerActivity.EXTRA_BS_STICKER_NAME, selectedImage);
            startActivityForResult(goToBigSticker, BIG_STICKER_REQUEST_CODE);

            animationHandler.post(fadeOut);
        }
    }

    /**
     * Asks for a grid size before starting a new sticker, except in organize mode.
     */
    @Override
    public void stickerAddTapped() {
        if (!Globals.organizeMode) {
            oldSize = Globals.SQUARES_QUANTITY_HORIZONTALLY;
            // 0 marks "no size chosen yet". The dismiss listener also runs after an item is
            // picked, but by then the size is non-zero, so only closing without a choice restores
            // oldSize.
            Globals.SQUARES_QUANTITY_HORIZONTALLY = 0;
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Sticker Size");
            String[] options = {"16x16", "32x32", "48x48", "64x64"};
            builder.setItems(options, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    switch (item) {
                        case 0:
                            Globals.SQUARES_QUANTITY_HORIZONTALLY = 16;
                            break;
                        case 1:
                            Globals.SQUARES_QUANTITY_HORIZONTALLY = 32;
                            break;
                        case 2:
                            Globals.SQUARES_QUANTITY_HORIZONTALLY = 48;
                            break;
                        case 3:
                            Globals.SQUARES_QUANTITY_HORIZONTALLY = 64;
                            break;
                    }

                    sizeChosen();
                }
            });
            // Restores the previous size only if no size was picked, so the global is never left
            // at 0.
            AlertDialog.OnDismissListener dismissListener = new AlertDialog.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    if (Globals.SQUARES_QUANTITY_HORIZONTALLY == 0) {
                        Globals.SQUARES_QUANTITY_HORIZONTALLY = oldSize;
                    }
                }
            };
            builder.setOnDismissListener(dismissListener);
            builder.create().show();

        }
    }

    /**
     * The size global already holds the new choice, so the unsaved-drawing check uses oldSize to
     * read the existing grid. Cancel restores oldSize. Delete discards the grid through
     * createNewSticker.
     */
    private void sizeChosen() {
        fromBackup = false;

        // The prompt appears only when the existing grid has content.
        if (!Globals.matrixIsEmpty(oldSize)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
            builder.setMessage(R.string.unsaved_sticker);
            builder.setTitle(R.string.add_sticker);
            builder.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    createNewSticker();
                }
            });
            builder.setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Globals.SQUARES_QUANTITY_HORIZONTALLY = oldSize;
                }
            });
            builder.create().show();
        } else {
            createNewSticker();
        }
    }

    /**
     * Opens DrawingActivity on an empty grid of the chosen size, saving into the currently
     * selected pack.
     */
    private void createNewSticker() {
        editMode = false;
        cleanDrawingArea();
        Globals.packForCurrentDrawing = Globals.selectedPack;
        Intent goToDrawing = new Intent(MainActivity.this, DrawingActivity.class);
        goToDrawing.putExtra(DrawingActivity.EXTRA_DRAWING_EDIT_MODE, editMode);
        startActivityForResult(goToDrawing, STICKER_REQUEST_CODE);
    }

    /**
     * Selects a pack and loads its list from disk on first visit only, so selections made in
     * earlier visits are kept.
     */
    @Override
    public void packTapped(int position) {
        Globals.selectedPack = Globals.packsArray.get(position);

        if (Globals.stickersDictionary.get(Globals.selectedPack) == null) {
            loadStickerArray();
        }

        stickerAdapter.notifyDataSetChanged();
        packAdapter.notifyDataSetChanged();

        // Marks are kept per sticker in each pack, so the organize buttons follow the newly shown
        // pack.
        if (Globals.organizeMode) {
            checkOrganize();
        }
    }

    /**
     * Long tap on a pack shows the pack menu, whose choice also arrives in onMenuItemClick.
     */
    @Override
    public void packLongTapped(View view) {
        PopupMenu popup = new PopupMenu(view.getContext(), view);
        popup.setOnMenuItemClickListener(this);
        final MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.pack_menu, popup.getMenu());
        popup.show();
    }


    /**
     * Handles the items of both the settings and pack menus. It returns true for handled items and
     * false for any other id.
     */
    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.deletePack:
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                builder.setMessage(R.string.ask_delete_pack);
                builder.setTitle(R.string.delete_pack_title);
                builder.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deletePackConfirmed();
                    }
                });
                builder.setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                builder.create().show();
                return true;
            case R.id.organize:
                organizeMode();
                return true;
            case R.id.hints:
                showHints();
                return true;
            case R.id.about:
                showAbout();
                return true;
            default:
                return false;
        }
    }

    /**
     * Enters organize mode. Cut, Copy, Delete and Paste start disabled, and sending is hidden
     * until Done.
     */
    private void organizeMode() {
        Globals.organizeMode = true;
        // Saved before hiding, so Done can put back whatever state My Drawing had.
        myDrawingVisibility = btnMyDrawing.getVisibility();
        btnMyDrawing.setVisibility(View.INVISIBLE);
        mainTitle.setText(R.string.organize);
        btnSendToWh.setVisibility(View.GONE);
        enableOrganizeButtons(false);
        btnPaste.setEnabled(false);
        badge.setVisibility(View.GONE);
        badgeText.setVisibility(View.GONE);
        organizeButtons.setVisibility(View.VISIBLE);
        stickerAdapter.notifyDataSetChanged();
    }

    private void showHints() {
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        builder.setMessage(R.string.hints_content);
        builder.setTitle(R.string.hints);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        builder.create().show();
    }

    private void showAbout() {
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        TextView row2 = new TextView(MainActivity.this);
        SpannableString s = new SpannableString(this.getString(R.string.copyright, BuildConfig.VERSION_NAME));
        Linkify.addLinks(s, Linkify.WEB_URLS);
        row2.setText(s);
        row2.setMovementMethod(LinkMovementMethod.getInstance());
        row2.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        TextView row1 = new TextView(MainActivity.this);
        row1.setText(this.getString(R.string.about));
        row1.setPadding(10, 10, 10, 10);
        row1.setGravity(Gravity.CENTER);
        row1.setTextColor(Color.BLACK);
        row1.setTextSize(20);
        builder.setCustomTitle(row1);
        builder.setView(row2);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        builder.create().show();
    }

    /**
     * Removes the selected pack's folder and its entries in stickersDictionary and packsArray,
     * then selects the pack before it.
     */
    private void deletePackConfirmed() {
        File packs = new File(getFilesDir(), "packs");
        File filesFolder = new File(packs.getAbsolutePath(), Globals.selectedPack);
        String[] fileList = filesFolder.list();

        // Files are deleted first because File.delete does not remove a folder that still has
        // entries.
        for (int i = 0; i < fileList.length; i++) {
            File fileToDelete = new File(filesFolder, fileList[i]);
            fileToDelete.delete();
        }

        filesFolder.delete();
        // The index is taken before removal, so index - 1 is the previous pack in sorted order.
        int index = Globals.packsArray.indexOf(Globals.selectedPack);
        Globals.stickersDictionary.remove(Globals.selectedPack);

        Globals.selectedPack = Globals.packsArray.get(index - 1);
        Globals.packsArray.remove(index);

        // Check if Selected Pack is loaded in Dictionary if not load it
        if (Globals.stickersDictionary.get(Globals.selectedPack) == null) {
            loadStickerArray();
        }

        packAdapter.notifyDataSetChanged();

        // Recomputed after the removal, so the scroll targets the newly selected pack.
        index = Globals.packsArray.indexOf(Globals.selectedPack);
        packsCollection.smoothScrollToPosition(index);
        stickerAdapter.notifyDataSetChanged();

        if (Globals.organizeMode) {
            updateBadgeAfterDelete();
            checkOrganize();
        }
    }

    /**
     * Creates a new numbered pack just after the last numeric one and selects it.
     */
    @Override
    public void packAddTapped() {
        int closestDefaultPack = Globals.packsArray.size();
        for (int i = 0; i < Globals.packsArray.size(); i++) {
            if (Globals.packsArray.get(i).length() > 3) {
                closestDefaultPack = i;
                break;
            }
        }

        // Example: ["1", "2", "5", "1234"] takes "5" and creates "6". ["1", "2"] has no longer
        // name, so the index is 2, "2" is taken and "3" is created.
        String newFolder = String.valueOf(Integer.parseInt(Globals.packsArray.get(closestDefaultPack - 1)) + 1);

        File packs = new File(getFilesDir(), "packs");
        File filesFolder = new File(packs.getAbsolutePath(), newFolder);
        filesFolder.mkdir();
        Globals.packsArray.add(newFolder);
        sortPacksArray();
        Globals.selectedPack = newFolder;
        packAdapter.notifyDataSetChanged();
        // Scrolls to the position equal to the pack count, one past the last pack index.
        packsCollection.smoothScrollToPosition(Globals.packsArray.size());

        // Check if Selected Pack is loaded in Dictionary if not load it
        if (Globals.stickersDictionary.get(Globals.selectedPack) == null) {
            loadStickerArray();
        }

        stickerAdapter.notifyDataSetChanged();

        if (Globals.organizeMode) {
            checkOrganize();
        }
    }

    /**
     * Saves the current drawing through Globals each time the activity leaves the foreground.
     * loadBackup reads it on the next start.
     */
    @Override
    protected void onPause() {
        super.onPause();
        Globals.saveBackupMatrix(getApplicationContext());
    }

    /**
     * Operation chosen for the pending paste: NONE before any Cut or Copy, and CUT removes the
     * source afterwards.
     */
    enum Operation {
        NONE,
        CUT,
        COPY
    }

    //region Rater
    private void checkRater() {

        // Nothing more happens once the user chose to rate or declined.
        final SharedPreferences prefs = getSharedPreferences(Globals.RATER_PREFS, MODE_PRIVATE);
        if (prefs.getBoolean(Globals.RATER_DONT_SHOW_AGAIN, false)) {
            return;
        }

        SharedPreferences.Editor editor = prefs.edit();

        // Increment launch counter
        long launch_count = prefs.getLong(Globals.RATER_LAUNCH_COUNT, 0) + 1;
        // Counts every launch that reaches this point, which excludes launches that reopen a
        // backup.
        editor.putLong(Globals.RATER_LAUNCH_COUNT, launch_count);

        // Get date of first launch
        Long date_firstLaunch = prefs.getLong(Globals.RATER_DATE_FIRST_LAUNCH, 0);
        // The first-launch time is stored once. "Remind me later" replaces it so the waiting
        // period restarts.
        if (date_firstLaunch == 0) {
            date_firstLaunch = System.currentTimeMillis();
            editor.putLong(Globals.RATER_DATE_FIRST_LAUNCH, date_firstLaunch);
        }

        // Wait at least n days before opening
        if (launch_count >= Globals.LAUNCHES_UNTIL_PROMPT) {
            // Prompts only after LAUNCHES_UNTIL_PROMPT launches and DAYS_UNTIL_PROMPT days. Each
            // day adds 86,400,000 ms, and the 1000L makes that product a long.
            if (System.currentTimeMillis() >= date_firstLaunch +
                    (Globals.DAYS_UNTIL_PROMPT * 24 * 60 * 60 * 1000L)) {
                showRateDialog(editor);
            }
        }

        // The dialog does not block, so the count and date are committed here before any button is
        // pressed. A later button press commits its own change on the same editor.
        editor.commit();
    }

    /**
     * Rate and "no thanks" both set the don't-show flag. Rate also opens the app's store listing,
     * and an ActivityNotFoundException there is ignored.
     */
    private void showRateDialog(final SharedPreferences.Editor editor) {
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        builder.setMessage(R.string.rater_message);
        builder.setTitle(R.string.rater_title);
        builder.setPositiveButton(R.string.rater_rate, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                editor.putBoolean(Globals.RATER_DONT_SHOW_AGAIN, true);
                editor.commit();
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.fenrenia.stixel")));
                } catch (ActivityNotFoundException ignored) {
                }
                dialog.dismiss();
            }
        });
        // Resets only the first-launch time. The launch count is already past the limit, so the
        // prompt returns once DAYS_UNTIL_PROMPT days pass again.
        builder.setNeutralButton(R.string.rater_remind, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (editor != null) {
                    editor.putLong(Globals.RATER_DATE_FIRST_LAUNCH, System.currentTimeMillis());
                    editor.commit();
                }
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.rater_thanks, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (editor != null) {
                    editor.putBoolean(Globals.RATER_DONT_SHOW_AGAIN, true);
                    editor.commit();
                }
                dialog.dismiss();
            }
        });

        builder.create().show();
    }
//endregion
}
