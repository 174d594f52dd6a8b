/**
 * Unchecked exception that WebVpnRegKey throws for registry-file misuse and for wrapped I/O
 * errors.
 */
class WebVpnRegKeyException extends RuntimeException {
    public WebVpnRegKeyException() {
        super();
    }
    public WebVpnRegKeyException(String detailMessage) {
        super(detailMessage);
    }
}
