package com.huawei.dlcatalog.exception;

/**
 * A failure of the data catalog credential services.
 */
public class DlCatalogException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    /**
     * Unchecked, so callers need not declare it; the cause is kept for the stack trace.
     */
    public DlCatalogException(String message, Throwable cause) {
        super(message, cause);
    }
}
