/*
 * Keeps the saved game in static fields and moves them to and from the first record of the
 * RecordStore "game", and breaks page text into lines that fit a width. load first resets every
 * field to its default and then overwrites them from the record if one exists; save writes the
 * same fields in the same order, so the two methods share one byte layout. wrapText stands apart:
 * it measures words with a TextFont and splits at line breaks and spaces.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.util.Vector;
import javax.microedition.rms.RecordStore;

/**
 * The saved state, kept in one record of the RecordStore "game".
 */
public final class GameData {

    static int level;
    static int levelsUnlocked;
    static int stageProgress;
    static int score;
    static boolean soundOn;
    static boolean vibrationOn;
    static boolean extraOption;
    /**
     * load and save both loop over recordCount ints, so this count is part of the saved layout:
     * with 20 the record is 4·4 + 3 + 20·4 = 99 bytes.
     */
    static int recordCount = 20;
    static int[] records = new int[recordCount];
    static ResourceTable resources = new ResourceTable();

    /**
     * A first start, with nothing saved yet, gets the defaults: no level yet, level 1 unlocked.
     */
    static void load() {
        // Defaults come before the read so that an empty store, or a read that throws, still
        // leaves every field set.
        level = 0;
        levelsUnlocked = 1;
        stageProgress = 0;
        score = 0;
        soundOn = false;
        vibrationOn = false;
        extraOption = false;
        records = new int[recordCount];
        try {
            // The true argument creates the store when it does not exist yet.
            RecordStore store = RecordStore.openRecordStore("game", true);
            try {
                // save keeps at most one record, and the first record added to a store gets ID 1,
                // so getRecord(1) is the saved game.
                if (store.getNumRecords() > 0) {
                    // The reads must follow save's writes exactly: four ints, three booleans, then
                    // recordCount ints.
                    DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                    level = in.readInt();
                    levelsUnlocked = in.readInt();
                    stageProgress = in.readInt();
                    score = in.readInt();
                    soundOn = in.readBoolean();
                    vibrationOn = in.readBoolean();
                    extraOption = in.readBoolean();
                    for (int i = 0; i < recordCount; i++) records[i] = in.readInt();
                }
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception ignored) { }
        // Set whether or not the read worked, so anything waiting on it is released on a failed
        // load too.
        MainCanvas.dataLoaded = true;
    }

    static void save() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(level);
            out.writeInt(levelsUnlocked);
            out.writeInt(stageProgress);
            out.writeInt(score);
            out.writeBoolean(soundOn);
            out.writeBoolean(vibrationOn);
            out.writeBoolean(extraOption);
            for (int i = 0; i < recordCount; i++) out.writeInt(records[i]);
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore("game", true);
            try {
                // setRecord replaces record 1 once it exists; only an empty store gets addRecord,
                // so the store never holds a second record.
                if (store.getNumRecords() > 0) store.setRecord(1, data, 0, data.length);
                else store.addRecord(data, 0, data.length);
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception ignored) { }
    }

    /**
     * Breaks the text at its line breaks, and between words so that no line is wider than width;
     * a word wider than that keeps a line of its own. With titleLine the first line, the page's
     * title, is kept whole. A leading '/' or '|' stays with the first word of its line.
     */
    static String[] wrapText(String text, TextFont font, int width, boolean titleLine) {
        Vector lines = new Vector();
        // Each pass takes the text up to the next '\n' or the end; start = end + 1 steps past the
        // break, so a blank line between two breaks gives an empty paragraph, while a final '\n'
        // adds nothing.
        for (int start = 0, end; start < text.length(); start = end + 1) {
            if ((end = text.indexOf('\n', start)) < 0) end = text.length();
            String paragraph = text.substring(start, end);
            // lines is empty only for the first paragraph, so titleLine affects that one alone,
            // however wide it is.
            if (titleLine && lines.isEmpty()) {
                lines.addElement(paragraph);
                continue;
            }
            String line = "";
            for (int wordStart = 0, wordEnd; ; wordStart = wordEnd + 1) {
                if ((wordEnd = paragraph.indexOf(' ', wordStart)) < 0) wordEnd = paragraph.length();
                String word = paragraph.substring(wordStart, wordEnd);
                String joined = line + " " + word;
                // A paragraph's first word starts the line with no leading space and is never
                // broken off, so a word wider than width stands alone, and a leading '/' or '|'
                // stays glued to it.
                if (wordStart == 0) joined = word;
                // Example with width = stringWidth("aaa bbb") and "aaa bbb ccc": "aaa bbb" fits,
                // "aaa bbb ccc" does not, so "aaa bbb" is emitted and "ccc" starts the next line.
                if (wordStart > 0 && font.stringWidth(joined) > width) {
                    lines.addElement(line);
                    joined = word;
                }
                line = joined;
                if (wordEnd >= paragraph.length()) break;
            }
            // The last line is always added, so an empty paragraph yields "".
            lines.addElement(line);
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }
}
