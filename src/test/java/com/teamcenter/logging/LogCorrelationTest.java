/*
 * Checks LogCorrelation's per-thread identifiers (session ID, user action and request ID), the
 * string it publishes to the log4j ThreadContext, and how scoped objects push and restore actions
 * and requests. It also covers building a correlation from parent values, from system properties
 * and from dotted legacy IDs. Each test starts from a cleaned correlation, so expected sessions
 * are the recorded base plus a suffix.
 */
package com.teamcenter.logging;

import static org.junit.jupiter.api.Assertions.*;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.apache.logging.log4j.ThreadContext;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class LogCorrelationTest {

    /**
     * Session ID of a fresh correlation on the test thread; expected sessions append suffixes such
     * as "node1" or "NONE" to it.
     */
    private String base;

    @BeforeEach
    void reset() {
        LogCorrelation.clean();
        base = LogCorrelation.get().getSessionID();
    }

    /**
     * Runs the job on a new thread, which has its own correlation, and waits. FutureTask.get
     * rethrows a failure wrapped in ExecutionException, so the test fails.
     */
    private static <T> T onNewThread( Callable<T> job ) throws Exception {
        FutureTask<T> task = new FutureTask<>( job );
        new Thread( task ).start();
        return task.get();
    }

    private static void assertIds( String session, String action, String request, LogCorrelation lc ) {
        assertEquals( session, lc.getSessionID() );
        assertEquals( action, lc.getUserAction() );
        assertEquals( request, lc.getRequestID() );
    }

    @Test
    void threadContextAndMainSession() throws Exception {
        LogCorrelation lc = LogCorrelation.get();
        assertSame( lc, LogCorrelation.get() );
        // Merely getting the correlation already publishes its string to the ThreadContext.
        assertEquals( "- " + base + " - - -", ThreadContext.get( LogCorrelation.CORRELATION_ID_STRING ) );

        LogCorrelation.create( "node1" );
        assertEquals( lc.toString(), ThreadContext.get( LogCorrelation.CORRELATION_ID_STRING ) );
        // A new thread's get() takes the main session with the "node1" suffix, while create() with
        // no argument there yields the bare base.
        assertEquals( base + "node1", onNewThread( () -> LogCorrelation.get().getSessionID() ) );
        assertEquals( base, onNewThread( () -> LogCorrelation.create().getSessionID() ) );

        LogCorrelation.createFromParent( "parentSession", null, "R" );
        assertEquals( "parentSession", onNewThread( () -> LogCorrelation.get().getSessionID() ) );
    }

    @Test
    void sessionSuffix() {
        // Only eight characters of the suffix are kept, so "node12345" becomes "node1234".
        assertEquals( base + "node1234", LogCorrelation.create( "node12345" ).getSessionID() );
        assertThrows( IllegalArgumentException.class, () -> LogCorrelation.create( "bad-id!" ) );
    }

    @Test
    void userActionsNest() {
        LogCorrelation lc = LogCorrelation.get();
        lc.setUserAction( "outer" );
        try( ScopedUserAction sua = new ScopedUserAction( "inner_1" ) ) {
            assertEquals( "inner_1", lc.getUserAction() );
        }
        assertEquals( "outer", lc.getUserAction() );
        lc.clearUserAction();
        assertEquals( "", lc.getUserAction() );

        // A rejected name throws from the constructor, so nothing is pushed and the action stays
        // empty.
        assertThrows( IllegalArgumentException.class, () -> new ScopedUserAction( "a b" ) );
        assertEquals( "", lc.getUserAction() );
    }

    @Test
    void requestIDsNest() {
        LogCorrelation lc = LogCorrelation.get();
        try( ScopedRequestID outer = new ScopedRequestID() ) {
            String outerID = lc.getRequestID();
            // Numbering starts at R001 after clean, and a nested scope takes the next number,
            // R002, which also reaches the ThreadContext string.
            assertTrue( outerID.endsWith( "R001" ), outerID );
            try( ScopedRequestID inner = new ScopedRequestID() ) {
                assertTrue( lc.getRequestID().endsWith( "R002" ) );
                assertTrue( ThreadContext.get( LogCorrelation.CORRELATION_ID_STRING ).contains( "R002" ) );
            }
            assertEquals( outerID, lc.getRequestID() );
            // A set followed by a clear returns to the enclosing scope's ID, so a clear undoes
            // only the latest set.
            lc.setRequestID();
            lc.clearReqeustID();
            assertEquals( outerID, lc.getRequestID() );
        }
        assertEquals( "", lc.getRequestID() );
    }

    @Test
    void combinedScope() {
        LogCorrelation lc = LogCorrelation.get();
        try( ScopedUserActionRequestID s = new ScopedUserActionRequestID( "Load" ) ) {
            assertEquals( "Load", lc.getUserAction() );
            assertTrue( lc.getRequestID().endsWith( "R001" ) );
        }
        assertIds( base, "", "", lc );

        assertThrows( IllegalArgumentException.class, () -> new ScopedUserActionRequestID( "a b" ) );
        assertIds( base, "", "", lc );
    }

    @Test
    void fromParent() throws Exception {
        LogCorrelation worker = onNewThread( () -> {
            // The parent's action, and the R001 request generated for the null request, act as the
            // base that the set/clear pairs below return to.
            LogCorrelation lc = LogCorrelation.createFromParent( "S1", "act", null );
            lc.setUserAction( "other" );
            lc.setRequestID();
            lc.clearUserAction();
            lc.clearRequestID();
            return lc;
        } );
        assertEquals( "S1", worker.getSessionID() );
        assertEquals( "act", worker.getUserAction() );
        assertTrue( worker.getRequestID().endsWith( "R001" ) );

        // A blank session becomes the base plus "NONE", while an empty action and a given request
        // are kept as they are.
        LogCorrelation none = LogCorrelation.createFromParent( " ", "", "REQ" );
        assertIds( base + "NONE", "", "REQ", none );
    }

    @Test
    void fromSystemProperties() {
        System.setProperty( LogCorrelation.PROPERTY_SESSION_ID, "propSession" );
        System.setProperty( LogCorrelation.PROPERTY_USER_ACTION, "propAction" );
        try {
            // With no arguments the values come from the system properties, and a request ID is
            // generated.
            LogCorrelation lc = LogCorrelation.createFromParent();
            assertEquals( "propSession", lc.getSessionID() );
            assertEquals( "propAction", lc.getUserAction() );
            assertTrue( lc.getRequestID().endsWith( "R001" ) );
        }
        finally {
            System.clearProperty( LogCorrelation.PROPERTY_SESSION_ID );
            System.clearProperty( LogCorrelation.PROPERTY_USER_ACTION );
        }

        // With the properties cleared, the session from the previous call remains, but action and
        // request are empty.
        LogCorrelation lc = LogCorrelation.createFromParent();
        assertIds( "propSession", "", "", lc );
        lc.setUserAction( "writable" );
        assertEquals( "writable", lc.getUserAction() );
    }

    @Test
    void legacyIDs() {
        // Zero-padded to at least nine uppercase hex digits of the String hash.
        String hashABC = String.format( "%09X", "a.b.c".hashCode() );
        LogCorrelation lc = LogCorrelation.createFromLegacyID( null );
        assertEquals( base + "NONE", lc.getSessionID() );
        assertTrue( lc.getRequestID().endsWith( "R001" ) );
        assertEquals( base + "NONE", LogCorrelation.createFromLegacyID( "single" ).getSessionID() );
        assertIds( "12", "", "34", LogCorrelation.createFromLegacyID( "12.34" ) );
        assertIds( "1", "2", "3", LogCorrelation.createFromLegacyID( "1.2.Svr.3.Mux" ) );
        // With four tokens, the first two form the session. The request is the session's hash,
        // then "R", then the last token padded to three digits, so 5 gives R005.
        assertIds( "a.b", "", String.format( "%09X", "a.b".hashCode() ) + "R005",
                   LogCorrelation.createFromLegacyID( "a.b.c.5" ) );
        assertIds( "a.b.c", "", hashABC + "R007", LogCorrelation.createFromLegacyID( "a.b.c.d.7" ) );
        assertIds( "a.b.c", "d", "0056D46CAR005", LogCorrelation.createFromLegacyID( "a.b.c.d.e.5" ) );
        assertIds( "a.b.c", "", hashABC + "R012", LogCorrelation.createFromLegacyID( "a.b.c.d.e.f.12" ) );
        assertIds( "a.b.c", "f", hashABC + "R009", LogCorrelation.createFromLegacyID( "a.b.c.d.e.f.g.h.9" ) );

        lc = LogCorrelation.create( "node1" );
        try( ScopedUserActionRequestID s = new ScopedUserActionRequestID( "Load" ) ) {
            String session = lc.getSessionID();
            String request = lc.getRequestID();
            // getLegacyID and createFromLegacyID round-trip the session, action and request of a
            // live scope.
            assertIds( session, "Load", request, LogCorrelation.createFromLegacyID( lc.getLegacyID() ) );
        }
    }
}
