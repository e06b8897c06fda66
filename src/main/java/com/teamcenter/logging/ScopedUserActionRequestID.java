package com.teamcenter.logging;

/**
 * Thread scoped Request ID and User Action (for use with java 7 try-with-resources block)
 * <p>
 * This is used so that the ScopedUserActionRequestID can be autoclosed by the compiler.
 * It enforces the setRequestID/clearRequestID/setUserAction/clearUserAction calls to be nested.
 */
public class ScopedUserActionRequestID
implements AutoCloseable
{
    /*
     * Constructor.
     * Calls the setUserAction( userAction ) and setRequestID() methods.
     * @param userAction (String) - The user action to push on the stack.
     */
    public ScopedUserActionRequestID( String userAction ) {
        // If the action is rejected, the request ID is never pushed and the constructor throws
        // before any state changes.
        LogCorrelation.get().setUserAction( userAction );
        LogCorrelation.get().setRequestID();
    }
    
    /*
     * Called by the java7 try-with-resources block at the end of the code block.
     * Calls the clearRequestID() and clearUserAction() methods.
     */
    @Override
    public void close() {
        // The pops run in reverse order of the pushes, request ID first and then user action.
        LogCorrelation.get().clearRequestID();
        LogCorrelation.get().clearUserAction();
    }
}
