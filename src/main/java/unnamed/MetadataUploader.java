/*
 * Sends an item's metadata as an Atom XML entry over an HTTP PUT. buildXml joins fixed UTF-8 byte
 * fragments with the escaped title, summary and tags in a fixed order. upload puts the body into
 * an Authorization header, sends it, and maps the response code to true, false or an exception.
 * The static byte arrays are built once when the class loads and are shared by every call.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class MetadataUploader {
    
    /**
     * The generator text is inserted as it is, without escaping.
     */
    private static final String generatorTag = "<atom03:generator>"
            +HttpOperations.userAgent+"</atom03:generator>\n";
    
    // Atom header section
    private static final byte[] header = Utf8Encoder.toUtf8Bytes(
            "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
            +"<entry xmlns=\"http://www.w3.org/2005/Atom\"\n"
            +"xmlns:atom03=\"http://purl.org/atom/ns#\"\n"
            +"xmlns:thr=\"http://purl.org/syndication/thread/1.0\"\n"
            +"xmlns:georss=\"http://www.georss.org/georss\"\n"
            +"xmlns:nokia=\"http://schemas.nokia.com/onlinesharing/2006\">\n"
            +"<title type=\"text\">");
    
    /**
     * header ends inside an open title element. This closes the title and opens summary, and
     * summaryEnd then closes summary and adds the generator. So the fragments only form
     * well-formed XML when written in this order with the text between them.
     */
    private static final byte[] titleEnd =
            Utf8Encoder.toUtf8Bytes("</title>\n<summary>");
    
    private static final byte[] summaryEnd =
            Utf8Encoder.toUtf8Bytes("</summary>\n"+generatorTag);
    
    private static final byte[] categoryStart =
            Utf8Encoder.toUtf8Bytes("<category term=\"");
    
    /**
     * Each tag becomes one category element whose term attribute holds the escaped tag, and the
     * footer then adds a fixed privacy category before closing the entry.
     */
    private static final byte[] categoryEnd = Utf8Encoder.toUtf8Bytes(
    "\" scheme=\"http://schemas.nokia.com/onlinesharing/2006/category#tags\" />");

    // Atom footer section
    private static final byte[] footer = Utf8Encoder.toUtf8Bytes(
    "<category term=\"public\" "
    +"scheme=\"http://schemas.nokia.com/onlinesharing/2006/category#privacylevels\" />\n"
    +"</entry>\n");
    
    /**
     * '&', '<', '>' and '"' are replaced, so the text can stand as element text or inside a
     * double-quoted attribute. For example a"b becomes a&quot;b. Null or empty input gives "".
     */
    private static String escapeQuotes(String text) {
        Log.debug("[MetadataUploader.escapeQuotes] " + text);
        if ( text == null || text.length() == 0 ) {
            return new String();
        }
        
        // hard wired length for tags
        StringBuffer result = new StringBuffer(text.length()+10);
        
        int len = text.length();
        for( int i=0; i<len; i++ ) {
            // Apostrophes pass through unchanged; the attributes written around this text use
            // double quotes. E.g. x<y becomes x&lt;y.
            char c = text.charAt(i);
            if( c == '"' ) {
                result.append("&quot;");
            } else if( c == '&' ) {
                result.append("&amp;");
            } else if( c == '<' ) {
                result.append("&lt;");
            } else if( c == '>' ) {
                result.append("&gt;");
            } else {
                result.append(c);
            }
        }
        
        String res = result.toString(); 
        Log.debug("[MetadataUploader.escapeQuotes] result="+res);
        return res;
    }
    
    /**
     * The title comes from getName, the summary from getPath and the tags from getUrls. Title,
     * summary and tags pass through escapeQuotes. A missing title or
     * summary leaves its element empty. On an exception it is logged, and the bytes written so far
     * are returned.
     */
    private static byte[] buildXml(UploadEntry entry) {
        
        String name = entry.getName();

        String summary = entry.getPath();
        String[] tags = entry.getUrls();

        ByteArrayOutputStream xmlData = new ByteArrayOutputStream();
        try {
            xmlData.write(header);
            
            // A null or empty name writes nothing between the title tags, giving an empty title
            // element.
            if (name != null && name.length() > 0) {
                xmlData.write(escapeQuotes(name).getBytes("utf-8"));
            }
            
            xmlData.write(titleEnd);
            if (summary != null && summary.length() > 0) {
                xmlData.write(escapeQuotes(summary).getBytes("utf-8"));
            }           
            xmlData.write(summaryEnd);
            if (tags != null) {
                for (int i = 0; i < tags.length; i++) {
                    xmlData.write(categoryStart);                
                    // A null tag entry escapes to "", giving an empty term attribute.
                    xmlData.write(escapeQuotes(tags[i]).getBytes("utf-8"));
                    xmlData.write(categoryEnd);
                }
            }
            xmlData.write(footer);
        } catch (Exception e) {
            Log.debug("[MetadataUploader.createXML] " + e);
        }
        
        return xmlData.toByteArray();
    }
    
    /** Uploads the entry's metadata as an Atom entry to the given URL.
     *  Returns true on success, false if the request was not accepted.
     */
    public static synchronized boolean upload(UploadEntry entry, String auth, String url) throws IOException {
        
        // Runs before the argument checks, so a network failure is raised before a missing title
        // or URL.
        HttpOperations.checkNetwork();
        
        if ( entry.getName() == null ) {
            Log.error("[MetadataUploader.uploadMetadata] title parameter is null!");
            throw new IllegalArgumentException("title must not be null");

        }

        if ( url == null ) {
            Log.error("[MetadataUploader.uploadMetadata] url parameter is null!");
            throw new IllegalArgumentException("url must not be null");
        }
        
        //start actual upload
        HttpPutConnection con = null;
        OutputStream out = null;
        InputStream response = null;
        
        try {
            // The body is built in full before the request, so its exact bytes and length can go
            // into the Authorization and Content-Length headers.
            byte[] data = buildXml(entry);
            
            con = new HttpPutConnection(url);
            // The value is computed from the credentials, the URL and the exact body bytes, so the
            // body must stay unchanged from here until it is written.
            String authHeader = FileDirectory.buildAuthHeader(auth, url, data, data.length);
            con.addHeader("Authorization", authHeader);
            con.addHeader("Content-Length", Integer.toString(data.length));
            con.addHeader("Content-Type", "application/atom+xml; charset=utf-8");
            
            Log.debug("[MetadataUploader.uploadMetadata] Authorization: <hidden>");
            Log.debug("[MetadataUploader.uploadMetadata] Content-Length: " + data.length );
            Log.debug("[MetadataUploader.uploadMetadata] METADATA:\n" + new String(data) );
            
            out = con.openOutputStream();
            out.write(data);
            out.flush();
            
            // Reading the response code completes the request after the body has been flushed.
            int resp = con.getResponseCode();
            if( resp != 200 ) {
                // For any status other than 200, the response body is read and logged before the
                // outcome is decided.
                response = con.openInputStream();
                Log.error("[MetadataUploader.uploadMetadata] ERROR: HTTP response code: " + resp);

                //get the message
                String responseType = null;
                Log.debug("[MetadataUploader.uploadMetadata] response type == " + responseType);
                Log.debug("[MetadataUploader.uploadMetadata] server's error message:");
                //print text response to log
                HttpOperations.printToLog(response, "utf-8");
                
                //anything but 401 - throw error with the code
                if (resp != 401) {
                    // E.g. a 500 throws here, and the IOException clause below logs and rethrows
                    // it. A 401 returns false instead.
                    throw new IOException("failed request: "+resp);
                }
                return false;
            }
            
            Log.debug("[MetadataUploader.uploadMetadata] uploading was successful");
            return true;
            
        } catch( ClassCastException e ) {
            // could occur if not a HTTP URL
            Log.error("[MetadataUploader.uploadMetadata] Not an HTTP URL!", e);
            // Because it is thrown from a catch clause, this IllegalArgumentException is not
            // caught by the clauses below and reaches the caller.
            throw new IllegalArgumentException("bad URL");
        
        } catch( IOException ioe ) {
            Log.error("[MetadataUploader.uploadMetadata] uploading failed!", ioe);
            throw ioe;
        
        } catch( Exception ioe ) {
            Log.error("[MetadataUploader.uploadMetadata]uploading failed, ioe  ");
            // Any other exception, such as a RuntimeException while building headers, is logged
            // and reported as false.
            return false;
        
        } finally {
            // Runs on every path, including the 401 return and the rethrows, so the connection and
            // streams are closed each time.
            HttpOperations.closeQuietly(con, response, out);
        }
    }
}
