/*
 * Builds a text screen in one of two ways. One way uses four fixed modes, each taking its title,
 * message and commands from the text resources. The other takes a title and key/value rows from
 * the caller.
 */
package unnamed;

import com.nokia.mid.appl.sa.upload.fgclient.TextResources;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;

/** Static help screen component.
 */
public class InfoForm extends Form {
    
    /** Information screen for the given mode (1 to 4).
     */
    public InfoForm(short id) {
        super(TextResources.getString(10));
        String message;
        
        // Modes 3 and 4 show the same sign-up text and differ only in their command. Any other id
        // throws before anything is appended.
        switch(id) {
            case 1:
                message = TextResources.getString(1);
                addCommand(new IdCommand((short) 1, (short) 2, Command.BACK, 1));
                break;

            case 2:
                // Only mode 2 replaces the title set by the superclass call, and only mode 2
                // offers both an OK and an EXIT command.
                setTitle(TextResources.getString(48));
                message = TextResources.getString(46);
                addCommand(new IdCommand((short) 13, (short) 47, Command.OK, 1));
                addCommand(new IdCommand((short) 2, (short) 6, Command.EXIT, 1));
                break;
                
            case 3:
                // the sign-up text holds a %U placeholder for the sign-up URL
                String registerMessage = TextResources.getString(0);
                message = Strings.replace(registerMessage, "%U", SettingsStore.getAppProperty("SignUpUrl"));
                addCommand(new IdCommand((short) 1, (short) 2, Command.BACK, 1));
                break;
                
            case 4:
            	
                registerMessage = TextResources.getString(0);
                message = Strings.replace(registerMessage, "%U", SettingsStore.getAppProperty("SignUpUrl"));
                addCommand(new IdCommand((short) 38, (short) 12, Command.OK, 1));
                break;
                
            default:
                throw new IllegalArgumentException("Invalid mode");
        }
        
        // The whole message goes into a single unlabelled StringItem in a plain, medium,
        // proportional font.
        StringItem si = new StringItem(null, message);
        si.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
        append(si);
    }
    
    /** About/help screen component.
     *  @param lines The title followed by key-value pairs.
     */
    public InfoForm(String[] lines) {
        // lines[0] is the title, and the entries after it alternate key, value. So lines needs an
        // odd length, or reading lines[i+1] for the last key runs past the end. E.g.
        // {"About","Version","1.0","Build",null} shows one row, Version with 1.0.
        super(lines[0]);
        addCommand(new IdCommand((short) 1, (short) 2, Command.BACK, 1));
        Font f = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        for(int i=1; i<lines.length; i+=2) {
            String key = lines[i];
            String value = lines[i+1];
            // Rows whose value is null are left out, while a null key just gives an unlabelled
            // row.
            if(value != null) {
                StringItem si = new StringItem(key, value, StringItem.PLAIN);
                // LAYOUT_EXPAND is added to the item's existing layout bits rather than replacing
                // them.
                si.setLayout(si.getLayout() | Item.LAYOUT_EXPAND);
                si.setFont(f);
                append(si);
            }
        }       
    }
}
