/*
 * Returned by WebVpnRegKey.names(); it keeps the root and path, and both Enumeration methods are
 * native.
 */
import java.util.Enumeration;

class WebVpnRegKeyNameEnumeration implements Enumeration
{
    WebVpnRegKeyNameEnumeration(int root, String path)
    {
        this.root = root;
        this.path = path;
    }

    public native Object nextElement();

    public native boolean hasMoreElements();

    private int root, index = -1, hkey = 0, maxsize, count;
    private String path;
}
