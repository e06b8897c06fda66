package com.teamcenter.logging;

import java.util.Stack;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.ThreadContext;

/**
 * Generates and contains the identifiers that are used by the logging framework for correlation.
 * It uses the Log4j library ThreadContext capability so that it can be automatically included into the log statements.
 <p>
 * The logging framework supports the following correlation identifiers:<br>
 * <ul>
 *   <li> sessionID - Unique identifier of the session (or JVM).
 *   <li> userAction - Optional user action identifier so that it can be determined what user work is generating the log statements.<br>
 *            The user action identifiers are set at the application layer either programmatically using
 *            {@link LogCorrelation#setUserAction(String)} or through the use of the 
 *            {@code ScopedUserAction}/{@code ScopedUserActionRequestID} (auto-closable) class. 
 *            As the user may engage in another task before one completes a stack of user actions  
 *            is maintained so that when a user action has completed it can be popped from the stack using {@link LogCorrelation#clearUserAction()}.
 *   <li> requestID - Optional request operation identifiers to support nested operations (similar to the User Action identifiers)</br>
 *            The request identifiers are set either programmatically using {@link LogCorrelation#setRequestID()}
 *            or through the use of the {@code ScopedRequestID}/{@code ScopedUserActionRequestID} (auto-closable) class.
 *            As operations may be nested, a stack of request identifiers  
 *            is maintained so that when a operation has completed it can be popped from the stack using {@link LogCorrelation#clearRequestID}.
 * </ul><br>
 */
public class LogCorrelation {

    /**
     * ThreadContext - follow the Log4j2 default name.
     */
    public static final String CORRELATION_ID_STRING = "correlation-id";
    
    /**
     * HTTP header names (despite using hyphens they are case insensitive).
     */
    public static final String HTTP_HEADER_REQUEST_ID = "x-correlation-id";
    public static final String HTTP_HEADER_USER_ACTION = "x-siemens-operation-id";
    public static final String HTTP_HEADER_SESSION_ID = "x-siemens-session-id";
    
    /**
     * Environment variable names.
     */
    public static final String ENV_VAR_REQUEST_ID = "LOG_CORRELATION_ID";
    public static final String ENV_VAR_USER_ACTION = "SIEMENS_OPERATION_ID";
    public static final String ENV_VAR_SESSION_ID = "SIEMENS_SESSION_ID";
    
    /**
     * Sytem property names.
     */
    public static final String PROPERTY_REQUEST_ID = "log.correlation.id";
    public static final String PROPERTY_USER_ACTION = "siemens.operation.id";
    public static final String PROPERTY_SESSION_ID = "siemens.session.id";
    
    /**
     * The format of the Request Identifier.
     */
    private static final String FORMAT_REQUEST_COUNTER = "R%03d";
    
    /**
     * Request Counter.
     */
    private static int REQUEST_COUNTER = 0;
    
    /**
     * The maximum length of the suffix appended to the Session Identifier.
     */
    private static final int SESSION_SUFFIX_MAX_LENGTH = 8;
    
    /**
     * The format used to render the Session Identifier.
     */
    private static final String FORMAT_SESSION_ID = "%09X";

    /**
     * The format used to render the Request Identifier.
     */
    private static final String FORMAT_REQUEST_ID = "%09X";
    
    /**
     * The pattern used to validate that the Session Identifier input suffix is valid
     */
    private static final Pattern SUFFIX_PATTERN = Pattern.compile("^[a-zA-Z0-9]*$");  // alpha numeric
    
    /**
     * The pattern used to validate the input user action
     */
    private static final Pattern ACTION_PATTERN = Pattern.compile("^[a-zA-Z0-9_\\-]*$");  // [alpha numeric, hyphen, underscore]
    
    /**
     * The base session ID string (retieved once and used to construct the session ID for all LogCorrelation objects)
     */
    private static String BASE_SESSION_ID = String.format( FORMAT_SESSION_ID, UUID.randomUUID().hashCode() );
    
    /**
     * The base request ID string (retieved once and used to construct the request ID for all LogCorrelation objects)
     */
    private static String BASE_REQUEST_ID = String.format( FORMAT_REQUEST_ID, UUID.randomUUID().hashCode() );
    
    /**
     * ThreadLocal
     */
    private static ThreadLocal<LogCorrelation> TL_LOGCORRELATION = new ThreadLocal<LogCorrelation>();
    
    /**
     * The LogCorrelation object for the MAIN thread
     */
    private static LogCorrelation MAIN_LOG_CORRELATION = null;
    
    /**
     * The session ID for the MAIN thread (used when a thread was spawned)
     */
    private static String MAIN_SESSION_ID = "";
    
    /**
     * Session identfier for the JVM. (Instance variable and used for subsequent thread create LogCorrelation objects)
     */
    private String sessionID;
    
    /**
     * User acton identifier(s) (i.e. corrleation to the *user* that issued a given REST request.
     * stored in a stack as user actions are nested. 
     */
    private Stack<String> userAction;

    /**
     * Request identifier(s) that are used to correlate on a per request basis.
     * stored in a stack as user actions are nested. 
     */
    private Stack<String> requestID;
    
    /**
     * TRUE when the user action and request ID are set read-only which is the case when they are 
     * acquired from the user environment. Set false by default.
     */
    private boolean readOnly;

    
    /**
     * Calculates the next request identifier.
     * @return (String)
     */
    private static String calculateRequestCounterStr() {
    	String rc = "";
    	
    	// The lock keeps increment and read together so concurrent threads never get the same
    	// counter value.
    	synchronized( LogCorrelation.class ) {
    		// The counter wraps back to 1 instead of overflowing, so it always stays positive and
    		// 0 is never produced.
    		if (REQUEST_COUNTER < Integer.MAX_VALUE ) {
    			REQUEST_COUNTER = REQUEST_COUNTER + 1;
    		}
    		else {
    			REQUEST_COUNTER = 1;
    		}
    		
    		// %03d pads to at least three digits: 7 gives "R007" and 1234 gives "R1234".
    		rc = String.format( FORMAT_REQUEST_COUNTER, REQUEST_COUNTER );
    	}
    	
    	return rc;
    }


    /**
     * Clean (reset) the LogCorrelations. Use during shutdown to ensure the main threads state is deterministic.
     */
    static void clean() {
    	// Replacing the ThreadLocal orphans every thread's existing object, so the next get() on
    	// any thread builds a fresh one. The next object built becomes the new main instance, and
    	// request numbering restarts at R001 under a new base.
    	synchronized( LogCorrelation.class ) {
            TL_LOGCORRELATION = new ThreadLocal<LogCorrelation>();
            BASE_SESSION_ID = String.format( FORMAT_SESSION_ID, UUID.randomUUID().hashCode() );
            BASE_REQUEST_ID = String.format( FORMAT_REQUEST_ID, UUID.randomUUID().hashCode() );
            REQUEST_COUNTER = 0;
            MAIN_LOG_CORRELATION = null;
            MAIN_SESSION_ID = "";
    	}
    }

    
    /**
     * Create a new LogCorrelation object with default settings.
     * @return (LogCorrelation) - The ThreadLocal LogCorrelation object. A new LogCorrelation is
     *                            created when one does not already exist.
     */
    static public LogCorrelation create() {
        
        // An existing thread object is returned unchanged, whatever state it holds.
        synchronized( LogCorrelation.class ) {
            LogCorrelation rc = TL_LOGCORRELATION.get();
            if( rc != null ) {
                return rc;    
            }
        }
        
        // The constructor registers the new object in the ThreadLocal. Unlike get(), it keeps
        // BASE_SESSION_ID and does not take the main thread's session ID.
        return new LogCorrelation();
    }
    
    
    /**
     * Initializes the thread's LogCorrelation object with a session ID built from the
     * base session ID and a custom suffix (truncated to SESSION_SUFFIX_MAX_LENGTH characters).
     * <p>
     * This method will only succeed if the input arument is an ASCII alpha-numeric string.
     * @param suffix - The suffix to use in construction of the session ID.
     * @return (LogCorrelation)
     * @throws IllegalArgumentException - Raised in the event that the input suffix is not an ASCII alpha-numeric string.
     */
    static public LogCorrelation create( String suffix ) 
    throws IllegalArgumentException
    {
        // The pattern is anchored at both ends, so find() only succeeds on the whole string. An
        // empty suffix passes because of the '*', and a null suffix fails inside matcher() before
        // reaching the check.
        Matcher matcher = SUFFIX_PATTERN.matcher( suffix );
        if (matcher.find() == false ) {
            throw new IllegalArgumentException( "The suffix (" + suffix + ") must only include ASCII alpha-numeric characters.");             
        }
        
        String strSessionSuffix = suffix;
        // Only the first 8 characters are kept: "node12345" becomes "node1234".
        if( suffix.length() > SESSION_SUFFIX_MAX_LENGTH ) {
            strSessionSuffix = suffix.substring(0, SESSION_SUFFIX_MAX_LENGTH );
        }
        
        // This overwrites the thread's object: both stacks are cleared and the object stays
        // writable. The session ID is the 9-character base followed by up to 8 suffix characters.
        LogCorrelation lc = get();
        lc.initialize( (BASE_SESSION_ID + strSessionSuffix), "", "", false );
        
        return lc;
    }
    
    
    /**
     * Create the LogCorrelation instance for the current thread based on the information inherited from the parent.
     * The LogCorrelation instance will be created if it has not already been constructed.
     * <p>
     * This routine is for use inside all code that generates additional threads.
     * @param strSessionID      - The parent thread session identifier.
     * @param strUserActionID   - The parent thread user action identifier.
     * @param strRequestID      - The parent thread request identifier.
     * @return (LogCorrelation) - The LogCorrelation instance for the thread.
     */
    static public LogCorrelation createFromParent( String strSessionID, String strUserActionID, String strRequestID ) {
        // A missing parent session ID is marked with "NONE" after this JVM's base, so such threads
        // can be told apart in the log.
        if( strSessionID == null || strSessionID.trim().isEmpty() ) {
            strSessionID = (BASE_SESSION_ID + "NONE");
        }
        
        // Without a parent request ID the thread gets its own ID from the shared counter.
        if( strRequestID == null || strRequestID.trim().isEmpty() ) {
        	strRequestID = ( BASE_REQUEST_ID + calculateRequestCounterStr() );
        }
        
        // DO THIS ONE LAST AFTER THE OTHERS HAVE BEEN CALCUALTED.
        LogCorrelation lc = get();
        // Read-only makes every later set/clear call on this thread a no-op, so the scoped classes
        // cannot push or pop here. A null or empty user action is passed on but not pushed.
        lc.initialize( strSessionID, strUserActionID, strRequestID, true );
        
        
        return lc;
    }
    
    
    /**
     * Reads the session, user action and request identifiers from the system properties
     * ({@link #PROPERTY_SESSION_ID}, {@link #PROPERTY_USER_ACTION}, {@link #PROPERTY_REQUEST_ID}) or, when none
     * of them is set, from the environment ({@link #ENV_VAR_SESSION_ID}, {@link #ENV_VAR_USER_ACTION},
     * {@link #ENV_VAR_REQUEST_ID}) and initializes the LogCorrelation instance (read-only).
     * <p>
     * If no identifiers are set, the user action and request identifiers are cleared and the
     * instance stays writable.
     * @return (LogCorrelation)
     */
    static public LogCorrelation createFromParent() {
        // Every source is read up front. The branches below choose one source as a whole and never
        // mix property and environment values.
        String strSessionID = System.getenv( ENV_VAR_SESSION_ID );
        String sysSessionID = System.getProperty( PROPERTY_SESSION_ID );
        
        String strUserActionID = System.getenv( ENV_VAR_USER_ACTION );
        String sysUserActionID = System.getProperty( PROPERTY_USER_ACTION );
        
        String strRequestID = System.getenv( ENV_VAR_REQUEST_ID );
        String sysRequestID = System.getProperty( PROPERTY_REQUEST_ID );
        
        LogCorrelation lc = get();
        
        // If any system property is non-blank, the environment variables are ignored entirely,
        // even those the properties leave unset.
        if( (sysSessionID != null && sysSessionID.isBlank() == false) ||
            (sysUserActionID != null && sysUserActionID.isBlank() == false) ||
            (sysRequestID != null && sysRequestID.isBlank() == false)
          ) {
            String session = (sysSessionID != null && sysSessionID.isBlank() == false) ? sysSessionID : BASE_SESSION_ID;
            // Any non-null user action is kept, even a blank one. initialize() only skips null or
            // empty values, so a whitespace-only value is still pushed.
            String user = (sysUserActionID != null) ? sysUserActionID : "";
            String request = (sysRequestID != null && sysRequestID.isBlank() == false) ? sysRequestID : ( BASE_REQUEST_ID + calculateRequestCounterStr() );
            
            lc.initialize( session, user, request, true );
        }
        else if( 
                    (strSessionID != null && strSessionID.isBlank() == false) || 
                    (strUserActionID != null && strUserActionID.isBlank() == false) ||
                    (strRequestID != null && strRequestID.isBlank() == false) 
               ) {
            String session = (strSessionID != null && strSessionID.isBlank() == false) ? strSessionID : BASE_SESSION_ID;
            String user = (strUserActionID != null) ? strUserActionID : "";
            String request = (strRequestID == null || strRequestID.isBlank() == true) ? ( BASE_REQUEST_ID + calculateRequestCounterStr() ) : strRequestID;
            
            lc.initialize( session, user, request, true );
        }
        else {
            // With nothing set, the current session ID is kept, both stacks are emptied and the
            // object stays writable.
            lc.initialize( lc.getSessionID(), "", "", false );
        }
        
        return lc;
    }
    
    
    /**
     * !!!-BS7-!!! THIS FUNCTION IS FOR BACKWARD COMPATIBILITY ONLY
     * Handles the Legacy Id for BS7.
     * <p>
     * In BS7 the Id format is   <session>.<request>. 
     * @param id (String)
     * @return (LogCorrelation)
     */
    static public LogCorrelation createFromLegacyID( String id ) {
        LogCorrelation lc = get();
        
        // handle the BS7 situation where it is null
        if( id == null ) {
            // Null is treated as empty, which yields a single token and so takes the fallback
            // branch.
            id = "";
        }
        
        // These markers are removed before splitting so they are not counted as tokens:
        // "12.34.Svr" becomes "12.34".
        id = id.replace( ".Svr", "" );
        id = id.replace( ".Mux", "" );
        
        // Splitting "" or a string with no dots gives one token, which ends up in the fallback
        // branch.
        String[] tokens = id.split("\\.");
        String tcSessionID = null;
        String tcUserAction = "";
        String tcRequestID = null;
        
        
        //    BASIC CASES ->  2 IDs (user_number, Master)
        //                    3 IDs (user_number, Slave, Master)
        if (tokens.length == 2) {         
            // With two tokens, "12.34" gives session "12" and request "34".
            tcSessionID = tokens[0];
            tcRequestID = tokens[1];            
        }        
        else if (tokens.length == 3) {
            // MW_USER_NUM.MW_APP_NUM.MW_RSPT_APP_NUM                            
            tcSessionID = tokens[0];
            tcUserAction = tokens[1];
            tcRequestID = tokens[2];
        }
        else if (tokens.length == 4) {
            //This has cordlg_id, WS.MW_APP number            
            tcSessionID = tokens[0] + "." + tokens[1];                        
            // The request ID is built as the session hash in 9 hex digits plus the counter format,
            // e.g. a hash of 0x1A2B and a last token of "5" give "000001A2BR005". tokens[2] is not
            // used, and a non-numeric last token throws NumberFormatException.
            tcRequestID = String.format(FORMAT_SESSION_ID, tcSessionID.hashCode()) + 
                          String.format(FORMAT_REQUEST_COUNTER, Integer.parseInt(tokens[3]));            
        }
        else if (tokens.length == 5) {
            // With five tokens, tokens[3] is not used.
            tcSessionID = tokens[0] + "." + tokens[1] + "." + tokens[2];                                            
            tcRequestID = String.format(FORMAT_SESSION_ID, tcSessionID.hashCode()) + 
                          String.format(FORMAT_REQUEST_COUNTER, Integer.parseInt(tokens[4]));
        }
        else if (tokens.length == 6) {         
            //This has cordlg_id, OSVC.user_num.oservice.srvc_num.MW_APP_num (MW_workflow) 6 tokens
            tcSessionID = tokens[0] + "." + tokens[1] + "." + tokens[2];
            // With six tokens, the session is built from tokens 0, 1 and 2, as for seven tokens,
            // while token 3 becomes the user action.
            tcUserAction = tokens[3];
            tcRequestID = String.format(FORMAT_SESSION_ID, tcSessionID.hashCode()) + 
                          String.format(FORMAT_REQUEST_COUNTER, Integer.parseInt(tokens[5]));            
        }
        else if (tokens.length == 9) { 
            //This has cordlg_id, OSVC.user_num.oservice.srvc_num.MW_APP_num, srvc_num (launch_num) 9 tokens
            tcSessionID = tokens[0] + "." + tokens[1] + "." + tokens[2];                                 
            // The 9-token check must stay ahead of the ">= 7" branch, which would otherwise catch
            // it and take a different user action.
            tcUserAction = tokens[5];
            tcRequestID = String.format(FORMAT_SESSION_ID, tcSessionID.hashCode()) + 
                          String.format(FORMAT_REQUEST_COUNTER, Integer.parseInt(tokens[8]));            
        }
        else if (tokens.length >= 7) { 
            //This has cordlg_id, OSVC.user_num.oservice.srvc_num.MW_APP_num.MW_RSPT_APP_num  7 tokens
            tcSessionID = tokens[0] + "." + tokens[1] + "." + tokens[2];                                 
            // This branch covers 7, 8 and 10 or more tokens, and only the last token is used for
            // the request number.
            tcRequestID = String.format(FORMAT_SESSION_ID, tcSessionID.hashCode()) + 
                          String.format(FORMAT_REQUEST_COUNTER, Integer.parseInt(tokens[tokens.length - 1]));            
        }
        else {
            // This is the fallback for 0 or 1 tokens: the same "NONE" session as createFromParent
            // and a fresh request ID.
            tcSessionID = (BASE_SESSION_ID + "NONE");
            tcRequestID = ( BASE_REQUEST_ID + calculateRequestCounterStr() );
        }
        
        lc.initialize( tcSessionID, tcUserAction, tcRequestID, true );
        
        return lc;
    }
    
    
    /**
     * Gets the ThreadLocal LogCorrelation object. If one does not already exist then
     * it creates it and attaches it to the ThreadLocal object.
     * @return (LogCorrelation)
     */
    static public LogCorrelation get()  {
    	// This fast path returns the thread's existing object without creating anything.
    	synchronized( LogCorrelation.class ) {
            LogCorrelation rc = TL_LOGCORRELATION.get();
            if( rc != null ) {
                return rc;    
            }
    	}
    	
    	// The constructor stores the object in the ThreadLocal and claims the main slot if it is
    	// still empty.
    	LogCorrelation rc = new LogCorrelation();
    	
    	// If this is a new spawned thread, create it based on the main thread sessionID.
    	String strSessionID = null;

    	synchronized( LogCorrelation.class ) {
    		// Only the first object ever built after start or clean() is the main one. Every later
    		// thread copies MAIN_SESSION_ID, the main object's current session ID.
    		if( rc != MAIN_LOG_CORRELATION ) {
    			strSessionID = MAIN_SESSION_ID;
    		}
    	}
    	
    	if( strSessionID != null ) {
    	    rc.initialize( strSessionID, "", "", false );
        }
    	
    	return rc;
    }
    
    
    /**
     * Constructor.
     * <p>
     * This method has been marked as private; instances are obtained through get() or create().
     */
    private LogCorrelation() {
        // Defaults give a session ID and no user action or request ID, which renders as "-
        // <session> - - -".
        sessionID = BASE_SESSION_ID;
        userAction = new Stack<String>();
        requestID = new Stack<String>();
        readOnly = false;
        
        // One lock covers the main-slot check and the ThreadLocal registration, so two threads
        // cannot both claim the main slot.
        synchronized( LogCorrelation.class ) {
            if( MAIN_LOG_CORRELATION == null ) {
                MAIN_LOG_CORRELATION = this;
                MAIN_SESSION_ID = sessionID;
            }
            
            TL_LOGCORRELATION.set( this );
        }
        
        // The ThreadContext entry is set only after the fields exist, because toString() reads
        // them.
        ThreadContext.put( CORRELATION_ID_STRING, toString() );
    }
    
    
    /**
     * Initializes the LogCorrelation and updates the ThreadContext
     * @param strSessionID
     * @param strUserActionID
     * @param strRequestID
     * @param readOnly
     */
    private void initialize( String strSessionID, String strUserActionID, String strRequestID, boolean readOnly ) {
        // This runs even on read-only objects, so the parent-based factories can always overwrite
        // the identifiers. The main object's session is handed on to threads spawned later.
        synchronized( LogCorrelation.class ) {
            sessionID = strSessionID;
            if( this == MAIN_LOG_CORRELATION ) {
                MAIN_SESSION_ID = strSessionID;
            }
        }
        
        // Both stacks are emptied so each holds at most the single inherited entry; earlier nested
        // entries are dropped.
        while( userAction.empty() == false ) {
            userAction.pop();            
        }
        if( strUserActionID != null && !strUserActionID.isEmpty() ) {
        	userAction.push( strUserActionID );
        }
        
        while( requestID.empty() == false ) {
        	requestID.pop();
        }
        if( strRequestID != null && !strRequestID.isEmpty() ) {
        	requestID.push( strRequestID );
        }
                
        // This flag alone decides whether the set/clear methods below have any effect.
        this.readOnly = readOnly;
        
        // The layout reads only this ThreadContext key, so every change must be written back to
        // take effect in the log.
        ThreadContext.put( CORRELATION_ID_STRING, toString() );
    }
    
    
    /**
     * Gets the String representation of the LogCorrelation object.
     */
    @Override
    public String toString() {
        // This gives e.g. "- 00000A1B2node1 - LoadData - 00000C3D4R007 -". Only the top of each
        // stack is shown.
        String strRC = "- " + sessionID + " -";
        
        if( userAction.size() > 0 ) {
            strRC = strRC + " " + userAction.peek();
        }
                
        strRC = strRC + " -";
        if( requestID.size() > 0 ) {
        	strRC = strRC + " " + requestID.peek();
        }
        strRC = strRC + " -";
        return strRC;
    }
    
    
    /**
     * Sets the requestID field for the LogCorrelation.
     * The value is set on the stack and can be cleared using the clearRequestID method.
     */
    public void setRequestID() {
    	// When read-only, nothing is pushed. A matching clear call is then also ignored, so pairs
    	// stay balanced.
    	if( readOnly == false ) {
            requestID.push( (BASE_REQUEST_ID + calculateRequestCounterStr()) );
            ThreadContext.put( CORRELATION_ID_STRING, toString() );
    	}
    }
    
    
    /**
     * Clears the current requestID of the LogCorrelation (pops it from the stack).
     * Same as clearRequestID.
     */
    public void clearReqeustID() {
    	// This behaves the same as clearRequestID(): an empty stack or a read-only object leaves
    	// everything unchanged.
    	if( readOnly == false ) {
            if( requestID.size() > 0 ) {
        	    requestID.pop();
                ThreadContext.put( CORRELATION_ID_STRING, toString() );
            }        	
    	}
    }
    
    
    /**
     * Clears the current requestID of the LogCorrelation (pops it from the stack).
     * This method should always be preceded by a corresponding setRequestID() invocation.
     */
    public void clearRequestID() {
    	// Popping an empty stack is skipped, so an extra clear call does nothing instead of
    	// throwing.
    	if( readOnly == false ) {
            if( requestID.size() > 0 ) {
        	    requestID.pop();
                ThreadContext.put( CORRELATION_ID_STRING, toString() );
            }        	
    	}
    }
    
    
    /**
     * Sets the details of what the user action is to be attached to the logging.
     * Should only support the alphabet, digits, dash and underscore characters.
     * <p>
     * entry is pushed on the stack.
     * <p>
     * This method should always be followed by a clearUserAction() invocation.
     * <p>
     * Nothing is set when the correlation object is read-only (based on the parents identifiers).
     * @param strUserAction (String) - The input user action.
     * @throws IllegalArgumentException - Raised when the string does not satisfy the Action Pattern
     */
    public void setUserAction( String strUserAction )
            throws IllegalArgumentException {
        
    	// The check happens before validation, so a read-only object accepts any value without
    	// throwing, including null.
    	if( readOnly == false ) {
            // An empty string passes the pattern and is pushed, so the log shows a blank action
            // slot.
            Matcher matcher = ACTION_PATTERN.matcher( strUserAction );
            if (matcher.find() == false ) {
                throw new IllegalArgumentException( "The userAction (" + strUserAction + ") must only include ASCII alpha-numeric characters.");             
            }
            
            userAction.push( strUserAction );
            ThreadContext.put( CORRELATION_ID_STRING, toString() );
    	}
    }
    
    
    /**
     * Clears what the current user action is to be attached to the logging.
     * This method should always be preceded by a corresponding setUserAction() invocation.
     */
    public void clearUserAction() {
    	// This pops only the top entry, so nested actions have to be cleared in reverse order of
    	// setting.
    	if( readOnly == false ) {
            if( userAction.size() > 0 ) {
        	    userAction.pop();
                ThreadContext.put( CORRELATION_ID_STRING, toString() );
            }        	
    	}
    }
    
    
    /**
     * Returns the session ID attached to the LogCorrelation that is used for logging.
     * @return (String) - The session ID string.
     */
    public String getSessionID() {
        return sessionID;
    }
    
    
    /**
     * Returns user action attached to the LogCorrelation that is used for logging.
     * @return (String) - The current user action string.
     */
    public String getUserAction() {
        // An empty string is returned instead of null when no action is set.
        return ( userAction.size() > 0 ? userAction.peek() : "" );
    }
    
    
    /**
     * Gets the RequestID attached to the LogCorrelation that is used for logging.
     * @return (String) - The current request ID.
     */
    public String getRequestID() {
        return ( requestID.size() > 0 ? requestID.peek() : "");       
    }
    
    
    /**
     * !!!-BS7-!!! THIS FUNCTION IS FOR BACKWARD COMPATIBILITY ONLY
     * @return (String)
     */
    public String getLegacyID() {
        // The result is "session.action.request", or "session.request" without an action, which is
        // the dotted form read by createFromLegacyID.
        String legacy = getSessionID() + ".";
        
        if( getUserAction().isEmpty() == false ) {
            legacy = legacy + getUserAction() + ".";
        }
        
        legacy = legacy + getRequestID();

        return legacy;
    }

}
