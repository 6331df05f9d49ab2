/*
 * A list row for one Identity entry and its optional Attachment, giving the thumbnail, text
 * columns and sort order the gallery list uses. Entries whose attachment is uploading get a higher
 * sort rank, which the constructor also passes to the grid cell that loads the thumbnail. Icons
 * set on the row are mirrored into that cell. Visibility changes go to the cell, and key releases
 * go to the owning BaseItem.
 */
package unnamed;

import com.nokia.mid.appl.sa.upload.DateTools;
import com.nokia.mid.appl.sa.upload.Messages;

import javax.microedition.lcdui.Image;

public final class GalleryItem extends ListItem implements ImageListener {

  public static final byte SORT_RANK_NONE = 0;

  public static final byte SORT_RANK_UPLOADING = 1;

  private final BaseItem owner;

  private final Identity entry;

  private final GridCell thumbnailLoader;

  private Image thumbnail;

  /**
   * Higher ranks sort first in getOrder whatever the direction; it starts as SORT_RANK_UPLOADING
   * or SORT_RANK_NONE and setSortRank can change it later.
   */
  private byte sortRank;

  private GalleryItem( final BaseItem owner, final Identity entry, final String baseThumbnailUrl ) {
    super( owner, ( entry.getDetails() != null ) && entry.getDetails().isUploading() );
    this.owner = owner;
    this.entry = entry;
    this.sortRank = ( ( entry.getDetails() != null ) && entry.getDetails().isUploading() )
                    ? GalleryItem.SORT_RANK_UPLOADING
                    : GalleryItem.SORT_RANK_NONE;
    // The cell gets the rank plus one, so 2 for an uploading attachment and 1 otherwise.
    this.thumbnailLoader = BaseItem.getGrid( owner ).createCell( entry.getDetails(), baseThumbnailUrl, this, this.sortRank + 1 );
  }

  public void setSortRank( final byte sortRank ) {
    this.sortRank = sortRank;
  }

  public void setThumbnail( final Image thumb ) {
    setIcon( thumb );
  }

  public Attachment getJob() {
    return entry.getDetails();
  }

  public Identity getEntry() {
    return entry;
  }

  public int getOrder( final ListItem aItem,
                       final short columnNumber,
                       final boolean descending )
  {
    int order = 0;
    final GalleryItem  other   = ( GalleryItem )aItem;
    final Identity a = this.entry;
    final Identity b = other.entry;
    final Attachment     extraA  = a.getDetails();
    final Attachment     extraB  = ( ( GalleryItem )aItem ).entry.getDetails();
    long count1 = -1L;
    long count2 = -1L;
    String string1 = null;
    String string2 = null;
    UploadEntry state1 = null;
    UploadEntry state2 = null;
    // The rank check applies only when both entries have an attachment; otherwise the items are
    // compared by column alone.
    if( extraA != null && extraB != null ) {
      // jobs are ordered by their sort rank first, regardless of direction
      if( sortRank > other.sortRank ) {
        return -1;
      } else if( sortRank < other.sortRank ) {
        return 1;
      }
    }
    // compare fields of the two items
    switch( columnNumber ) {
      case 1 :
        // compare names
        string1 = a.getDisplayName();
        string2 = b.getDisplayName();
      break;
      case 2 :
        count1 = a.getCountValue();
        count2 = b.getCountValue();
      break;
      case 3 :
        if( extraA != null && extraB != null ) {
          string1 = extraA.getMimeType();
          string2 = extraB.getMimeType();
        } else {
          string1 = "";
          string2 = "";
        }
      break;
      case 4 :
        count1 = a.getNumericId();
        count2 = b.getNumericId();
      break;
      // If either entry is not an UploadEntry, nothing is set and the counts stay at -1, so the
      // result is 0.
      case 5 :
        if( a instanceof UploadEntry && b instanceof UploadEntry ) {
          state1 = ( UploadEntry )a;
          state2 = ( UploadEntry )b;
        }
      break;
      // Unknown columns return 0 directly, before the descending flag is applied.
      default :
        return 0;
    }
    // compare all values at once
    if( string1 != null && string2 != null ) {
      order = string1.compareTo( string2 );
    } else if( state1 != null && state2 != null ) {
      final int st1 = state1.getState();
      final int st2 = state2.getState();
      if( st1 == st2 ) {
        // Equal states fall back to sequence, larger first: sequences 3 and 5 give 5 - 3 = 2, so
        // the item with 5 sorts before the one with 3 when ascending.
        order = state2.getSequence() - state1.getSequence();
      } else {
        order = st1 - st2;
      }
    } else if( count1 < count2 ) {
      order = -1;
    } else if( count1 > count2 ) {
      order = 1;
    }
    return descending ? -order : order;
  }

  public String[] getText() {
    // Stays null when there is no attachment or its load() returns false.
    String[] result = null;
    final Attachment job = this.getJob();
    if( job != null && job.load() ) {
      if( job.isUploading() ) {
        // The name comes first, then label and value pairs; uploading jobs omit the final mime
        // type pair, giving 7 entries instead of 9.
        result = new String [] {
          job.getName(),
          Messages.getString( 25 ),
          job.getName(),
          Messages.getString( 26 ),
          job.getDetailText(),
          Messages.getString( 24 ),
          DateTools.formatDateTime( job.getTimestamp() )
        };
      } else {
        result = new String [] {
          job.getName(),
          Messages.getString( 25 ),
          job.getName(),
          Messages.getString( 26 ),
          job.getDetailText(),
          Messages.getString( 24 ),
          DateTools.formatDateTime( job.getTimestamp() ),
          Messages.getString( 23 ),
          job.getMimeType()
        };
      }
    }
    return result;
  }

  /**
   * A null icon falls back to the preview stored by setPreview and clears the cell's thumbnail;
   * any other icon is shown and also handed to the cell.
   */
  public void setIcon( final Image icon ) {
    if( icon == null ) {
      super.setIcon( thumbnail );
      thumbnailLoader.setThumbnail( null );
    } else {
      super.setIcon( icon );
      thumbnailLoader.setThumbnail( icon );
    }
  }

  /**
   * Sets the fallback image that setIcon(null) restores and shows it, without touching the
   * thumbnail cell.
   */
  public void setPreview( final Image preview ) {
    this.thumbnail = preview;
    super.setIcon( preview );
  }

  protected void showNotify() {
    thumbnailLoader.setSelected( true );
  }

  protected void hideNotify() {
    thumbnailLoader.setSelected( false );
  }

  /**
   * Builds the name, date and size columns; the numeric id is formatted as a size and the count
   * value as a date, and a negative value leaves that column null.
   */
  public void loadDetails() {
    final String name = entry.getDisplayName();
    final long   size = entry.getNumericId();
    final long   date = entry.getCountValue();
    String sizeString = null;
    String dateString = null;
    if( size >= 0 ) {
      sizeString = Attachment.formatSize( size );
    }
    if( date >= 0 ) {
      dateString = DateTools.formatDate( date );
    }
    setText( new String[] { name, dateString, sizeString } );
  }

  protected void keyReleased( final int keyCode ) {
    int gameAction;
    // An invalid key code makes getGameAction throw IllegalArgumentException, and such releases
    // are ignored.
    try {
      gameAction = getGameAction( keyCode );
    } catch( final IllegalArgumentException e ) {
      return;
    }
    BaseItem.handleKey( owner, this, gameAction );
  }

}
