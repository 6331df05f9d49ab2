/*
 * Keeps application-wide state: two persisted counters and a debug flag stored in a record store,
 * plus access to the MIDlet's properties. loadSettings must run first, since it records the MIDlet
 * that property lookups use and restores the counters. Each counter value handed out is saved
 * right away.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class Settings {

  private static MIDlet midlet;

  private static int idCounter = 0;

  private static int uploadCounter = 0;

  private static boolean debugEnabled = false;

  private final static String secretA = new String( new char[]{} );

  private final static String secretB = new String( new char[]{} );


  ///////////////////////////////////
  // state database

  public static void loadSettings( final MIDlet midlet ) {
    Settings.midlet = midlet;
    try {
      final RecordStore rs = RecordStore.openRecordStore( "settings", true );
      // A next record id above 1 means a record has been added before; a fresh store leaves the
      // defaults in place.
      if( rs.getNextRecordID() > 1 ) {
        final byte[] data = rs.getRecord( 1 );
        final ByteArrayInputStream  bais = new ByteArrayInputStream( data );
        final DataInputStream dis = new DataInputStream( bais );
        idCounter = dis.readInt();
        uploadCounter = dis.readInt();
        debugEnabled = dis.readBoolean();
        dis.close();
        bais.close();
      }
      rs.closeRecordStore();
    } catch( final Exception ex ) {
      Log.error( "[Settings.saveSettingsToRMS] " + ex );
    }
  }

  private static synchronized void saveSettings() {
    try {
      // The record is 9 bytes: two 4-byte ints then one boolean byte, read back in the same order
      // by loadSettings.
      final ByteArrayOutputStream baos = new ByteArrayOutputStream( 4 );
      final DataOutputStream dos = new DataOutputStream( baos );
      dos.writeInt( idCounter );
      dos.writeInt( uploadCounter );
      dos.writeBoolean( debugEnabled );
      dos.flush();
      final byte[] data = baos.toByteArray();
      dos.close();
      final RecordStore rs = RecordStore.openRecordStore( "settings", true );
      // A next id of 1 means the store is empty, so addRecord creates record 1; later saves
      // overwrite it.
      if( rs.getNextRecordID() == 1 ) {
        rs.addRecord( data, 0, data.length );
      } else {
        rs.setRecord( 1, data, 0, data.length );
      }
      rs.closeRecordStore();
    } catch( final Exception ex ) {
      Log.error( "[Settings.saveSettingsToRMS] " + ex );
    }
  }

  /**
   * Returns the value before incrementing, so ids start at 0, and persists the new value on every
   * call under the class lock.
   */
  public static synchronized int nextId() {
    int result = idCounter;
    idCounter++;
    saveSettings();
    return result;
  }

  public static synchronized int nextUploadId() {
    final int result = uploadCounter;
    uploadCounter++;
    saveSettings();
    return result;
  }


  ///////////////////////////////////
  // application properties

  public static String getAppProperty( final String name ) {
    return midlet.getAppProperty( name );
  }

  public static int[] getIntArrayProperty( final String name,
                                           final char separator,
                                           final int[] defValue )
  {
    final String str = midlet.getAppProperty( name );
    final Vector elements = new Vector();
    int position = 0;
    // values are always separated by commas
    int separatorPos = str.indexOf( ',', position );
    // For "10,20,30" the loop takes "10" and "20", and the tail "30" is added after it; a trailing
    // comma as in "1,2," adds no empty last element.
    while( separatorPos != -1 && position < str.length() ) {
      elements.addElement( str.substring( position, separatorPos ) );
      position = separatorPos + 1;
      separatorPos = str.indexOf( ',', position );
    }
    if( position < str.length() ) {
      elements.addElement( str.substring( position ) );
    }
    final String[] strArray = new String[ elements.size() ];
    elements.copyInto( strArray );
    // Any element that is not a base-10 integer, including an empty one from ",,", makes the whole
    // result defValue.
    try {
      final int[] result = new int[ strArray.length ];
      for( int i = 0; i < strArray.length; i++ ) {
        result[ i ] = Integer.parseInt( strArray[ i ], 10 );
      }
      return result;
    } catch( final NumberFormatException nfe ) {
      return defValue;
    }
  }

  public static String getSecretA() {
    return transform( secretA );
  }

  public static String getSecretB() {
    return transform( secretB );
  }

  /**
   * Keeps one output character for every third input position, combining it by XOR with the
   * preceding character, the second character and values derived from the position and the length.
   */
  private static String transform( final String str ) {
    final char[] chars = str.toCharArray();
    final char[] result = new char[ chars.length / 3];
    final int length = chars.length;
    int written = 0;
    for( int j = 1; j < length; j++ ) {
      if( ( j % 3 ) != 0 ) {
        continue;
      }
      final char d = ( char )( ( char )( chars[ 1 ] ^ chars[ j - 1 ] ) ^ chars[ j ] ^ j ^ ( length - j ) );
      result[ written ] = d;
      written++;
    }
    return new String( result );
  }

  public static boolean isDebugEnabled() {
    return debugEnabled;
  }

  public static void enableDebug() {
    debugEnabled = true;
  }

}
