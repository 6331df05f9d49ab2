/*
 * Holds a contact profile bound to a file: a file reference, a profile name, a privacy level of 0
 * to 2, a revision number and optional group names. readFrom and writeTo move these fields in one
 * fixed order, so the two must change together. The getters for modification time, name, size and
 * index all delegate to the file reference. They therefore need one set by the FileItem
 * constructor, the copy constructor or readFrom; the no-argument constructor leaves it null.
 */
package unnamed;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public final class ContactProfile implements RecordCursor, FileEntry {
    private FileItem fileRef;
    private String name;
    private byte privacy;
    private int revision;
    private String[] groups;

    public ContactProfile() {
        this.privacy = (byte) 0;
        this.revision = 0;
    }

    public ContactProfile(FileItem fileRef) {
        this.privacy = (byte) 0;
        this.revision = 0;
        if (fileRef == null) {
            throw new NullPointerException();
        }
        this.fileRef = fileRef;
    }

    /**
     * Groups are copied into a new array, so replacing an element in one profile does not show in
     * the other; the file reference itself is shared.
     */
    public ContactProfile(ContactProfile other) {
        this.privacy = (byte) 0;
        this.revision = 0;
        this.fileRef = other.fileRef;
        this.name = other.name;
        this.privacy = other.privacy;
        this.revision = other.revision;
        if (other.groups != null) {
            this.groups = new String[other.groups.length];
            System.arraycopy(other.groups, 0, this.groups, 0, this.groups.length);
            return;
        }
        this.groups = null;
    }

    /**
     * When compareClasses returns 0 the fields are compared, and revision is left out, so two
     * profiles that differ only in revision are equal. Any other result is mapped to the answer by
     * isTrue.
     */
    public final boolean equals(Object obj) {
        byte classCheck;
        if ((classCheck = RecordSorter.compareClasses(this, obj)) == 0) {
            ContactProfile other = (ContactProfile) obj;
            if (this.privacy == other.privacy && RecordSorter.equalsNullSafe(this.fileRef, other.fileRef) && RecordSorter.equalsNullSafe(this.name, other.name) && RecordSorter.equalsStringArrays(this.groups, other.groups)) {
                return true;
            }
            return false;
        }
        return RecordSorter.isTrue(classCheck);
    }

    public final void setRevision(int revision) {
        this.revision = revision;
    }

    public final String getProfileName() {
        return this.name;
    }

    public final void setName(String name) {
        this.name = name;
    }

    public final byte getPrivacy() {
        return this.privacy;
    }

    /**
     * Only 0, 1 and 2 are kept; 3, for example, throws IllegalArgumentException with the message
     * "Invalid privacy setting: 3".
     */
    public final void setPrivacy(byte privacy) {
        switch(privacy) {
            case 0:
            case 1:
            case 2:
                this.privacy = privacy;
                return;
            default:
                throw new IllegalArgumentException(new StringBuffer().append("Invalid privacy setting: ").append(privacy).toString());
        }
    }

    public final String[] getGroups() {
        return this.groups;
    }

    /**
     * The caller's array is stored without copying, so later changes to it show through getGroups.
     */
    public final void setGroups(String[] groups) {
        this.groups = groups;
    }

    /**
     * Reads in the same order writeTo writes and replaces any existing file reference; the privacy
     * byte is not checked against the 0 to 2 range here.
     */
    public final void readFrom(DataInput input) throws IOException {
        this.fileRef = new FileItem();
        this.fileRef.readFrom(input);
        this.revision = input.readInt();
        this.name = input.readUTF();
        this.groups = SerializableUtils.readStringArray(input);
        this.privacy = input.readByte();
    }

    public final void writeTo(DataOutput output) throws IOException {
        // writeUTF rejects null, so a missing name is set to an empty string before writing, and
        // the object keeps that value afterwards.
        if (this.name == null) {
            this.name = "";
        }
        this.fileRef.writeTo(output);
        output.writeInt(this.revision);
        output.writeUTF(this.name);
        SerializableUtils.writeStringArray(this.groups, output);
        output.writeByte(this.privacy);
    }

    public final FileItem getFile() {
        return this.fileRef;
    }

    public final long getModified() {
        return this.fileRef.getLastModified();
    }

    public final String getName() {
        return this.fileRef.getFileName();
    }

    public final long getSize() {
        return this.fileRef.getFileSize();
    }

    /**
     * Equal paths give equal indexes, but different paths may still share one.
     */
    public final int getIndex() {
        return this.fileRef.getPath().hashCode();
    }
}
