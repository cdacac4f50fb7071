/*
 * Maps the layout URI given at construction to one of two int codes, closed or open DIME content
 * layout, and holds at most one SOAPContent attached later through addSOAPContent.
 */
package com.drabenix.xquery.webservices.dime;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.xquery.webservices.soap.SOAPContent;
import com.drabenix.xquery.webservices.wsdl.MessageBinding;

public class DIMEContent extends MessageBinding {

    /**
     * Holds CLOSED_CONTENT_LAYOUT or OPEN_CONTENT_LAYOUT as chosen in the constructor, or -1 for
     * an unrecognised URI.
     */
    protected int m_contentLayout;
    /**
     * Null until addSOAPContent is called.
     */
    private SOAPContent m_soapMessage;

//===========================================================================================================================
// Constants
//===========================================================================================================================

    private static final CharArrayReference CLOSED_CONTENT_LAYOUT_URI = 
            new CharString("http://schemas.xmlsoap.org/ws/2002/04/dime/closed-layout");

    private static final CharArrayReference OPEN_CONTENT_LAYOUT_URI = 
            new CharString("http://schemas.xmlsoap.org/ws/2002/04/dime/open-layout");


    /**
     * Codes stored in m_contentLayout; the constructor maps each layout URI above to one of these.
     */
    private static final int CLOSED_CONTENT_LAYOUT = 0;
    private static final int OPEN_CONTENT_LAYOUT   = 1;

    
//===========================================================================================================================
// Constructors
//===========================================================================================================================

    public DIMEContent(CharArrayReference layoutUri) {
       
        assert layoutUri != null : "DIMEContent::DIMEContent(): layoutUri is null.";

        // With assertions enabled any other URI fails here; with them disabled, control reaches
        // the else branch below.
        assert layoutUri.equals(CLOSED_CONTENT_LAYOUT_URI) || 
               layoutUri.equals(OPEN_CONTENT_LAYOUT_URI)   : "DIMEContent::DIMEContent(): invalid content layout uri.";

        if (layoutUri.equals(CLOSED_CONTENT_LAYOUT_URI)) {
            m_contentLayout = CLOSED_CONTENT_LAYOUT;
        } else if (layoutUri.equals(OPEN_CONTENT_LAYOUT_URI)) {
            m_contentLayout = OPEN_CONTENT_LAYOUT;
        } else {
            // Reached only for an unrecognised URI when assertions are off, leaving a code that
            // matches neither layout constant.
            m_contentLayout = -1;
        }
        
    } // DIMEContent()


//===========================================================================================================================
// Methods
//===========================================================================================================================

    public void addSOAPContent(SOAPContent soapContent) {
        
        assert soapContent != null : "DIMEContent::addSOAPContent(): soapContent is null.";
        
        // With assertions enabled a second call fails here instead of replacing the first message.
        assert m_soapMessage == null : "DIMEContent::addSOAPContent(): m_soapMessage is not null.";
        
        m_soapMessage = soapContent;
        
    } // addSOAPContent()




} // DIMEContent
