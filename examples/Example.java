/*
 * Sets up correlated logging for the logger "example": it writes to the shared console appender at
 * INFO and to a file appender. It then logs inside a user-action scope, a nested request scope and
 * a worker thread. The worker copies its parent's identifiers, so its line carries the same
 * session, action and request. Shutdown flushes the file before its name is printed.
 */
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.appender.FileAppender;

import com.teamcenter.logging.LogCorrelation;
import com.teamcenter.logging.ScopedRequestID;
import com.teamcenter.logging.ScopedUserActionRequestID;
import com.teamcenter.logging.TcLog4jManager;

/**
 * Example caller: correlated console and file logging on the main thread and on one worker thread.
 */
public class Example {

    public static void main( String[] args ) throws Exception {
        LogCorrelation.create( "example" );

        // Writes under the "example" subdirectory of the logging root, to a file named "Example_"
        // plus a 14-digit stamp and ".log".
        Appender fileAppender = TcLog4jManager.createFileAppender( "example", "Example", 5 );
        TcLog4jManager.addLogger( "example", TcLog4jManager.getConsoleAppender(), Level.INFO );
        TcLog4jManager.addLogger( "example", fileAppender );
        Logger logger = LogManager.getLogger( "example" );

        logger.info( "started" );
        try( ScopedUserActionRequestID action = new ScopedUserActionRequestID( "LoadData" ) ) {
            logger.info( "loading" );
            try( ScopedRequestID request = new ScopedRequestID() ) {
                logger.info( "nested request" );
            }

            // A worker thread takes its parent's identifiers.
            LogCorrelation parent = LogCorrelation.get();
            // These values are read here on the main thread because LogCorrelation.get() inside
            // the worker would return the worker's own instance.
            String session = parent.getSessionID();
            String userAction = parent.getUserAction();
            String requestID = parent.getRequestID();
            Thread worker = new Thread( () -> {
                LogCorrelation.createFromParent( session, userAction, requestID );
                logger.info( "worker" );
            } );
            worker.start();
            // Joining keeps the worker's line ahead of "done" and ahead of the shutdown that
            // closes the appenders.
            worker.join();
        }
        logger.info( "done" );

        LogManager.shutdown();   // flushes the buffered file
        System.out.println( "Log file: " + ((FileAppender) fileAppender).getFileName() );
    }
}
