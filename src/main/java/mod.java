import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The app's MIDlet: shows FileBrowserList and turns the file picked there into a gzip file
 * beside it.
 */
public class mod extends MIDlet {

    private FileBrowserList list;

    public void startApp() {
        // startApp runs again on resume; the list and its folder are kept.
        if (list == null) {
            list = new FileBrowserList(this, ".txt");
        }
        Display.getDisplay(this).setCurrent(list);
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
    }

    /**
     * Called on the list's thread with the picked file's full path.
     */
    final void getfile(String path) {
        byte[] data = FileBrowserList.readFile(path);
        String message = "nothing saved";

        if (data != null) {
            list.saveFile(DeflateWriter.gzip(data), path + ".gz");
            if (list.saved) {
                message = "saved " + path + ".gz";
            }
        }

        Alert alert = new Alert("gzip", message, null, AlertType.INFO);
        Display.getDisplay(this).setCurrent(alert, list);
    }
}
