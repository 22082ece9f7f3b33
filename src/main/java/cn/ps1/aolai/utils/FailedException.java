/*
 * An unchecked failure whose message is the status code that OrgnController.failed answers with.
 */
package cn.ps1.aolai.utils;

/**
 * A business failure: the caller answers { "status": code }.
 */
public class FailedException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public FailedException() {
        super();
    }

    public FailedException(String code) {
        super(code);
    }
}
