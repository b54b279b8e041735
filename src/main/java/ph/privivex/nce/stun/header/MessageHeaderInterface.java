/*
 * Names six STUN message kinds: binding and shared-secret requests, responses and error responses.
 */
package ph.privivex.nce.stun.header;

public interface MessageHeaderInterface {

    enum MessageHeaderType {
        BindingRequest,
        BindingResponse,
        BindingErrorResponse,
        SharedSecretRequest,
        SharedSecretResponse,
        SharedSecretErrorResponse
    }
}
