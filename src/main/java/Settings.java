/*
 * Holds every setting in static fields and stores them as one record, written field by field
 * through DataOutputStream. load and save must read and write the same fields in the same order
 * and types. A new field has to be added to both at the same place, or stored records will be
 * misread. Store failures are printed and otherwise ignored, leaving the values in memory as they
 * were.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

/**
 * The browser's settings, kept as one record in the RecordStore "settings".
 */
public final class Settings
{

    private Settings()
    {
    }

    /**
     * The serial number, client version, favourites and bytesReceived are left untouched.
     */
    public static void applyDefaults()
    {
        level = 5;
        theme = 0;
        font = 0;
        language = 0;
        cacheSize = 15;
        pages = true;
        session = true;
        cookies = true;
        saveEnabled = true;
        autoLoad = false;
        scroll = true;
        limit = 100;
        mode = 0;
        backgroundColor = 0xffffff;
        showImages = true;
        imageMode = 1;
        favoriteMode = 0;
        sizeLimit = 30000;
        bufferType = 0;
        sessionState = 0;
        minMemory = 20000L;
        jsEnabled = false;
        autoDirect = false;
    }

    /**
     * Reads the stored settings; with none stored, the defaults stay.
     */
    public static void load()
    {
        // Defaults go in first, so with no record every field keeps its default, and a failure
        // partway through leaves the fields not yet read at their defaults.
        applyDefaults();
        try
        {
            // Passing true creates the store when it does not exist.
            RecordStore rs = RecordStore.openRecordStore(STORE, true);
            try
            {
                // An empty store returns here, and the finally still closes it.
                if(rs.getNumRecords() == 0)
                    return;
                // The settings are in record 1, the id a fresh record store gives its first
                // record.
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
                level = in.readInt();
                theme = in.readInt();
                font = in.readInt();
                language = in.readInt();
                cacheSize = in.readInt();
                pages = in.readBoolean();
                session = in.readBoolean();
                cookies = in.readBoolean();
                saveEnabled = in.readBoolean();
                autoLoad = in.readBoolean();
                scroll = in.readBoolean();
                limit = in.readInt();
                mode = in.readInt();
                backgroundColor = in.readInt();
                showImages = in.readBoolean();
                imageMode = in.readInt();
                favoriteMode = in.readInt();
                sizeLimit = in.readInt();
                bufferType = in.readInt();
                sessionState = in.readInt();
                minMemory = in.readLong();
                jsEnabled = in.readBoolean();
                autoDirect = in.readBoolean();
                String s = in.readUTF();
                // An empty string stands for null, matching how save writes it.
                Util.serialNumber = s.length() == 0 ? null : s;
                s = in.readUTF();
                clientVersion = s.length() == 0 ? null : s;
                // The favourites are replaced, not merged: a count is read, then that many
                // strings.
                favorites.removeAllElements();
                for(int i = in.readInt(); i > 0; i--)
                    favorites.addElement(in.readUTF());
            }
            finally
            {
                rs.closeRecordStore();
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    public static void save()
    {
        try
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(level);
            out.writeInt(theme);
            out.writeInt(font);
            out.writeInt(language);
            out.writeInt(cacheSize);
            out.writeBoolean(pages);
            out.writeBoolean(session);
            out.writeBoolean(cookies);
            out.writeBoolean(saveEnabled);
            out.writeBoolean(autoLoad);
            out.writeBoolean(scroll);
            out.writeInt(limit);
            out.writeInt(mode);
            out.writeInt(backgroundColor);
            out.writeBoolean(showImages);
            out.writeInt(imageMode);
            out.writeInt(favoriteMode);
            out.writeInt(sizeLimit);
            out.writeInt(bufferType);
            out.writeInt(sessionState);
            out.writeLong(minMemory);
            out.writeBoolean(jsEnabled);
            out.writeBoolean(autoDirect);
            out.writeUTF(Util.serialNumber == null ? "" : Util.serialNumber);
            out.writeUTF(clientVersion == null ? "" : clientVersion);
            out.writeInt(favorites.size());
            for(int i = 0; i < favorites.size(); i++)
                out.writeUTF((String)favorites.elementAt(i));
            byte record[] = bytes.toByteArray();
            RecordStore rs = RecordStore.openRecordStore(STORE, true);
            // The first save adds the record, which gets id 1; later saves overwrite it.
            if(rs.getNumRecords() == 0)
                rs.addRecord(record, 0, record.length);
            else
                rs.setRecord(1, record, 0, record.length);
            rs.closeRecordStore();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Removes the stored record, with the serial number, client version and favourites.
     */
    public static void reset()
    {
        try
        {
            // A failure, for example when there is no store, is ignored, and the in-memory values
            // below are cleared anyway. The other settings keep their values until load or
            // applyDefaults.
            RecordStore.deleteRecordStore(STORE);
        }
        catch(Exception e)
        {
        }
        Util.serialNumber = null;
        clientVersion = null;
        favorites.removeAllElements();
    }

    public static void storeSerial(String s)
    {
        Util.serialNumber = s;
        // save writes every setting, not only the serial.
        save();
    }

    public static void recordBytes(long n)
    {
        // This total lives only in memory; save does not write it.
        bytesReceived += n;
    }

    public static void setClientVersion(String s)
    {
        clientVersion = s;
        save();
    }

    public static String clientVersion()
    {
        return clientVersion;
    }

    /**
     * A favourite as the server sends it: "title|address", or the address alone.
     */
    public static void addFavorite(String s)
    {
        // Null, empty and duplicate entries are skipped, yet every call saves.
        if(s != null && s.length() > 0 && !favorites.contains(s))
            favorites.addElement(s);
        save();
    }

    public static void resetFavorites()
    {
        // This clears only the list in memory; the next save stores the empty list.
        favorites.removeAllElements();
    }

    /**
     * "name=value" from the server sets the server-controlled setting of that name.
     */
    public static void handleItem(String item)
    {
        int i = item == null ? -1 : item.indexOf('=');
        // An item with no '=', or with an empty name (i is 0), is ignored.
        if(i <= 0)
            return;
        String name = item.substring(0, i).trim();
        String value = item.substring(i + 1).trim();
        // The value is read both as a number and as a flag; "true" or "1" makes the flag true.
        int n = Util.parseCount(value);
        boolean flag = value.equals("true") || value.equals("1");
        if(name.equals("favoriteMode"))
            favoriteMode = n;
        else if(name.equals("imageMode"))
            imageMode = n;
        else if(name.equals("sizeLimit"))
            sizeLimit = n;
        else if(name.equals("bufferType"))
            bufferType = n;
        else if(name.equals("sessionState"))
            sessionState = n;
        else if(name.equals("minMemory"))
            minMemory = n;
        else if(name.equals("jsEnabled"))
            jsEnabled = flag;
        else if(name.equals("autoDirect"))
            autoDirect = flag;
        else
            return;
        // This is reached only for a known name, so an unknown name leaves the record unchanged.
        save();
    }

    private static final String STORE = "settings";
    public static int level;
    public static int theme;
    public static int font;
    public static int language;
    public static int cacheSize;
    public static boolean pages;
    public static boolean session;
    public static boolean cookies;
    public static boolean saveEnabled;
    public static boolean autoLoad;
    public static boolean scroll;
    public static int limit;
    /** 0 is Web (through the proxy server), 1 is Wap (direct). */
    public static int mode;
    public static int backgroundColor;
    public static boolean showImages;
    public static int imageMode;
    public static int favoriteMode;
    public static int sizeLimit;
    public static int bufferType;
    public static int sessionState;
    public static long minMemory;
    public static boolean jsEnabled;
    public static boolean autoDirect;
    /**
     * Total counted through recordBytes since the program started.
     */
    public static long bytesReceived;
    private static String clientVersion;
    /**
     * Entries in the form addFavorite describes, in the order they were added.
     */
    public static Vector favorites = new Vector();
}
