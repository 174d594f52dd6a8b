/*
 * Wraps one registry key, named by a predefined root handle and a path, whose values are read, set
 * and removed through native methods. The key can also be enumerated through native methods. It
 * can also write a registry export file: openRegFile writes the header and the key line,
 * writeRegFile adds one value per call, and closeRegFile flushes and ends the file. These three
 * calls share the bw writer, which openRegFile sets and a successful closeRegFile clears. They
 * must therefore run in that order, with one open file per instance at a time.
 */
import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Enumeration;

public class WebVpnRegKey
{
    public static final int VERSION = 6;

    static {
        // Runs once when the class is initialised. If the library cannot be loaded, initialisation
        // fails with UnsatisfiedLinkError.
        System.loadLibrary("WebVpnRegKey");
    }

    /**
     * Handle values of the predefined root keys. openRegFile maps each one to its text name and
     * rejects any other root.
     */
    public static final int HKEY_CLASSES_ROOT        = 0x80000000;
    public static final int HKEY_CURRENT_USER        = 0x80000001;
    public static final int HKEY_LOCAL_MACHINE       = 0x80000002;
    public static final int HKEY_USERS               = 0x80000003;
    public static final int HKEY_CURRENT_CONFIG      = 0x80000005;
    public static final int HKEY_DYN_DATA            = 0x80000006;

    public WebVpnRegKey(int root, String path)
    {
        this.root = root;
        this.path = path;
    }

    public Enumeration names()
    {
        return new WebVpnRegKeyNameEnumeration(root, path);
    }

    public Enumeration keys()
    {
        return new WebVpnRegKeyEnumeration(root, path);
    }

    public native Object getValue(String key);

    /**
     * Turns any exception thrown by getValue, such as one for a missing value, into a null result.
     */
    public Object getValueOrNull(String key) {
        try {
            return getValue(key);
        } catch (Exception e) {
            return null;
        }
    }

    public native void setValue(String key, Object data);

    public native void removeValue(String key);

    public void openRegFile(String file)
    {
        String roottext;

        // Checked first, so a second open on the same instance fails before the root and path are
        // examined or any file is created.
        if (bw != null)
            throw new WebVpnRegKeyException("Registry file already open");

        switch (root)
        {
            case HKEY_CLASSES_ROOT:
                roottext = "HKEY_CLASSES_ROOT\\";
                break;

            case HKEY_CURRENT_USER:
                roottext = "HKEY_CURRENT_USER\\";
                break;

            case HKEY_LOCAL_MACHINE:
                roottext = "HKEY_LOCAL_MACHINE\\";
                break;

            case HKEY_USERS:
                roottext = "HKEY_USERS\\";
                break;

            case HKEY_CURRENT_CONFIG:
                roottext = "HKEY_CURRENT_CONFIG\\";
                break;

            case HKEY_DYN_DATA:
                roottext = "HKEY_DYN_DATA\\";
                break;

            default:
                throw new WebVpnRegKeyException("Unknown root");
        }

        // The root and path are validated before the file is created, so a bad argument leaves no
        // file behind.
        if (path == null)
            throw new WebVpnRegKeyException("Unknown path");

        try {
            bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), "UTF-16LE"));
            // The file is written as UTF-16 little-endian, with the byte order mark 0xFEFF as its
            // first character.
            bw.write(0xFEFF);
            writeStringToRegFile("Windows Registry Editor Version 5.00\r\n\r\n");
            writeStringToRegFile("[");
            writeStringToRegFile(roottext);
            writeStringToRegFile(path);
            writeStringToRegFile("]\r\n");
        } catch (IOException e) {
            throw new WebVpnRegKeyException(e.getMessage());
        }
    }

    private void writeStringToRegFile(String str) {
        if (bw == null)
            throw new WebVpnRegKeyException("No Registry file open");

        try {
            bw.write(str, 0, str.length());
        } catch (IOException e) {
            throw new WebVpnRegKeyException(e.getMessage());
        }
    }

    public void writeRegFile(String keyName, Object keyData) {
        String data;

        if (bw == null)
            throw new WebVpnRegKeyException("No Registry file open");

        if (keyData instanceof String) {
            // Backslashes are doubled before quotes are escaped, so the backslash added in front
            // of a quote is not itself doubled. Example: a"b\c becomes "a\"b\\c".
            data = "\"" + keyName + "\"=\"" + ((String)keyData).replace("\\", "\\\\").replace("\"", "\\\"") + "\"\r\n";
            writeStringToRegFile(data);

        } else if (keyData instanceof Integer) {
            // toHexString treats the value as unsigned, and the result is left-padded to eight
            // digits. Example: 255 becomes dword:000000FF and -1 becomes dword:FFFFFFFF.
            String intData = Integer.toHexString(((Integer)keyData).intValue()).toUpperCase();
            int cnt = intData.length();
            if (cnt < 8)
                intData = "00000000".substring(cnt) + intData;
            data = "\"" + keyName + "\"=dword:" + intData + "\r\n";
            writeStringToRegFile(data);

        } else if (keyData instanceof byte[]) {
            data = "\"" + keyName + "\"=hex:";
            writeStringToRegFile(data);

            byte[] bytes = (byte[])keyData;
            StringBuffer buf = new StringBuffer();
            // Each byte is masked to 0..255 and written as two uppercase hex digits, separated by
            // commas. Example: {1, -1} gives hex:01,FF, and an empty array gives hex: alone.
            for (int i=0; i<bytes.length; i++) {
                if (i != 0) buf.append(",");
                int b = bytes[i] & 0xFF;
                if (b < 16)
                    buf.append("0");
                buf.append(Integer.toHexString(b).toUpperCase());
            }
            buf.append("\r\n");
            writeStringToRegFile(buf.toString());

        } else
            throw new WebVpnRegKeyException("Unknown type");
    }

    public void closeRegFile() {
        if (bw == null)
            throw new WebVpnRegKeyException("No Registry file open");

        try {
            // bw is cleared only after both flush and close succeed; after that, a new openRegFile
            // is allowed.
            bw.flush();
            bw.close();
        } catch (IOException e) {
            throw new WebVpnRegKeyException(e.getMessage());
        }

        bw = null;
    }

    public native int getVersion();

    public static native String getWinDir();

    public static native String getSysDir();

    public native void notifyMSIE();

    private int root;
    private String path;

    private BufferedWriter bw = null;
}
