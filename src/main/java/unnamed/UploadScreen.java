package unnamed;

import com.nokia.mid.appl.sa.upload.fgclient.TextResources;

/**
 * List row for one server entry. A known entry shows its login and formatted timestamp; null shows
 * a single text line and one command.
 */
public final class UploadScreen extends ListItem {
   private ServerConfig entry;

   UploadScreen(MenuScreen submenu, ServerConfig data) {
	  super(submenu, true);
	  this.setIcon(ProviderInfo.createIcon(this.getIconWidth(), this.getIconHeight()));
      if(data != null) {
         this.addCommand(new IdCommand((short)15, (short)18, 4, 1));
         this.addCommand(new IdCommand((short)47, (short)78, 4, 3));
         this.setLines(new String[]{data.getLogin(), DataFile.formatDateTime(data.getTimestamp()), null});
      } else {
         this.addCommand(new IdCommand((short)16, (short)18, 4, 1));
         this.setLines(new String[]{TextResources.getString(22), null, null});
      }

      this.entry = data;
   }

   public final ServerConfig getEntry() {
      return this.entry;
   }
   
}
