/*
 * Reads a list of servers, three strings each, from record 1 of the APP_SERVERS record store when
 * constructed, into the servers table. The record holds a signed count byte followed by three UTF
 * strings per server.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class AppServerStore {
  public String host = null;
  public String port = null;
  public String path = null;
  public boolean loaded = false;
  private Hashtable cache = new Hashtable();
  private static TimedThread instance = null;
  private int selectedIndex = -1;
  private byte[] recordBytes = null;
  private boolean dirty = false;
  private String[][] servers = null;
  private byte serverCount = 0;

  public AppServerStore() {
    this.loadServers();
  }

  public void loadServers() {
    byte[] recordData;
    RecordStore store = null;
    try {
      // Opening without creating throws when the store is absent, and getRecord throws for a
      // missing record 1; both are RecordStoreExceptions and land in the catch below.
      store = RecordStore.openRecordStore("APP_SERVERS", false);
      recordData = store.getRecord(1);
      store.closeRecordStore();
    } catch (RecordStoreException e) {
      // Any store failure leaves servers unset; loaded is never set here. An opened store is
      // closed again.
      try {
        if (store != null) store.closeRecordStore();
      } catch (RecordStoreException ex) {
      }
      return;
    }

    ByteArrayInputStream bais = new ByteArrayInputStream(recordData);
    DataInputStream dis = new DataInputStream(bais);

    try {
      // count byte, then three UTF strings per server
      byte count = dis.readByte();
      // The count is a signed byte, so zero or a stored value above 127 reads as zero or negative
      // and leaves servers null.
      if (count > 0) {
        servers = new String[count][3];
        for (int i = 0; i < count; i++) {
          servers[i][0] = dis.readUTF();
          servers[i][1] = dis.readUTF();
          servers[i][2] = dis.readUTF();
        }
      }
      dis.close();
      bais.close();
    } catch (IOException e) {
    }
  }
}
