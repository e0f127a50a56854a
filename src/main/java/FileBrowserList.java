import java.io.DataInputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

public final class FileBrowserList	extends List		
									implements Runnable, CommandListener {

    private Image folderIcon;
    private Image fileIcon;
    private Image textIcon;
    /**
     * Set by run just before listEntries drains it.
     */
    private Enumeration pathEnumeration;
    private String[] entries;
    /**
     * Reset value for selectedName: an empty selection makes run list currentPath instead of
     * opening a file.
     */
    private String emptyPath = "";
    String selectedName= emptyPath;
    /**
     * Ends with "/" in every case the commands produce; "/" alone stands for the list of file
     * system roots.
     */
    String currentPath= "/";
    /**
     * Entries ending with this suffix are shown with textIcon instead of fileIcon.
     */
    private String extension;

    private mod midlet;
    private Command openCommand= new Command("view", Command.OK, 1);
    private Command backCommand= new Command("back", Command.CANCEL, 1);
    private Command inHereCommand= new Command("in here", Command.BACK, 1);
    private Command exitCommand= new Command("exit", Command.BACK, 2);
	/**
	 * Set false at the start of saveFile and true only after the data is written and both streams
	 * are closed.
	 */
	boolean saved = false;

    public FileBrowserList(mod midlet,  String extension) {
        super("file", List.IMPLICIT);

        this.extension = extension;
        this.midlet = midlet;

        // A missing icon leaves its field null, and List.append accepts a null image, so the list
        // still works without icons.
        try {
            folderIcon = loadIcon("fol.png");
            fileIcon =  loadIcon("fil.png");
            textIcon =  loadIcon("fit.png");
        } catch (Exception ex) {
           
        }

        // The first run sees currentPath "/" and an empty selectedName, so the list starts at the
        // file system roots.
        new Thread(this).start();

        addCommand(openCommand);
        addCommand(backCommand);
        addCommand(inHereCommand);
        addCommand(exitCommand);
        setSelectCommand(openCommand);
        setCommandListener(this);
    }

    public final void commandAction(Command c, Displayable d) {

        // Cleared first so that back, in here and exit never open a file; only the open branch can
        // set a name.
        selectedName = emptyPath;
        if (c == openCommand && getSelectedIndex() >= 0) {
            String selected= getString(getSelectedIndex());
            if (selected.endsWith("/")) {
                // Folder entries end in "/", so appending keeps currentPath ending in "/", e.g.
                // "/" + "root1/" gives "/root1/".
                currentPath += selected;
            } else {
                selectedName = selected;
            }
        } else if (c == backCommand) {
            if (!currentPath.equals("/")) {
                // Searching from length − 2 skips the trailing slash: "/root1/docs/" finds the
                // slash at 6 and keeps "/root1/", while "/root1/" finds 0 and yields "/".
                int upPos = currentPath.lastIndexOf('/',  currentPath.length() - 2);
                currentPath = currentPath.substring(0, upPos + 1);
            }
        } else if (c == exitCommand) {
            midlet.notifyDestroyed();
        }

        // Every command, in here included, relists or opens on a fresh thread, so file access runs
        // there and not inside commandAction.
        new Thread(this).start();
    }

        /**
         * Synchronized so that threads started by quick successive commands list one at a time
         * rather than interleaving deleteAll and append.
         */
        public final synchronized void run() {

                String fullPath = currentPath + selectedName;

                try {

            // a path not ending in "/" is a file: hand it to the midlet
            if (!fullPath.endsWith("/")) {

				midlet.getfile(fullPath);
				return;
            }

            if (fullPath.equals("/")) {
                pathEnumeration = FileSystemRegistry.listRoots();
            } 
            else {
                FileConnection fc = openConnection(fullPath);
                pathEnumeration= fc.list();
                fc.close();
            }

            entries= listEntries();
            populateList();

        } catch (Exception ex) {
           
        }

      
    }


    private void populateList() {
        deleteAll();
        // An empty folder shows a single "folder empty" entry with no icon.
        if (entries.length > 0) {
            for (int i= 0; i < entries.length; i++) {
                String entry= entries[i];
                Image icon=null;
                if (entry.endsWith("/")) {
                    icon= folderIcon;
                } else if (entry.endsWith(extension)) {
                    icon= textIcon;
                } else {
                    icon= fileIcon;
                }
                append(entry, icon);
            }
        } else {
            append("folder empty", null);
        }
    }


    private String[] listEntries() {
        Vector vector= new Vector();
        String entry;
        while (pathEnumeration.hasMoreElements()) {
            entry= (String)pathEnumeration.nextElement();
            vector.addElement(entry);
        }

        String[] entries= new String[vector.size()];
        vector.copyInto(entries);
        return entries;
    }

    /**
     * Returns null if the connection cannot be opened.
     */
    private static FileConnection openConnection(String fullPath) {
        FileConnection fc= null;
        try {
            fc= (FileConnection)Connector.open("file://" + fullPath);
        } catch (Exception ex) {

        }
        return fc;
    }

        final void saveFile(byte[] data, String filename) {

		FileConnection w = null;
		OutputStream out = null;
		try {
			saved = false;
			// Starting at index 1 skips the leading slash; for "/root1/a/b.txt" the prefixes are
			// "/root1", which is skipped, then "/root1/a", created if absent, and the last segment
			// is the file itself.
			int slash = filename.indexOf("/",1);
			// create every missing parent directory except the root
			while(slash != -1) {
				String f = filename.substring(0,slash);
				System.out.println(f);
				if(!f.equals("/root1")) {
					FileConnection fc = (FileConnection)Connector.open("file://"+f);
					if(!fc.exists())
						fc.mkdir();
					fc.close();

				}
				slash = filename.indexOf("/",slash+1);
			}

			w = (FileConnection)Connector.open("file://"+filename);

			// An existing file is deleted and created again so that no old bytes remain past the
			// new data.
			if (w.exists())
				w.delete();
			w.create();

			out = w.openOutputStream();
			out.write(data);
			out.close();
			w.close();
			saved = true;
		}
		catch(Exception e) {
			// On any failure saved stays false, and whatever stream or connection was opened is
			// closed.
			System.out.println(e.getMessage());
			try {
				if (out != null)
					out.close();
				if (w != null)
					w.close();
			} catch(Exception e2) {}
		}

	}






        public static byte[] readFile(String filename) {

            byte[] out = null;
            FileConnection r = null;
            DataInputStream in = null;

            try {

					// A folder path yields null, as does any failure while opening or reading.
					if (filename.endsWith("/"))
					return null;

						r = (FileConnection)Connector.open("file://"+filename);

						in  = r.openDataInputStream();
						// The whole file is read into one array sized from fileSize.
						out = new byte[(int)r.fileSize()];
						in.readFully(out);
						in.close();

            r.close();

		}
		catch(Exception e) {
			try {
				if (in != null)
					in.close();
				if (r != null)
					r.close();
			} catch(Exception e2) {}
			return null;
		}

        return out;

	}





    private static Image loadIcon(String file) {
        try {
            // Icons are loaded from the resource root; any failure returns null.
            return Image.createImage("/" + file);
        } catch (Exception ex) {}

        return null;
    }

}
