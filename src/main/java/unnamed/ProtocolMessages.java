/*
 * Builds and reads the binary messages of a local message protocol and agrees on a protocol
 * version with a peer. The constructor validates the parts of a client identifier and joins them.
 * Common events carrying Error or ProtocolVersion messages are written through BebWriter and read
 * back through BinaryXmlReader. Version lists such as "1.[0-3],2.1" are parsed into one vector per
 * major version, holding the major followed by its minors. negotiateVersion matches two such lists
 * locally, and negotiateProtocolVersion sends a list over a connection and returns the version the
 * peer chose.
 */
package unnamed;

import com.nokia.mid.s40.io.LocalMessageProtocolConnection;
import com.nokia.mid.s40.io.LocalMessageProtocolMessage;

import java.io.IOException;
import java.util.Vector;

public class ProtocolMessages {

    private String clientId;

    /**
     * Checks each part, then joins them with slashes; ("java", "app", "vendor") gives
     * "java/app/vendor". The joined length, slashes included, may not exceed 128 characters.
     */
    public ProtocolMessages(String providedWith, String appName, String vendorName) {
        if(providedWith == null) {
            Log.error("[ClientId.ClientId] providedWith=null");
            throw new NullPointerException("ClientId(): providedWith=null");
        }

        if(appName == null) {
            Log.error("[ClientId.ClientId] appName=null");
            throw new NullPointerException("ClientId(): appName=null");
        }

        if(vendorName == null) {
            Log.error("[ClientId.ClientId] vendorName=null");
            throw new NullPointerException("ClientId(): vendorName=null");
        }

        if(!providedWith.equals("java") && !providedWith.equals("flash") && !providedWith.equals("native")) {
            Log.error("[ClientId.ClientId] bad providedWith parameter");
            throw new IllegalArgumentException("ClientId(): bad providedWith parameter");
        }

        if(appName.length() == 0) {
            Log.error("[ClientId.ClientId] appName is empty string");
            throw new IllegalArgumentException("ClientId(): appName is empty string");
        }

        if(vendorName.length() == 0) {
            Log.error("[ClientId.ClientId] vendorName is empty string");
            throw new IllegalArgumentException("ClientId(): vendorName is empty string");
        }

        this.clientId = new StringBuffer().append(providedWith).append('/').append(appName).append('/').append(vendorName).toString();
        if(this.clientId.length() > 128) {
            throw new IllegalArgumentException("Client identifier too long");
        }
    }

    public final String getClientId() {
        return this.clientId;
    }

    /**
     * Leaves the client identifier null.
     */
    public ProtocolMessages() {
    }

    /**
     * Writes an event named Common holding a message named Error with the given status. Each
     * endStruct closes the array opened last, first the message and then the event. An IOException
     * yields null instead of bytes.
     */
    public static byte[] buildErrorMessage(String status) {
        try {
            // keeps the IOException handler below valid
            if(false) {
                throw (IOException)null;
            }

            BebWriter writer;
            (writer = new BebWriter()).beginArray("event");
            writer.writeTypedString("name", "Common");
            writer.beginArray("message");
            writer.writeTypedString("name", "Error");
            writer.writeString("status", status);
            writer.endStruct();
            writer.endStruct();
            return writer.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Reads an event element of type 14 and its name; only a Common event is examined further. An
     * Error message yields {"Error", status}. A ProtocolVersion message yields {"ProtocolVersion",
     * value} when its next element has type 10 and is named version or versions. The message and
     * event elements are then read with type -2, and if that fails the recognised result is
     * discarded. Unrecognised or malformed input ends in IllegalArgumentException, so null is
     * never returned.
     */
    public static String[] parseCommonMessage(byte[] data, int offset, int length) {
        Object result = null;

        try {
            // keep the handlers below valid
            if(false) {
                throw (ParseException)null;
            }
            if(false) {
                throw (IOException)null;
            }

            BinaryXmlReader reader;
            (reader = new BinaryXmlReader(data, offset, length)).readElementOfType("event", 14);
            String eventName;
            if((eventName = reader.readElementByName("name").getPath()).equalsIgnoreCase("Common")) {
                reader.readElementOfType("message", 14);
                String messageName;
                Element versionElement;
                String value;
                if((messageName = reader.readElementByName("name").getPath()).equalsIgnoreCase("Error")) {
                    value = reader.readElementByName("status").getString();
                    result = new String[]{"Error", value};
                } else if(messageName.equalsIgnoreCase("ProtocolVersion") && (versionElement = reader.readElement()) != null && versionElement.getType() == 10 && (versionElement.getName().equals("version") || versionElement.getName().equals("versions"))) {
                    value = versionElement.getString();
                    result = new String[]{"ProtocolVersion", value};
                }
            }

            reader.readElementOfType("message", -2);
            reader.readElementOfType("event", -2);
        } catch (ParseException e) {
            result = null;
        } catch (IOException e) {
            result = null;
        }

        if(result == null) {
            throw new IllegalArgumentException("Invalid common message");
        } else {
            return (String[])result;
        }
    }

    /**
     * Local entries are tried in list order, and the first major shared with the remote list whose
     * minors overlap wins, so the local order sets preference. Each local minor item is paired
     * with each remote item, and the highest common minor is taken. For local "1.[0-3]" and remote
     * "1.[2-5]", the ranges 0..3 and 2..5 give minor 3, so the result is "1.3". Returns null when
     * nothing overlaps.
     */
    public static String negotiateVersion(String localVersions, String remoteVersions) {
        try {
            Vector[] localList = parseVersionList(localVersions);
            Vector[] remoteList = parseVersionList(remoteVersions);
            long[] match = null;

            search:
            for(int localIndex = 0; localIndex < localList.length; ++localIndex) {
                long major = ((Long)localList[localIndex].elementAt(0)).longValue();
                Vector localEntry = localList[localIndex];

                for(int remoteIndex = 0; remoteIndex < remoteList.length; ++remoteIndex) {
                    if(major == ((Long)remoteList[remoteIndex].elementAt(0)).longValue()) {
                        Vector remoteEntry = remoteList[remoteIndex];

                        for(int localMinor = 1; localMinor < localEntry.size(); ++localMinor) {
                            long localLow = ((Long)localEntry.elementAt(localMinor)).longValue();
                            long localHigh;
                            // A -1 after a minor marks the parsed range form low, -1, high. The
                            // bound check makes sure the high value exists, and the index then
                            // skips past it; a lone minor acts as a range of one.
                            if(localMinor < localEntry.size() - 2 && ((Long)localEntry.elementAt(localMinor + 1)).longValue() == -1L) {
                                localHigh = ((Long)localEntry.elementAt(localMinor + 2)).longValue();
                                localMinor += 2;
                            } else {
                                localHigh = localLow;
                            }

                            for(int remoteMinor = 1; remoteMinor < remoteEntry.size(); ++remoteMinor) {
                                long remoteLow = ((Long)remoteEntry.elementAt(remoteMinor)).longValue();
                                long remoteHigh;
                                if(remoteMinor < remoteEntry.size() - 2 && ((Long)remoteEntry.elementAt(remoteMinor + 1)).longValue() == -1L) {
                                    remoteHigh = ((Long)remoteEntry.elementAt(remoteMinor + 2)).longValue();
                                    remoteMinor += 2;
                                } else {
                                    remoteHigh = remoteLow;
                                }

                                // highest minor version inside both ranges
                                long minor = -1L;
                                for(long candidate = localHigh; candidate >= localLow; --candidate) {
                                    if(candidate >= remoteLow && candidate <= remoteHigh) {
                                        minor = candidate;
                                        break;
                                    }
                                }

                                // Parsed minors come only from digit strings and are never
                                // negative, so -1 can only mean no overlap for this pair.
                                if(minor != -1L) {
                                    match = new long[]{major, minor};
                                    break search;
                                }
                            }
                        }
                    }
                }
            }

            if(match == null) {
                return null;
            }

            StringBuffer buffer;
            (buffer = new StringBuffer()).append(match[0]);
            buffer.append('.');
            buffer.append(match[1]);
            return buffer.toString();
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Invalid version list syntax (#2)");
        } catch (ArrayIndexOutOfBoundsException e) {
            throw new IllegalArgumentException("Invalid version list syntax (#1)");
        }
    }

    /**
     * Sends the version list and blocks on a single receive on the same connection, so no other
     * reader may consume that reply. A ProtocolVersion reply with an empty value means no common
     * version and gives null, while an Error reply or any other well-formed reply throws
     * IOException. Every throwable, checked or not, reaches the caller unchanged through
     * sneakyThrow.
     */
    public static String negotiateProtocolVersion(LocalMessageProtocolConnection connection, String versionList) {
        try {
            byte[] request = buildVersionMessage(versionList, true);
            connection.send(request, 0, request.length);
            LocalMessageProtocolMessage response = connection.newMessage(null);
            connection.receive(response);
            String[] parts;
            if((parts = parseCommonMessage(response.getData(), 0, response.getLength())) != null && parts.length >= 2 && parts[0].equalsIgnoreCase("ProtocolVersion")) {
                if(parts[1].length() == 0) {
                    return null;
                }

                return parts[1];
            }

            throw new IOException("Invalid response");
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * A null version is sent as an empty string.
     */
    public static byte[] buildVersionQuery(String version) {
        return buildVersionMessage(version, false);
    }

    /**
     * isList selects the versions element and forbids null; otherwise a single version element is
     * written, with null as an empty string.
     */
    private static byte[] buildVersionMessage(String version, boolean isList) {
        if(version == null) {
            if(isList) {
                throw new NullPointerException();
            }

            version = "";
        }

        BebWriter writer;
        (writer = new BebWriter()).beginArray("event");
        writer.writeTypedString("name", "Common");
        writer.beginArray("message");
        writer.writeTypedString("name", "ProtocolVersion");
        if(isList) {
            writer.writeString("versions", version);
        } else {
            writer.writeString("version", version);
        }

        writer.endStruct();
        writer.endStruct();
        return writer.toByteArray();
    }

    /**
     * NumberFormatException is a subclass of IllegalArgumentException, so a number too large for a
     * long also counts as invalid; a null list throws NullPointerException instead of returning.
     */
    public static boolean isValidVersionList(String versions) {
        try {
            parseVersionList(versions);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * The first pass sizes the result by counting commas outside brackets, so "1.[0,2],3.1" has
     * two entries. The second pass collects digit runs through start and end. Each entry gets its
     * major at the dot, then its minors, with a range stored as low, -1, high. That example yields
     * [1, 0, 2] and [3, 1].
     */
    static Vector[] parseVersionList(String versions) {
        int count = 1;
        boolean inBrackets = false;

        for(int i = 0; i < versions.length(); ++i) {
            switch(versions.charAt(i)) {
                case ',':
                    if(!inBrackets) {
                        ++count;
                    }
                    break;
                case '[':
                    inBrackets = true;
                    break;
                case ']':
                    inBrackets = false;
            }
        }

        Vector[] entries = new Vector[count];
        int index = -1;
        int length = versions.length();
        int start = -1;
        int end = 0;
        boolean expectMajor = true;
        boolean invalid = false;
        boolean inRange = false;
        String token = null;

        for(int pos = 0; pos < length && !invalid; ++pos) {
            char ch;
            if(Character.isDigit(ch = versions.charAt(pos))) {
                if(start == -1) {
                    start = pos;
                    end = pos - 1;
                }

                ++end;
            } else {
                // While a major is expected, only a dot after digits is accepted, so a leading
                // dot, bracket or comma makes the list invalid.
                if(expectMajor) {
                    if(ch != '.' || start == -1) {
                        invalid = true;
                        break;
                    }

                    token = versions.substring(start, end + 1);
                    ++index;
                    entries[index] = new Vector();
                    expectMajor = false;
                } else if(ch == '[') {
                    inRange = true;
                } else if(ch == ']') {
                    if(!inRange || start == -1) {
                        invalid = true;
                        break;
                    }

                    token = versions.substring(start, end + 1);
                    inRange = false;
                } else if(ch == ',') {
                    if(start > -1) {
                        token = versions.substring(start, end + 1);
                    }

                    if(!inRange) {
                        expectMajor = true;
                    }
                } else if(ch == '-' && inRange && start > -1) {
                    // a range is stored as low, -1, high
                    String low = versions.substring(start, end + 1);
                    entries[index].addElement(new Long(Long.parseLong(low)));
                    token = null;
                    start = -1;
                    entries[index].addElement(new Long(-1L));
                } else {
                    // Any other character, or a dash outside brackets or without digits before it,
                    // makes the list invalid; "1.2-3" and "1.[-3]" both fail.
                    invalid = true;
                }

                // token is set only by the branches that end a number; adding it also resets start
                // for the next digit run.
                if(token != null) {
                    entries[index].addElement(new Long(Long.parseLong(token)));
                    token = null;
                    start = -1;
                }
            }
        }

        // Digits left after the last separator are the final minor; digits still waiting for their
        // dot are no entry.
        if(start > -1 && !expectMajor) {
            String last = versions.substring(start, end + 1);
            entries[index].addElement(new Long(Long.parseLong(last)));
        }

        // Every entry must exist and hold at least one minor after its major, so "1." fails here,
        // as does a trailing comma as in "1.2,".
        for(int i = 0; i < entries.length; ++i) {
            if(entries[i] == null || entries[i].size() <= 1) {
                invalid = true;
                break;
            }
        }

        if(invalid) {
            throw new IllegalArgumentException("Invalid version list syntax (#3)");
        } else {
            return entries;
        }
    }

    /**
     * Leaves the event array open for the caller to add its own fields and close with endStruct.
     * ServiceConnection matches replies by the trans_id written here.
     */
    public static void writeEventHeader(BebWriter writer, String eventName, String clientId, Integer transactionId) {
        writer.beginArray("event");
        writer.writeTypedString("name", eventName);
        if(transactionId != null) {
            writer.writeByte("trans_id", transactionId.intValue());
        }

        writer.writeString("client_id", clientId);
    }

    // rethrows checked exceptions without declaring them
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as an unchecked type at call sites, so any Throwable is thrown without a
        // throws clause; the RuntimeException return type lets callers write throw.
        throw (T) thrown;
    }
}
