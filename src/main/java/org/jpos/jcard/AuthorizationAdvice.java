package org.jpos.jcard;

/**
 * Authorization advice (2120) of an approval given in stand-in: when it carries 39=0000 it is posted
 * like an authorization, on the pending layer and without the funds check; otherwise it is acknowledged
 */
public class AuthorizationAdvice extends ForcePost {
    @Override
    protected short getLayerOffset() {
        return 1000;
    }

    @Override
    protected String getTransactionName() {
        return "AuthorizationAdvice";
    }
}
