/*
 * Builds the MIME text around an optional attachment stream, storing it in the inherited header
 * and footer fields with the attachment kept as stream. With an attachment the message is
 * multipart/mixed with one fixed boundary: headers, blank line, body, opening delimiter,
 * attachment headers and blank line, then a footer holding the closing delimiter. Without one it
 * is text/plain and the footer is a lone CRLF.
 */
package com.lanretec.vvm.engine;

import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

class StandardMessage extends CombinedStream {
    private static final String MULTIPART = "multipart/mixed";//$NON-NLS-1$
    private static final String BOUNDARY = "boundary";//$NON-NLS-1$
    private static final String BOUNDARY_DEFAULT = "------------ Boundary_R5EK7W5NTEPOO49D7TH0";
    private static final String CONTENT_TYPE_HEADER = "Content-Type";//$NON-NLS-1$
    private static final String TEXT_MIME = "text/plain";//$NON-NLS-1$
    private static final String DASHES = "--";//$NON-NLS-1$
    /**
     * stream must be set before makeMessageParts, which checks it to choose the layout.
     */
    public StandardMessage(Hashtable headers, String body, Hashtable attachmentHeaders, InputStream attachment) {
        stream = attachment;
        makeMessageParts(headers, body, attachmentHeaders);
    }

    private void makeMessageParts(Hashtable headers, String body, Hashtable attachmentHeaders) {
        if (stream!=null) {
            StringBuffer ct = new StringBuffer();
            ct.append(MULTIPART);
            ct.append(';');
            ct.append(' ');
            ct.append(BOUNDARY);
            ct.append('=');
            ct.append('"');
            ct.append(BOUNDARY_DEFAULT);
            ct.append('"');
            // Content-Type is written into the caller's table, replacing any value already there.
            headers.put(CONTENT_TYPE_HEADER, ct.toString());
        } else {
            headers.put(CONTENT_TYPE_HEADER, TEXT_MIME);
        }
        StringBuffer msgHeader = new StringBuffer();
        StringBuffer msgFooter = new StringBuffer();
                
        Enumeration eKeys = headers.keys();
        // Headers come out in Hashtable enumeration order, which need not match the order they
        // were put in.
        while (eKeys.hasMoreElements()) {
            String header = (String)eKeys.nextElement();
            String value = (String)headers.get(header);
            msgHeader.append(header);
            msgHeader.append(':');
            msgHeader.append(' ');
            msgHeader.append(value);
            msgHeader.append("\r\n");
        }
        msgHeader.append("\r\n");
        
        msgHeader.append(body);
        
        if (stream!=null) {
            // The delimiter follows the body directly, so it starts its own line only if the body
            // ends with CRLF.
            msgHeader.append(DASHES);
            msgHeader.append(BOUNDARY_DEFAULT);
            msgHeader.append("\r\n");
            eKeys = attachmentHeaders.keys();
            while (eKeys.hasMoreElements()) {
                String header = (String)eKeys.nextElement();
                String value = (String)attachmentHeaders.get(header);
                msgHeader.append(header);
                msgHeader.append(':');
                msgHeader.append(' ');
                msgHeader.append(value);
                msgHeader.append("\r\n");
            }
            msgHeader.append("\r\n");
            
            // The closing delimiter is the boundary with "--" on both sides, on a new line after
            // the attachment data.
            msgFooter.append("\r\n");
            msgFooter.append(DASHES);
            msgFooter.append(BOUNDARY_DEFAULT);
            msgFooter.append(DASHES);            
        }
        
        msgFooter.append("\r\n");
        
        header = msgHeader.toString();
        footer = msgFooter.toString();
    }
}
