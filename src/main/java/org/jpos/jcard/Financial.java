/*
 * Authorization with layer offset zero and the name "Financial"; prepare is passed to the parent
 * unchanged.
 */
package org.jpos.jcard;

import java.io.Serializable;

public class Financial extends Authorization
{
    public Financial()
    {
        super();
    }

    public int prepare(long id, Serializable context)
    {
        return super.prepare(id, context);
    }

    protected short getLayerOffset()
    {
        return 0;
    }

    protected String getTransactionName()
    {
        return "Financial";
    }
}
