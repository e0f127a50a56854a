/*
 * Runs the MIDlet under MicroEmulator and drives FileBrowserList through its commands, checking
 * the listed entries and the files on disk. The tests share the static midlet, list and root, and
 * each starts where the previous one left the list, so the letter prefixes fix their order. press
 * selects an entry and invokes a private Command by reflection, and waitForEntry polls, giving the
 * list up to five seconds to show an entry.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Drives the MIDlet in MicroEmulator's headless mode, in this order, on a temporary file system
 * whose root1 holds docs/a.txt.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ModTest {

    static File root;
    static mod midlet;
    static FileBrowserList list;

    @BeforeClass
    public static void startMidlet() throws Exception {
        // A temp file is made and deleted only to get a fresh, unique name for the home folder.
        File home = File.createTempFile("home", "");
        home.delete();
        root = new File(home, ".microemulator/filesystem/root1");
        new File(root, "docs").mkdirs();
        FileOutputStream out = new FileOutputStream(new File(root, "docs/a.txt"));
        out.write("some text, some text, some text".getBytes("US-ASCII"));
        out.close();
        // MicroEmulator reads its file system from user.home, so root1 maps to the folder made
        // here.
        System.setProperty("user.home", home.getPath());

        Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "--impl",
                "org.microemu.cldc.file.FileSystem", "mod" });
        midlet = (mod)MIDletBridge.getCurrentMIDlet();
        // Waits up to 5 seconds, 100 tries of 50 ms, for startApp to show the list.
        for (int tries = 0; tries < 100 && list == null; tries++) {
            Thread.sleep(50);
            list = (FileBrowserList)Display.getDisplay(midlet).getCurrent();
        }
    }

    static void press(String command, String entry) throws Exception {
        for (int i = 0; i < list.size(); i++) {
            // A null entry matches nothing, so the command runs with no selection.
            if (list.getString(i).equals(entry)) {
                list.setSelectedIndex(i, true);
            }
        }
        Field field = FileBrowserList.class.getDeclaredField(command);
        field.setAccessible(true);
        list.commandAction((Command)field.get(list), list);
    }

    static void waitForEntry(String entry) throws Exception {
        for (int tries = 0; tries < 100; tries++) {
            for (int i = 0; i < list.size(); i++) {
                if (list.getString(i).equals(entry)) {
                    return;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no entry " + entry);
    }

    /** The file connections that MicroEmulator holds open, the probe's own aside. */
    static int openConnections() throws Exception {
        // Reads MicroEmulator's private list of open connections by reflection, so it depends on
        // those field names.
        Connection probe = Connector.open("file:///root1/");
        Field field = probe.getClass().getDeclaredField("notifyClosed");
        field.setAccessible(true);
        Object connector = field.get(probe);
        field = connector.getClass().getDeclaredField("openConnection");
        field.setAccessible(true);
        int count = ((java.util.List)field.get(connector)).size() - 1;
        probe.close();
        return count;
    }

    @Test
    public void a_startListsTheRoots() throws Exception {
        waitForEntry("root1/");
    }

    @Test
    public void b_viewOnAFolderListsItsEntries() throws Exception {
        int open = openConnections();
        press("openCommand", "root1/");
        waitForEntry("docs/");
        press("openCommand", "docs/");
        waitForEntry("a.txt");
        // Browsing two folders must leave no extra connection open.
        assertEquals(open, openConnections());

        // view with no entry selected, as in a list not yet filled, lists the folder again
        list.deleteAll();
        press("openCommand", null);
        waitForEntry("a.txt");
    }

    @Test
    public void c_backGoesToTheParent() throws Exception {
        press("backCommand", null);
        waitForEntry("docs/");
        assertEquals("/root1/", list.currentPath);
        press("openCommand", "docs/");
        waitForEntry("a.txt");
    }

    @Test
    public void d_viewOnAFileWritesItsGzipBesideIt() throws Exception {
        press("openCommand", "a.txt");
        // Waits for the Alert that getfile shows when it finishes.
        for (int tries = 0; tries < 100
                && !(Display.getDisplay(midlet).getCurrent() instanceof Alert); tries++) {
            Thread.sleep(50);
        }
        // 31 is the length of the text written in startMidlet.
        byte[] text = new byte[31];
        new RandomAccessFile(new File(root, "docs/a.txt"), "r").readFully(text);
        byte[] gz = new byte[(int)new File(root, "docs/a.txt.gz").length()];
        new RandomAccessFile(new File(root, "docs/a.txt.gz"), "r").readFully(gz);
        assertArrayEquals(text, DeflateWriterTest.gunzip(gz));

        // The folder is listed again, now with the new .gz file.
        press("inHereCommand", null);
        waitForEntry("a.txt.gz");
    }

    @Test
    public void e_saveFileCreatesMissingParents() throws Exception {
        list.saveFile(new byte[] { 7 }, "/root1/new/deeper/b.bin");
        assertTrue(list.saved);
        // Both missing folders are made and the one byte is written.
        assertEquals(1, new File(root, "new/deeper/b.bin").length());
    }

    @Test
    public void f_readFileGivesNullForAFolder() {
        assertNull(FileBrowserList.readFile("/root1/docs/"));
    }

    @Test
    public void g_exitEndsTheMidlet() throws Exception {
        press("exitCommand", null);
        // After exit, the emulator no longer reports this MIDlet as current.
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }
}
