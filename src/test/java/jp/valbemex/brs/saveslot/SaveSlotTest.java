/*
 * Robolectric tests for the save-slot screens. Each show*UI call starts SaveSlotActivity, which
 * the tests build from the started intent and then drive by tapping rows and pressing dialog
 * buttons. Slots are kept as a JSON array in the default shared preferences under
 * SaveSlot.kSPKey_SaveSlot. Engine callbacks are read back from the log.
 */
package jp.valbemex.brs.saveslot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import jp.Fenrano.brs.trial.R;
import jp.Fenrano.brs.trial.Start;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SaveSlotTest {
    /**
     * The save payload gives the folder, the file name template, the title and the detail.
     */
    private static final String PAYLOAD =
            "{\"data_path\":\"save\",\"template\":\"Slot_\",\"title\":\"Chapter 2\",\"detail\":\"▲ at the gate\"}";

    @Rule
    public final Start.Game game = new Start.Game();

    @Before
    public void startGame() {
        SaveSlot.startStubMode("0");
        ShadowLog.clear();
    }

    private SaveSlotActivity open(String mode, String json) {
        // Any mode other than save or load opens the delete screen.
        switch (mode) {
        case "save": SaveSlot.showSaveUI(json); break;
        case "load": SaveSlot.showLoadUI(json); break;
        default: SaveSlot.showDeleteUI(json); break;
        }
        // The show call only starts an intent from the game activity; building the activity from
        // that intent creates the screen.
        Intent intent = shadowOf(game.get()).getNextStartedActivity();
        return Robolectric.buildActivity(SaveSlotActivity.class, intent).setup().get();
    }

    private static ListView list(android.app.Activity activity) {
        return (ListView) activity.findViewById(R.id.listView);
    }

    /**
     * Clicks a row with no view, then runs the main looper so the dialog it posts appears.
     */
    private static void tap(SaveSlotActivity activity, int position) {
        list(activity).performItemClick(null, position, 0);
        idle();
    }

    /**
     * Presses a button of the newest alert dialog, then runs the looper so its follow-up dialog or
     * callback happens.
     */
    private static void press(int button) {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(button).performClick();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns every engine call logged since the last clear, with the callEngine prefix cut off.
     */
    private static List<String> callbacks() {
        return Start.engineLines("callEngine ");
    }

    private JSONArray stored() throws Exception {
        return new JSONArray(PreferenceManager.getDefaultSharedPreferences(game.get())
                .getString(SaveSlot.kSPKey_SaveSlot, null));
    }

    /**
     * The first positive press confirms the save, and the second closes the result dialog, which
     * sends the selected and dismiss callbacks.
     */
    private void save(int position) {
        SaveSlotActivity activity = open("save", PAYLOAD);
        tap(activity, position);
        press(AlertDialog.BUTTON_POSITIVE);
        press(AlertDialog.BUTTON_POSITIVE);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void saveStoresTheSlotAndTellsTheEngine() throws Exception {
        SaveSlotActivity activity = open("save", PAYLOAD);
        // The save screen lists all 30 slots, empty ones included.
        assertEquals(30, list(activity).getAdapter().getCount());
        tap(activity, 2);
        press(AlertDialog.BUTTON_POSITIVE);
        // The slot is stored once the first dialog is confirmed. The file is template plus index
        // (Slot_2.dat), the title is the payload title plus the one-based number (Chapter 2 3),
        // the path joins data_path and file, and the date is yyyy/MM/dd HH:mm.
        JSONObject slot = stored().getJSONObject(2);
        assertEquals("Slot_2.dat", slot.getString("file"));
        assertEquals("Chapter 2 3", slot.getString("title"));
        assertEquals("save/Slot_2.dat", slot.getString("path"));
        assertTrue(slot.getString("date").matches("\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d"));
        press(AlertDialog.BUTTON_POSITIVE);
        // The closing press sends the path first, then a dismiss flag of 1.
        assertEquals(List.of("SaveSlotSelectedCallback {\"path\":\"save/Slot_2.dat\"}",
                "SaveSlotDismissCallback 1"), callbacks());

        View row = list(activity).getAdapter().getView(2, null, list(activity));
        assertEquals("Chapter 2 3", text(row, R.id.titleText));
        // The row shows the saved detail with ▲ read as !?.
        assertEquals("!? at the gate", text(row, R.id.detailText));
        // The detail button leaves the row's taps to the list, and shows its word.
        assertTrue(!row.hasExplicitFocusable());
        assertNotNull(((ImageButton) row.findViewById(R.id.detailButton)).getDrawable());
    }

    @Test
    public void overwriteAsksAgainAndNoKeepsTheSlot() throws Exception {
        save(0);
        ShadowLog.clear();
        SaveSlotActivity activity = open("save", PAYLOAD.replace("Chapter 2", "Chapter 3"));
        // Tapping a filled slot first asks about overwriting.
        tap(activity, 0);
        assertEquals(activity.getString(R.string.saveslot_ask_overwrite),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        press(AlertDialog.BUTTON_POSITIVE);
        // After BUTTON_POSITIVE the slot still holds the first save's title; only BUTTON_NEGATIVE
        // writes the new one.
        assertEquals("Chapter 2 1", stored().getJSONObject(0).getString("title"));
        tap(activity, 0);
        press(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("Chapter 3 1", stored().getJSONObject(0).getString("title"));
    }

    @Test
    public void loadListsFilledSlotsOnly() {
        save(4);
        ShadowLog.clear();
        SaveSlotActivity activity = open("load", "{\"data_path\":\"save\"}");
        // Load lists only filled slots, so slot 4 becomes row 0 and tapping it loads
        // save/Slot_4.dat.
        assertEquals(1, list(activity).getAdapter().getCount());
        tap(activity, 0);
        press(AlertDialog.BUTTON_POSITIVE);
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(List.of("LoadSlotSelectedCallback {\"path\":\"save/Slot_4.dat\"}",
                "SaveSlotDismissCallback 1"), callbacks());
    }

    @Test
    public void loadWithNoSlotsShowsTheLabelAndBackDismissesUnselected() throws Exception {
        SaveSlotActivity activity = open("load", PAYLOAD);
        // With nothing saved, the list is hidden by alpha 0 and the label is shown.
        assertEquals(0.0f, list(activity).getAlpha(), 0);
        assertEquals(1.0f, activity.findViewById(R.id.label).getAlpha(), 0);
        // A new store is made of empty slots and written back.
        JSONArray slots = stored();
        // The new store holds 30 slots, each with an empty file name.
        assertEquals(30, slots.length());
        assertEquals("", slots.getJSONObject(29).getString("file"));
        // Leaving with nothing chosen sends dismiss 0 and no selection.
        activity.onNavigateUp();
        assertEquals(List.of("SaveSlotDismissCallback 0"), callbacks());
    }

    @Test
    public void deleteClearsTheSlotFoundByItsFileName() throws Exception {
        save(2);
        save(5);
        ShadowLog.clear();
        SaveSlotActivity activity = open("delete", PAYLOAD);
        // Delete lists only filled slots, so row 1 is slot 5; the positive press leaves both
        // slots.
        tap(activity, 1);
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(2, list(activity).getAdapter().getCount());
        tap(activity, 1);
        press(AlertDialog.BUTTON_NEGATIVE);
        // The negative press clears slot 5 while slot 2 stays, and the list shrinks to one row.
        assertEquals("", stored().getJSONObject(5).getString("file"));
        assertEquals("Slot_2.dat", stored().getJSONObject(2).getString("file"));
        assertEquals(1, list(activity).getAdapter().getCount());
        assertEquals(List.of("DeleteSlotSelectedCallback {\"path\":\"save/Slot_5.dat\"}"), callbacks());
        press(AlertDialog.BUTTON_POSITIVE);
        activity.onKeyDown(android.view.KeyEvent.KEYCODE_BACK,
                new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
        // Back sends dismiss 0 after the delete callback, so it is the second logged call.
        assertEquals("SaveSlotDismissCallback 0", callbacks().get(1));
    }

    @Test
    public void backInSaveModeAsksBeforeLeaving() {
        SaveSlotActivity activity = open("save", PAYLOAD);
        // Up on the save screen asks before leaving and sends nothing until answered; the negative
        // button then leaves with dismiss 0.
        activity.onNavigateUp();
        idle();
        assertEquals(activity.getString(R.string.saveslot_ask_save_cancel),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals(List.of(), callbacks());
        press(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(List.of("SaveSlotDismissCallback 0"), callbacks());
    }

    @Test
    public void detailScreenShowsTheSlot() throws Exception {
        save(0);
        SaveSlotActivity activity = open("save", PAYLOAD.replace("▲", "▲△▽"));
        View row = list(activity).getAdapter().getView(0, null, list(activity));
        // Row 0's detail button starts the detail screen for that slot.
        row.findViewById(R.id.detailButton).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        SaveSlotDetailActivity detail = Robolectric.buildActivity(SaveSlotDetailActivity.class, intent).setup().get();
        assertEquals(activity.getString(R.string.title_save), detail.getTitle().toString());
        ListView detailList = list(detail);
        ListAdapter adapter = detailList.getAdapter();
        // The four rows are title, date, size and detail, and the date row shows the stored date.
        assertEquals(4, adapter.getCount());
        assertEquals("Chapter 2 1", text(adapter.getView(0, null, detailList), R.id.titleText));
        View date = adapter.getView(1, null, detailList);
        assertEquals(detail.getString(R.string.saveslot_label_date), text(date, R.id.titleText));
        assertEquals(stored().getJSONObject(0).getString("date"), text(date, R.id.detailText));
        assertEquals(detail.getString(R.string.saveslot_label_size), text(adapter.getView(2, null, detailList), R.id.titleText));
        assertEquals("!? at the gate", text(adapter.getView(3, null, detailList), R.id.detailText));
    }

    @Test
    public void stubModeAnswersWithoutAScreen() {
        // Stub mode takes its file name template from the last screen's payload.
        open("save", PAYLOAD);
        ShadowLog.clear();
        // An unknown mode is refused with "0"; no_ui answers every screen call without starting an
        // activity.
        assertEquals("0", SaveSlot.startStubMode("yes"));
        assertEquals("1", SaveSlot.startStubMode("no_ui"));
        SaveSlot.showSaveUI(PAYLOAD);
        SaveSlot.showLoadUI(PAYLOAD);
        SaveSlot.showDeleteUI(PAYLOAD);
        assertEquals(null, shadowOf(game.get()).getNextStartedActivity());
        // Without a screen, each call sends dismiss first and then its selection, and the path for
        // slot 0 starts with a slash. Delete sends dismiss 0 and an empty selection.
        assertEquals(List.of(
                "SaveSlotDismissCallback 1", "SaveSlotSelectedCallback {\"path\":\"/save/Slot_0.dat\"}",
                "SaveSlotDismissCallback 1", "LoadSlotSelectedCallback {\"path\":\"/save/Slot_0.dat\"}",
                "SaveSlotDismissCallback 0", "DeleteSlotSelectedCallback "), callbacks());
    }

    @Test
    public void metadataComesFromSavePayloadsAndTemplateIsKept() throws Exception {
        open("save", PAYLOAD);
        open("save", "{\"data_path\":\"save\",\"title\":\"Chapter 9\",\"detail\":\"\"}");
        open("load", "{\"data_path\":\"save\",\"title\":\"Not saved\"}");
        // The last screen opened was load, so the mode is set to Save directly in order to save
        // slot 1.
        SaveSlot.getInstance().mCurrentSaveSlotMode = SaveSlotActivity.SaveSlotMode.Save;
        SaveSlot.getInstance().saveSlotSelected(1);
        JSONObject slot = stored().getJSONObject(1);
        // Slot 1 takes its title from the last save payload, Chapter 9 plus number 2, not from the
        // load payload. It keeps the Slot_ template from the first payload, though the later
        // payload has none.
        assertEquals("Chapter 9 2", slot.getString("title"));
        assertEquals("Slot_1.dat", slot.getString("file"));

        // A payload of only the data path saves too, and its slot's detail screen opens.
        ShadowLog.clear();
        SaveSlotActivity activity = open("save", "{\"data_path\":\"save\"}");
        tap(activity, 3);
        press(AlertDialog.BUTTON_POSITIVE);
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(List.of("SaveSlotSelectedCallback {\"path\":\"save/Slot_3.dat\"}",
                "SaveSlotDismissCallback 1"), callbacks());
        // With no title, the saved title is a space and the number, " 4" for slot 3.
        assertEquals(" 4", stored().getJSONObject(3).getString("title"));
        list(activity).getAdapter().getView(3, null, list(activity)).findViewById(R.id.detailButton).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        SaveSlotDetailActivity detail = Robolectric.buildActivity(SaveSlotDetailActivity.class, intent).setup().get();
        assertEquals(" 4", text(list(detail).getAdapter().getView(0, null, list(detail)), R.id.titleText));
        // With no detail, the detail row is empty.
        assertEquals("", text(list(detail).getAdapter().getView(3, null, list(detail)), R.id.detailText));
    }
}
