/*
 * Looks up card products through DBManager by name or code, lists the active ones that have a key
 * set with an HQL query on the current session, and saves through DB.
 */
package org.jpos.ee;

import java.util.List;

public class CardProductManager extends DBManager<CardProduct> {

    public CardProductManager(DB db) {
        super(db, CardProduct.class);
        this.db = db;
    }

    public CardProduct getCardProductByName(String name) {
        return super.getItemByParam("name", name, true);
    }

    public CardProduct getCardProductByCode(String code){
        return super.getItemByParam("code", code, true);
    }

    /**
     * Both conditions must hold; the list is empty when no product matches.
     */
    public List<CardProduct> listAllWithKeySetAndActive(){
        return db.session()
            .createQuery("from CardProduct c where not c.keySet is null and c.active = true", CardProduct.class)
            .list();
    }

    public void saveOrUpdate(CardProduct cardProduct) {
        db.saveOrUpdate(cardProduct);
    }

}
