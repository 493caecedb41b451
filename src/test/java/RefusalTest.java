import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import org.junit.Test;

/** The trial check: a stored use time past the allowed days (text 98) leaves only the notice and Exit. */
public class RefusalTest {
    @Test
    public void usePastTheAllowedDaysShowsOnlyTheNoticeAndExitEndsTheMidlet() throws Exception {
        MIDlet first = Emulator.start("HighScoreMidlet");
        Game.check(Emulator.waitFor(10000, () -> Emulator.current() != null), "first start");
        long days = Long.parseLong((String) Emulator.call(first, "loadCachedText", 98));
        // "TS" as if the first start had been one day more than the allowed days ago: the last
        // clock reading, then the use time counted so far.
        ByteArrayOutputStream ts = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(ts);
        out.writeLong(System.currentTimeMillis() - (days + 1) * 86400000L);
        out.writeLong(0);
        try { RecordStore.deleteRecordStore("TS"); } catch (Exception absent) { }
        RecordStore store = RecordStore.openRecordStore("TS", true);
        store.addRecord(ts.toByteArray(), 0, ts.size());
        store.closeRecordStore();

        MIDlet midlet = Emulator.restart();
        Game.check(Emulator.waitFor(10000, () -> Emulator.current() instanceof Form), "the notice");
        Form form = (Form) Emulator.current();
        assertEquals(Emulator.call(midlet, "loadCachedText", 14), form.getTitle());
        assertEquals(1, form.size());
        assertEquals(Emulator.call(midlet, "loadCachedText", 99), ((StringItem) form.get(0)).getText());
        java.util.Vector<?> commands = (java.util.Vector<?>) Emulator.call(form, "getCommands");
        assertEquals(1, commands.size());
        assertEquals(Emulator.call(midlet, "loadCachedText", 9), ((Command) commands.get(0)).getLabel());
        // Nothing gets past the check: no loop, no question, the notice stays.
        Object screen = Emulator.get(midlet, "mainScreen");
        Emulator.sleep(1000);
        assertNull(Emulator.get(screen, "gameThread"));
        assertFalse((Boolean) Emulator.get(screen, "initialized"));
        assertTrue(Emulator.current() == form);

        Emulator.command((String) Emulator.call(midlet, "loadCachedText", 9));
        assertTrue((Boolean) Emulator.get(screen, "destroyed"));
        assertTrue((Boolean) Emulator.get(midlet, "destroyed"));
    }
}
