package co.talvinia.sdk.restapi.exception;

/**
 * A call to a remote service failed or was refused.
 */
public class RemoteServiceException extends Exception {

    public RemoteServiceException(String message) {
        super(message);
    }
}
