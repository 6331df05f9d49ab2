/*
 * Holds how the application was launched, as an index into the known launch modes, plus an
 * optional list of file paths. It is built either directly or from a BebReader, reading the
 * launch_mode, files and event elements in that order.
 */
package unnamed;

import java.io.IOException;

public final class LaunchConfig {

  private final static String LAUNCH_SETTINGS = "Settings";

  private final static String LAUNCH_UPLOAD = "Upload";

  private final static String LAUNCH_STANDALONE = "StandAlone";

  private final static String[] LAUNCH_MODES = new String[]{
    LAUNCH_SETTINGS, LAUNCH_UPLOAD, LAUNCH_STANDALONE
  };

  private final int launchModeIndex;

  private final String[] files;

  public LaunchConfig( final int mode, final String[] files ) {
    this.launchModeIndex = mode;
    this.files = files;
  }

  LaunchConfig( final BebReader reader ) throws IOException {
    String launchModeString = reader.readElementNamed( "launch_mode" ).getStringValue();
    // look up the index of the launch mode, -1 if unknown
    int modeIndex = -1;
    for( int i = 0; i < LAUNCH_MODES.length; i++ ) {
      if( LAUNCH_MODES[ i ].equals( launchModeString ) ) {
        modeIndex = i;
        break;
      }
    }
    // Index 0 is Settings, 1 Upload and 2 StandAlone; any other string leaves -1 and fails with an
    // IOException.
    launchModeIndex = modeIndex;
    if( launchModeIndex == -1 ) {
      throw new IOException( "bad launch mode" );
    }
    files = ( String[] )reader.readElementNamed( "files" ).getValue( 11 );
    if( files != null ) {
      for( int i = 0; i < files.length; i++ ) {
        // Relative names get a leading slash, so "a.jpg" becomes "/a.jpg" while "/a.jpg" is kept.
        if( files[ i ].charAt( 0 ) != '/' ) {
          files[ i ] = "/" + files[ i ];
        }
      }
    }
    reader.readElementAt( "event", -2 );
  }


  public int getLaunchMode() {
    return launchModeIndex;
  }

  public String[] getFiles() {
    return files;
  }

  public boolean equals( final Object o ) {
    if( o == this ) {
      return true;
    }
    if( o == null || !( o instanceof LaunchConfig ) ) {
      return false;
    }
    final LaunchConfig other = ( LaunchConfig )o;
    if( launchModeIndex != other.launchModeIndex ) {
      return false;
    }
    // Null file lists are equal only to each other; otherwise both arrays must match element by
    // element in the same order.
    if( files == null || other.files == null ) {
      return files == other.files;
    }
    if( files.length != other.files.length ) {
      return false;
    }
    for( int i = 0; i < files.length; i++ ) {
      if( !files[ i ].equals( other.files[ i ] ) ) {
        return false;
      }
    }
    return true;
  }
}
