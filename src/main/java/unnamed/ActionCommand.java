/*
 * A LCDUI Command whose label is looked up from Messages by a short key, and which carries a
 * separate short type value that getType returns.
 */
package unnamed;

import com.nokia.mid.appl.sa.upload.Messages;

import javax.microedition.lcdui.Command;

public final class ActionCommand extends Command {

  private short type;

  public ActionCommand( final short type,
                        final short key,
                        final int commandType,
                        final int priority )
  {
    super( Messages.getString( key ), commandType, priority );
    this.type = type;
  }

  public short getType() {
    return type;
  }
}
