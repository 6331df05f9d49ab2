/*
 * Builds and reads protocol version messages, which are an event array named Common wrapping a
 * message array named Error or ProtocolVersion. It also parses version lists such as "1.0,2.[1-4]"
 * and picks a version both sides support. parseVersionList turns each comma-separated entry into a
 * Vector of Long values, which findCommonVersion walks and isValidVersionList uses as a syntax
 * check. Malformed input surfaces as IllegalArgumentException from the parsers, while the builders
 * return the raw bytes from BebWriter.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

/**
 * Contains methods for creating version negotiation messages and
 * parsing version numbers.
 * 
 */
public final class VersionMessages {

    /**
     * Returns a common error message with the given status.
     * 
     * @param statusMessage error text
     * @see #parseCommonMessage
     */
    public static byte[] createCommonErrorMessage(String statusMessage) {
        try {
            // The writer declares no checked exceptions; this keeps the handler below valid
            if (false) {
                throw (IOException) null;
            }
            // The nesting matches what parseCommonMessage reads: event holds name Common and a
            // message array holding name Error plus status; each endStruct closes the innermost
            // open array, so the two calls close message, then event.
            BebWriter msg = new BebWriter();
            msg.beginArray("event");
            msg.writeTypedString("name", "Common");
            msg.beginArray("message");
            msg.writeTypedString("name", "Error");
            msg.writeString("status", statusMessage);
            msg.endStruct();
            msg.endStruct();
            return msg.toByteArray();
        } catch (IOException e) {
            Log.error("Failed to create common error message", e);
        }
        // Null is reached only after the handler above has logged a failure.
        return null;
    }
    
    /**
     * Parses the common protocol version messages.
     * Returns a string array where the first element indicates the message name.
     * Common errors return a two-element string array, where the second
     * element holds the error status.
     * 
     * @param msgBytes array where message is located in
     * @param msgOffset offset of the message
     * @param msgLength length of message in bytes
     * @see #createCommonErrorMessage
     */
    public static String[] parseCommonMessage(byte[] msgBytes, int msgOffset, int msgLength) {
        String[] result = null;
        try {
            BebReader msg = new BebReader(msgBytes, msgOffset, msgLength);
            // The reads follow the layout the builders write: event, its name, message, its name,
            // then the payload field.
            msg.readElementAt("event", 14);
            String msgName = msg.readElementNamed("name").asString();
            // Common messages
            if (msgName.equalsIgnoreCase("Common")) {
                msg.readElementAt("message", 14);
                String commonMsgName = msg.readElementNamed("name").asString();
                if (commonMsgName.equalsIgnoreCase("Error")) {
                    String status = msg.readElementNamed("status").getValue();
                    result = new String[] { "Error", status };
                } else if (commonMsgName.equalsIgnoreCase("ProtocolVersion")) {
                    // The payload must be the next field, of type 10 and named either version or
                    // versions, so output from both buildVersionRequest and buildVersionsRequest
                    // is accepted; anything else leaves result null.
                    Field f = msg.next();
                    if (f != null &&
                            f.getType() == 10 &&
                            (f.getName().equals("version") || f.getName().equals("versions"))) {
                        String version = f.getValue();
                        result = new String[] { "ProtocolVersion", version };
                    }
                }
            }
            // These closing reads run after either branch and also when the name did not match; a
            // failure in them discards a result that was already built.
            msg.readElementAt("message", -2);
            msg.readElementAt("event", -2);
        } catch (MessageException e) {
            Log.error("Error parsing common message", e);
            result = null;
        } catch (IOException e) {
            Log.error("Error parsing common message", e);
            result = null;
        }
        // Callers never receive null: parse failures, unknown names and a missing payload all
        // become IllegalArgumentException.
        if (result == null) {
            throw new IllegalArgumentException("Invalid common message");
        }
        return result;
    }
    
    /**
     * Finds a common version between two version strings.
     *  
     * @param versionList1 versions supported by this endpoint, e.g. "1.0"
     * @return a commmon version for both endpoints, e.g. "1.1", or null if none available
     */
    public static String findCommonVersion(String versionList1, String versionList2) {
        try {
            // Each parsed entry is a Vector whose element 0 is the major version and whose
            // remaining elements are minors, with -1 between the two bounds of a range; e.g.
            // "1.[0-3]" gives [1, 0, -1, 3].
            Vector[] versions1 = parseVersionList(versionList1);
            Vector[] versions2 = parseVersionList(versionList2);
    
            long[] common = null;
    
            // The search follows the order of versionList1: its first entry, and within that its
            // first minor group, that overlaps an entry of versionList2 with the same major wins,
            // and the labelled break leaves all loops at once.
            search:
            for (int i = 0; i < versions1.length; i++) {
                long major = ((Long) versions1[i].elementAt(0)).longValue();
                Vector minor1 = versions1[i];
                for (int j = 0; j < versions2.length; j++) {
                    if (major == ((Long) versions2[j].elementAt(0)).longValue()) {
                        Vector minor2 = versions2[j];
                        for (int k = 1; k < minor1.size(); k++) {
                            long fromVer1 = ((Long) minor1.elementAt(k)).longValue();
                            long toVer1 = 0;
                            // A -1 after this minor marks a range whose upper bound sits two slots
                            // further on; k += 2 plus the loop increment skips past it. Without a
                            // range, the single minor is treated as a range of one.
                            if (k < minor1.size()-2) {
                                long x = ((Long) minor1.elementAt(k+1)).longValue();
                                if (x == -1) {
                                    toVer1 = ((Long) minor1.elementAt(k+2)).longValue();
                                    k += 2;
                                } else {
                                    toVer1 = fromVer1;
                                }
                            } else {
                                toVer1 = fromVer1;
                            }
    
                            for (int m = 1; m < minor2.size(); m++) {
                                long fromVer2 = ((Long) minor2.elementAt(m)).longValue();
                                long toVer2 = 0;
                                if (m < minor2.size()-2) {
                                    long x = ((Long) minor2.elementAt(m+1)).longValue();
                                    if (x == -1) {
                                        toVer2 = ((Long) minor2.elementAt(m+2)).longValue();
                                        m += 2;
                                    } else {
                                        toVer2 = fromVer2;
                                    }
                                } else {
                                    toVer2 = fromVer2;
                                }

                                long minorCommon = -1;
    
                                // Counting down from toVer1 yields the highest minor inside both
                                // ranges. Trace: [0-3] against 2 gives toVer1 3, then 2 fits
                                // [2,2], so the result is "1.2".
                                for (long version = toVer1; version >= fromVer1; version--) {
                                    if (version >= fromVer2 && version <= toVer2) {
                                        minorCommon = version;
                                        break;
                                    }
                                }
    
                                if (minorCommon != -1) {
                                    common = new long[] { major, minorCommon };
                                    break search;
                                }
                            }
                        }
                    }
                }
            }
            // Null means no shared major had an overlapping minor, e.g. "1.0" against "2.0".
            if (common == null) {
                return null;
            } else {
                StringBuffer sb = new StringBuffer();
                sb.append(common[0]);
                sb.append('.');
                sb.append(common[1]);
                return sb.toString();
            }
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Invalid version list syntax (#2)");
        } catch (ArrayIndexOutOfBoundsException e) {
            throw new IllegalArgumentException("Invalid version list syntax (#1)");
        }
    }
    
    /**
     * Creates a protocol version request message, with the
     * given version list. Versions should be separated by a comma,
     * and can span ranges, e.g. "1.0,2.[1-4],2.6".
     * 
     * @param versions comma-separated versions and ranges
     */
    public static byte[] buildVersionsRequest(String versions) {
        return buildVersionMessage(versions, true);
    }

    /**
     * Creates a protocol version message, with the
     * given version string. Version string must be in the
     * format major.minor, e.g. "1.0".
     * 
     * @param version version string
     */
    public static byte[] buildVersionRequest(String version) {
        return buildVersionMessage(version, false);
    }
    
    private static byte[] buildVersionMessage(String versions, boolean asList) {
        // A null list is rejected with NullPointerException, while a null single version is
        // written as an empty string.
        if (versions == null) {
            if (asList) {
                throw new NullPointerException();
            } else {
                versions = "";
            }
        }
        BebWriter msg = new BebWriter();
        msg.beginArray("event");
        msg.writeTypedString("name", "Common");
        msg.beginArray("message");
        msg.writeTypedString("name", "ProtocolVersion");
        // The field name tells the reader which form it holds; parseCommonMessage accepts both
        // names.
        if (asList) {
            msg.writeString("versions", versions);
        } else {
            msg.writeString("version", versions);
        }
        msg.endStruct();
        msg.endStruct();
        return msg.toByteArray();
    }
    
    /**
     * Returns true if the given string is a valid version list, e.g. "1.0", "1.2,1.3", "1.[6-8]"
     */
    public static boolean isValidVersionList(String versionList) {
        // NumberFormatException is a subclass of IllegalArgumentException, so an overflowing
        // number also yields false.
        try {
            parseVersionList(versionList);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }
    
    /*
     * Parses a list of version numbers, e.g. "1.[0-3],1.2".
     */
    private static Vector[] parseVersionList(String versionList) {
        // The first pass sizes the result array at one entry plus one per comma outside brackets,
        // so "1.[0,2],3.1" gives two entries.
        int versionCount = 1;

        // Get major version count
        boolean rangeStarted = false;
        for (int i = 0; i < versionList.length(); i++) {
            char c = versionList.charAt(i);
            switch (c) {
            case ',':
                if (!rangeStarted) {
                    versionCount++;
                }
                break;
            case '[':
                rangeStarted = true;
                break;
            case ']':
                rangeStarted = false;
                break;
            }
        }
        
        // Create major version list
        Vector versions[] = new Vector[versionCount];
        int arrayPtr = -1;

        // Parse the versions themselves
        int listLength = versionList.length();
        // numStart and numEnd bound the digit run being read, and numStart -1 means no run is
        // open; majorNumber is true while the next run is a major version, which must be ended by
        // '.'.
        int numStart = -1;
        int numEnd = 0;
        boolean majorNumber = true;
        boolean hasError = false;
        boolean rangeOpen = false;
        String number = null;
        
        for (int i = 0; i < listLength && !hasError; i++) {
            char c = versionList.charAt(i);
            if (Character.isDigit(c)) {
                if (numStart == -1) {
                    numStart = i;
                    numEnd = i-1;
                }
                numEnd++;
            } else {
                
                // First number is major version
                if (majorNumber) {
                    // A '.' after digits ends the major, starts a new Vector and stores the major
                    // as its first element through the shared add below; any other character in
                    // major position, or a '.' with no digits before it, is an error.
                    if (c == '.' && numStart > -1) {
                        number = versionList.substring(numStart, numEnd+1);
                        arrayPtr++;
                        versions[arrayPtr] = new Vector();
                        majorNumber = false;
                    } else {
                        hasError = true;
                    }

                // Parse version ranges, e.g. "[1-3]"
                } else if (c == '[') {
                    rangeOpen = true;
                } else if (c == ']') {
                    if (!rangeOpen || numStart == -1) {
                        hasError = true;
                    } else {
                        number = versionList.substring(numStart, numEnd+1);
                        rangeOpen = false;
                    }
                    
                // End of version
                } else if (c == ',') {
                    if (numStart > -1) {
                        number = versionList.substring(numStart, numEnd+1);
                    }
                    if (!rangeOpen) {
                        majorNumber = true;
                    }
                    
                // Range separator
                } else if (c == '-' && rangeOpen && numStart > -1) {
                    number = versionList.substring(numStart, numEnd+1);
                    versions[arrayPtr].addElement(new Long(Long.parseLong(number)));
                    number = null;
                    numStart = -1;
                    // -1 marks a range
                    versions[arrayPtr].addElement(new Long(-1));
                    
                // Invalid characters
                }  else {
                    hasError = true;
                }

                // Shared tail: whichever branch captured a number appends it to the current entry
                // and closes the run.
                if (number != null) {
                    versions[arrayPtr].addElement(new Long(Long.parseLong(number)));
                    number = null;
                    numStart = -1;
                }
            }
        }

        // Add last number
        if (numStart > -1 && !majorNumber) {
            number = versionList.substring(numStart, numEnd+1);
            versions[arrayPtr].addElement(new Long(Long.parseLong(number)));
        }
        
        // Every entry must exist and hold a major plus at least one minor, so "1." or an empty
        // string fails.
        for (int i = 0; i < versions.length; i++) {
            if (versions[i] == null || versions[i].size() <= 1) {
                hasError = true;
                break;
            }
        }
        
        if (hasError) {
            throw new IllegalArgumentException("Invalid version list syntax (#3)");
        }
        
        return versions;
    }

    /**
     * Writes the opening fields of an event without closing the array, so the caller appends the
     * rest and closes it with endStruct; trans_id is written only when transId is non-null.
     */
    public static void writeEventHeader(BebWriter writer, String name, String clientId, Integer transId) {
        writer.beginArray("event");
        writer.writeTypedString("name", name);
        if (transId != null) {
            writer.writeByte("trans_id", transId.intValue());
        }
        writer.writeString("client_id", clientId);
    }
}
