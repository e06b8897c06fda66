/*
 * Checks TcLog4jManager against real files. Each test points SIEMENS_LOGGING_ROOT at a JUnit
 * temporary directory and clears the correlation. It then creates appenders in named
 * subdirectories, attaches them to loggers, logs, and reads the files back. The tests cover the
 * shared console appender and layouts, timestamped file names, pruning of older files, appender
 * reuse, a rolling appender, level and attachment rules, and the configuration dump.
 */
package com.teamcenter.logging;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Arrays;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.appender.AbstractOutputStreamAppender;
import org.apache.logging.log4j.core.appender.FileAppender;
import org.apache.logging.log4j.core.appender.RollingFileAppender;
import org.apache.logging.log4j.core.impl.Log4jLogEvent;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TcLog4jManagerTest {

    @TempDir
    Path root;

    @BeforeEach
    void setUp() {
        System.setProperty( "SIEMENS_LOGGING_ROOT", root.toString() );
        LogCorrelation.clean();
    }

    /**
     * Flushes the appender's manager first so buffered lines are on disk; the casts need an
     * appender made by createFileAppender.
     */
    private static String read( Appender appender ) throws Exception {
        ((AbstractOutputStreamAppender<?>) appender).getManager().flush();
        return Files.readString( Path.of( ((FileAppender) appender).getFileName() ) );
    }

    /**
     * The listing is sorted so it compares in a fixed order; the subdirectory must exist, since
     * File.list returns null otherwise.
     */
    private String[] logFiles( String sub ) {
        String[] names = root.resolve( sub ).toFile().list();
        Arrays.sort( names );
        return names;
    }

    /**
     * Creates empty files with modification times one minute apart in argument order, so later
     * names count as newer: the first gets 1_000_000_060_000 and the second 1_000_000_120_000.
     */
    private void oldLogFiles( String sub, String... names ) throws Exception {
        Files.createDirectories( root.resolve( sub ) );
        long time = 1_000_000_000_000L;
        for( String name : names ) {
            File file = Files.createFile( root.resolve( sub ).resolve( name ) ).toFile();
            file.setLastModified( time += 60_000 );
        }
    }

    @Test
    void consoleAppenderAndLoggerName() throws Exception {
        assertSame( TcLog4jManager.getConsoleAppender(), TcLog4jManager.getConsoleAppender() );

        // The setting is global, so the finally block turns it back on; fileAppender expects the
        // logger name in its line.
        TcLog4jManager.includeLoggerName( false );
        try {
            Appender appender = TcLog4jManager.createFileAppender( "noname", "NoName", 5 );
            TcLog4jManager.addLogger( "test.noname", appender, Level.INFO );
            LogManager.getLogger( "test.noname" ).info( "without name" );
            String text = read( appender );
            assertTrue( text.contains( "without name" ), text );
            assertFalse( text.contains( "test.noname" ), text );

            // 30 December 2024 falls in the first week of 2025
            long time = Instant.parse( "2024-12-30T12:00:00Z" ).toEpochMilli();
            for( Appender each : new Appender[] { appender, TcLog4jManager.getConsoleAppender() } ) {
                // Formats a bare event that has only a timestamp; both layouts must print the
                // calendar year in UTC.
                String line = String.valueOf( each.getLayout().toSerializable( Log4jLogEvent.newBuilder().setTimeMillis( time ).build() ) );
                assertTrue( line.startsWith( "2024/12/30-12:00:00.000 UTC" ), line );
            }
        }
        finally {
            TcLog4jManager.includeLoggerName( true );
        }
    }

    @Test
    void fileAppender() throws Exception {
        oldLogFiles( "files", "AuditTrail_20200101000000.log", "Audit_Trail_20200101000000.log", "Audit_20200101000001.log",
                     "Audit_20200101000002.log", "Audit_20200101000003.log", "Audit_20200101000004.log", "Other.txt" );
        // Only the four Audit_ plus 14 digits ".log" files are candidates. The oldest, ending
        // 000001, is removed and three remain, while AuditTrail_, Audit_Trail_ and Other.txt stay.
        // The new file is not in the listing yet.
        Appender appender = TcLog4jManager.createFileAppender( "files", "Audit", 3 );
        assertArrayEquals( new String[] { "AuditTrail_20200101000000.log", "Audit_20200101000002.log", "Audit_20200101000003.log",
                                          "Audit_20200101000004.log", "Audit_Trail_20200101000000.log", "Other.txt" },
                           logFiles( "files" ) );
        // The same directory and prefix give back the same appender instance.
        assertSame( appender, TcLog4jManager.createFileAppender( "files", "Audit", 3 ) );

        TcLog4jManager.addLogger( "test.file", appender, Level.INFO );
        // Set before logging so the line carries this correlation between the logger name and the
        // message.
        LogCorrelation.create( "node1" );
        LogManager.getLogger( "test.file" ).info( "audit line" );
        String text = read( appender );
        assertTrue( ((FileAppender) appender).getFileName()
                        .matches( ".*[/\\\\]files[/\\\\]Audit_\\d{14}\\.log" ) );
        assertTrue( text.contains( "test.file " + LogCorrelation.get() + " audit line" ), text );

        oldLogFiles( "one", "Keep_20200101000001.log", "Keep_20200101000002.log" );
        // With a limit of 1, both older Keep_ files are expected to remain.
        TcLog4jManager.createFileAppender( "one", "Keep", 1 );
        assertArrayEquals( new String[] { "Keep_20200101000001.log", "Keep_20200101000002.log" }, logFiles( "one" ) );
    }

    @Test
    void rollingFileAppender() throws Exception {
        Appender appender = TcLog4jManager.createRollingFileAppender( "rolling", "Rolling", 3 );
        TcLog4jManager.addLogger( "test.rolling", appender, Level.INFO );
        LogManager.getLogger( "test.rolling" ).info( "rolled" );
        ((AbstractOutputStreamAppender<?>) appender).getManager().flush();
        assertTrue( Files.readString( root.resolve( "rolling/Rolling.log" ) ).contains( "rolled" ) );

        ((RollingFileAppender) appender).getManager().rollover();
        String[] names = logFiles( "rolling" );
        assertEquals( 2, names.length, Arrays.toString( names ) );
        assertTrue( names[0].matches( "Rolling-\\d\\d-\\d\\d-\\d\\d\\.log" ), names[0] );
        assertTrue( Files.readString( root.resolve( "rolling" ).resolve( names[0] ) ).contains( "rolled" ) );
    }

    @Test
    void attachingAppenders() throws Exception {
        Appender parent = TcLog4jManager.createFileAppender( "attach", "Parent", 5 );
        Appender child = TcLog4jManager.createFileAppender( "attach", "Child", 5 );
        TcLog4jManager.addLogger( "test.attach", parent, Level.INFO );
        TcLog4jManager.addLogger( "test.attach.child", child, Level.INFO );
        Logger childLogger = LogManager.getLogger( "test.attach.child" );
        // Below the INFO level given to addLogger, so it never reaches the child file.
        childLogger.debug( "below level" );
        childLogger.info( "child only" );
        LogManager.getLogger( "test.attach" ).info( "parent line" );
        String childText = read( child );
        assertTrue( childText.contains( "child only" ), childText );
        assertFalse( childText.contains( "below level" ), childText );
        // Child events do not reach the parent's file, which fits the additivity false shown in
        // the dump test.
        assertFalse( read( parent ).contains( "child only" ) );

        Appender added = TcLog4jManager.createFileAppender( "attach", "Added", 5 );
        Logger plain = LogManager.getLogger( "test.plain" );
        // Attached after the Logger was obtained, yet that instance still writes to the new
        // appender.
        TcLog4jManager.addLogger( "test.plain", added );
        plain.error( "first" );
        Logger other = LogManager.getLogger( "test.other" );
        TcLog4jManager.addAppender( other, added );
        other.error( "second" );
        // After removal the logger no longer writes to that appender, so "third" is absent.
        TcLog4jManager.removeAppender( other, added );
        other.error( "third" );
        String text = read( added );
        assertTrue( text.contains( "first" ) && text.contains( "second" ), text );
        assertFalse( text.contains( "third" ), text );
    }

    @Test
    void dumpConfiguration() {
        TcLog4jManager.addLogger( "test.dump", TcLog4jManager.getConsoleAppender(), Level.WARN );
        PrintStream out = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        // System.out is swapped for a buffer and restored in finally, since dumpConfiguration
        // prints there.
        System.setOut( new PrintStream( captured, true ) );
        try {
            TcLog4jManager.dumpConfiguration();
        }
        finally {
            System.setOut( out );
        }
        String text = captured.toString();
        // Each logger is listed with its name, appenders, level and additivity separated by " | ",
        // followed by a list of appenders with their state.
        assertTrue( text.matches( "(?s).*name: test\\.dump \\| .*" + TcLog4jManager.COMMONLOGGER_CONSOLEAPPENDER
                                  + ".* \\| level: WARN \\| additivity: false.*" ), text );
        assertTrue( text.contains( "All the appenders:" ), text );
        assertTrue( text.contains( "name: " + TcLog4jManager.COMMONLOGGER_CONSOLEAPPENDER + " | state: STARTED" ), text );
    }
}
