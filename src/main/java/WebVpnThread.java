/**
 * Thread base class that adds console logging gated by WebVpnPortForward.getDebug(), with each
 * line tagged by class and thread name. It also provides a static hex dump helper.
 */
public class WebVpnThread extends Thread
{
    /**
     * Constructs a new WebVpnThread belonging to the specified thread group.
     *
     *@param        group
     *              the ThreadGroup to put this thread into.
     */
    public WebVpnThread(ThreadGroup group)
    {
        // With a null Runnable the thread runs its own run(), which a subclass must override to do
        // any work.
        super(group, (Runnable)null);
    }

    /**
     * Constructs a new WebVpnThread with a default name for this thread. The
     * name is formed according to the scheme "Thread-*n*" where '*n*'
     * represents the unique integer identifying the current thread instance.
     */
    public WebVpnThread()
    {
        super();
    }

    /**
     * Logs at debug level 2 when the garbage collector finalises the thread object.
     */
    public void finalize()
    {
        consolePrint(2, "finalize()");
    }

    /**
     * Prints the first count bytes of b, 16 per line, as uppercase hex followed by the same bytes
     * as characters, with ISO control characters shown as dots. count must not exceed b.length,
     * and zero or less prints nothing.
     */
    public static void printBytes(byte[] b, int count)
    {
        String str;
        int i, len, total=0;

        while (count-total >= 16)
        {
            str = "";
            for (i=0; i<16; i++)
            {
                int val = b[total+i];
                // Java bytes are signed, so adding 256 maps, for example, -1 to 255.
                if (val<0) val+=256;
                String s = Integer.toString(val, 16);
                if (s.length() == 1)
                    str += "0";
                str += s.toUpperCase() + " ";
            }
            str += "   ";
            for (i=0; i<16; i++)
            {
                int val = b[total+i];
                if (val<0) val+=256;
                if (Character.isISOControl((char)val))
                    str += ".";
                else
                    str += Character.toString((char)val);
            }
            System.out.println(str);
            total += 16;
        }

        if ((len=count-total) > 0)
        {
            str = "";
            for (i=0; i<len; i++)
            {
                int val = b[total+i];
                if (val<0) val+=256;
                String s = Integer.toString(val, 16);
                if (s.length() == 1)
                    str += "0";
                str += s.toUpperCase() + " ";
            }
            // The last short line gets 19 - len spaces between its hex and character parts.
            // Example: count 20 prints one full line, then 4 bytes followed by 15 spaces.
            for (i=19-len; i>0; i--)
                str += " ";
            for (i=0; i<len; i++)
            {
                int val = b[total+i];
                if (val<0) val+=256;
                if (Character.isISOControl((char)val))
                    str += ".";
                else
                    str += Character.toString((char)val);
            }
            System.out.println(str);
            total += 16;
        }
    }

    public void consolePrint(int level, String str)
    {
        // Nothing prints when the current debug level is below level, and a null message prints as
        // empty text.
        if (WebVpnPortForward.getDebug() >= level)
        {
            System.out.println(this.getClass().getName() + ":" + this.getName() +
                ": " + (str != null ? str : ""));
        }
    }

    public void consolePrintStack(int level, Exception e, String str)
    {
        if (WebVpnPortForward.getDebug() >= level)
        {
            System.out.println(this.getClass().getName() + ":" + this.getName() +
                ": " + (str != null ? str : ""));
            // The prefix goes to standard output, while the stack trace goes to standard error.
            e.printStackTrace();
        }
    }

    public void consolePrintStack(int level, Exception e)
    {
        consolePrintStack(level, e, null);
    }
}
