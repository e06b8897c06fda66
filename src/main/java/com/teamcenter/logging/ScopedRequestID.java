package com.teamcenter.logging;

/**
 * Thread scoped Request ID (for use with java 7 try-with-resources block)
 * <p>
 * This is used so that the ScopedRequestID can be autoclosed by the compiler.
 * It enforces the setRequestID/clearRequestID calls to be nested.<br>
 * An example of using this class is below:<br><br>
 * <code>
 *  try( ScopedRequestID sri = new ScopedRequestID () ) {
 *      Logger logger = LogManager.getLogger( ScopedRequestIDSimpleTest1.class ); 
 *      logger.info("TEST MESSAGE");
 *  }
 * </code>
 * <br>
 * <br>
 */
public class ScopedRequestID
    implements AutoCloseable
{
    /**
     * Constructor.
     * <p>
     * Calls the setRequestID() method.
     */
    public ScopedRequestID() {
        // The ID is pushed on the constructing thread's object, and nothing is pushed when that
        // object is read-only.
        LogCorrelation.get().setRequestID();
    }
    
    /**
     * Called by the java7 try-with-resources block at the end of the code block.
     * <p>
     * Calls the request identifier clearRequestID() method.
     */
    @Override
    public void close() {
        // The pop uses the closing thread's object, so close() must run on the same thread as the
        // constructor.
        LogCorrelation.get().clearRequestID();
    }

}
