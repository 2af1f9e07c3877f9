/*
 * Checked exception that carries only a text message.
 */
package org.jpos.jcard.exception;

public class InvalidServiceResponse extends Exception {
    public InvalidServiceResponse(String message) {
        super(message);
    }
}
