/*
 * Starts the app once by decoding a URL from the bundled "/pku" resource, checking it against a
 * stored checksum and the MIDP-2.0 profile, then creating a DiamondCanvas. Static fields expose
 * the result, and exit can open the URL before destroying the MIDlet.
 */
import java.io.DataInputStream;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class DiamondMIDlet
  extends MIDlet
{
  private static DiamondMIDlet instance;
  private DiamondCanvas canvas;

  public DiamondMIDlet()
  {
    instance = this;
  }

  public final void startApp()
  {
    if (canvas == null)
    {
      DataInputStream is = null;
      try
      {
        is = new DataInputStream(getClass().getResourceAsStream("/pku"));
        int x = is.readInt();
        int d = x * (-x);
        byte sum = 0;

        // Both seeds are XOR-unmasked with keys derived from the first integer, and each byte is
        // then XORed with the next d = a*d mod b, from the buffer's end.
        int a = is.readInt() ^ d;
        d *= -d;
        int b = is.readInt() ^ d;
        int l;
        // The buffer size is masked, the loop counter is not
        byte[] data = new byte[(l = is.readUnsignedShort()) & 1023];
        is.readFully(data);

        while (--l >= 0)
        {
          d = (a * d) % b;
          sum += data[l] ^= d;
        }
        // The stored byte must equal the byte sum of the decoded data, which wraps.
        loaded = is.readByte() == sum;
        if (loaded) platformUrl = new String(data, "UTF-8");
      }
      catch(Exception e)
      {
        loaded = false;
      }
      finally
      {
        if (is != null) try { is.close(); } catch(Exception e) {}
      }
      // Check if MIDP-2.0 is supported
      String s = System.getProperty("microedition.profiles");
      // platformRequest needs MIDP-2.0.
      loaded &= (s != null && s.indexOf("MIDP-2.0") >= 0);

      canvas = new DiamondCanvas(Display.getDisplay(this), this);
    }
  }

  public final void pauseApp() {}

  public final void destroyApp(boolean unconditional) {}

  public final static void exit()
  {
    try
    {
      // The URL opens only if launchPlatformRequest was set.
      if (launchPlatformRequest&&instance!=null)
        instance.platformRequest(platformUrl);
    }
    catch (ConnectionNotFoundException e) {}
    finally
    {
      instance.notifyDestroyed();
    }
    instance = null;
  }

  public static String platformUrl;
  public static boolean launchPlatformRequest;
  public static boolean loaded;
}
