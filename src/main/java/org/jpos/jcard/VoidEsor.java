/*
 * A Void subclass whose doPrepare only delegates to Void's, exposing it as public.
 */
package org.jpos.jcard;

import org.jpos.transaction.Context;

public class VoidEsor extends Void {

    public VoidEsor(){
        super();
    }

    @Override
    public int doPrepare (long id, Context ctx) throws Exception {
        return super.doPrepare(id,ctx);
    }
}
