/*
 * keeps the registration values in static fields that outlive any one instance, and stores them as
 * a single record in the "settings" record store. startApp builds the canvas only once and starts
 * it on every call, destroyApp stops it, and exitGame runs that teardown before telling the
 * platform the midlet has ended. loadSettings and saveSettings move the same nine values in the
 * same order, so a change to one must be made in the other.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

// the midlet the phone starts: it shows the game canvas and keeps the registration values
public class RomanticRackets extends MIDlet
{
  static int regStep, codeDigit1, codeDigit2, codeDigit3;
  static int keyDigit1, keyDigit2, keyDigit3, regCount;
  static String deviceId;
  static String refCode = "0";  // ref= value of the site urls

  RacketsCanvas canvas;

  public void startApp()
  {
    // startApp runs again after a pause, so the canvas is built on the first call only and later
    // calls only start it again.
    if ( canvas == null )
    {
      canvas = new RacketsCanvas(Display.getDisplay(this), this);
    }
    canvas.start();
  }

  // the game loop goes on; startApp shows the canvas again
  public void pauseApp()
  {
  }

  public void destroyApp(boolean unconditional)
  {
    canvas.stop();
  }

  void exitGame()
  {
    // destroyApp runs first so the game loop is stopped before notifyDestroyed tells the host the
    // midlet is gone.
    destroyApp(false);
    notifyDestroyed();
  }

  // read the saved registration values, if any
  void loadSettings()
  {
    try
    {
      // true creates the store on the first run, so an empty store means nothing was saved yet and
      // the fields keep their defaults.
      RecordStore rs = RecordStore.openRecordStore("settings", true);
      if ( rs.getNumRecords() > 0 )
      {
        // the values are read in exactly the order saveSettings writes them; a record shorter than
        // that throws part way, and the fields read before the throw keep their new values.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
        regStep = in.readInt();
        codeDigit1 = in.readInt();
        codeDigit2 = in.readInt();
        codeDigit3 = in.readInt();
        keyDigit1 = in.readInt();
        keyDigit2 = in.readInt();
        keyDigit3 = in.readInt();
        regCount = in.readInt();
        deviceId = in.readUTF();
      }
      rs.closeRecordStore();
    }
    catch (Exception ex)
    {
    }
  }

  // write the registration values into record 1
  void saveSettings()
  {
    try
    {
      // each writeInt takes four bytes and writeUTF a two-byte length then the text, so the record
      // is 8 × 4 = 32 bytes plus 2 plus the encoded id.
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      out.writeInt(regStep);
      out.writeInt(codeDigit1);
      out.writeInt(codeDigit2);
      out.writeInt(codeDigit3);
      out.writeInt(keyDigit1);
      out.writeInt(keyDigit2);
      out.writeInt(keyDigit3);
      out.writeInt(regCount);
      out.writeUTF(deviceId);
      byte[] data = bytes.toByteArray();
      RecordStore rs = RecordStore.openRecordStore("settings", true);
      // a new store gives its first record id 1, so that record is overwritten and a second one is
      // never added.
      if ( rs.getNumRecords() > 0 )
      {
        rs.setRecord(1, data, 0, data.length);
      }
      else
      {
        rs.addRecord(data, 0, data.length);
      }
      rs.closeRecordStore();
    }
    catch (Exception ex)
    {
    }
  }
}
