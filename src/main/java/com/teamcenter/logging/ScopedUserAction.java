package com.teamcenter.logging;

/**
 * Thread scoped User Action (for use with java 7 try-with-resources block)
 * <p>
 * This is used so that the ScopedUserAction can be autoclosed by the compiler.
 * It enforces the setUserAction/clearUserAction calls to be nested.<br>
 * An example of using this class is below:<br><br>
 * <code>
 *  try( ScopedUserAction sua = new ScopedUserAction( "LoadData" ) ) {
 *      Logger logger = LogManager.getLogger( ScopedUserActionSimpleTest1.class ); 
 *      logger.info("TEST MESSAGE");
 *  }
 * </code>
 * <br>
 */
public class ScopedUserAction 
    implements AutoCloseable
{
    /**
     * Constructor.
     * <p>
     * Calls the user action setUserAction( userAction ) method.
     * @param userAction (String) - The user action to push on the stack.
     */
    public ScopedUserAction( String userAction ) {
        // An invalid action throws here, so the object is never built and close() never pops an
        // entry that was not pushed.
        LogCorrelation.get().setUserAction( userAction );
    }
    
    /**
     * Called by the java7 try-with-resources block at the end of the code block.
     * <p>
     * Calls the user action clearUserAction() method.
     */
    @Override
    public void close() {
        // This pops the closing thread's top action and must run on the constructing thread to
        // keep the stack balanced.
        LogCorrelation.get().clearUserAction();
    }
}
