/*
 * Extends an LCDUI command, labelled from the text resources, with a short id so listeners can act
 * on the id rather than on the label.
 */
package unnamed;

import javax.microedition.lcdui.Command;

import com.nokia.mid.appl.sa.upload.fgclient.TextResources;

public final class IdCommand extends Command {

    private short commandId;

    public IdCommand(final short id, final short labelVarId, final int type, final int priority) {
        super(TextResources.getString(labelVarId), type, priority);
        commandId = id;
    }

    public final short getCommandId() {
        return commandId;
    }
}
