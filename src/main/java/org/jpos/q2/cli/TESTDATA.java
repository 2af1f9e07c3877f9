/*
 * Fills an empty database with generated test data through TestDataGenerator, and refuses when any
 * TranLog row already exists. args[1] goes to the generator as a path, and args[2] goes as
 * mglSetup when present, otherwise null.
 */
package org.jpos.q2.cli;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;

import org.jpos.ee.DB;
import org.jpos.ee.TranLog;
import org.jpos.q2.CLICommand;
import org.jpos.q2.CLIContext;
import org.jpos.util.TestDataGenerator;

public class TESTDATA implements CLICommand {
    public void exec(CLIContext cli, String[] args) throws Exception {
        DB db = new DB();
        try {
            db.open();
            CriteriaBuilder criteriaBuilder = db.session().getCriteriaBuilder();
            CriteriaQuery<Long> query = criteriaBuilder.createQuery(Long.class);
            query.select(criteriaBuilder.count(query.from(TranLog.class)));
            int count = db.session().createQuery(query).uniqueResult().intValue();
            if(count > 0){
                cli.println("Can't create schema. There is data in this database. Please clear");
                return;
            }
            String mglSetup = args.length>2?args[2]:null;
            TestDataGenerator generator = new TestDataGenerator(cli,args[1],mglSetup);
            generator.generateData();
            return;
        } catch (Exception e){
            cli.println("A problem occured. Check that paths given are correct, the DB has no data, and that the schema has been created (CREATESCHEMA)");
            e.printStackTrace();
            return;
        } finally {
            // Runs on every path, including the early refusal, so the session is always closed.
            db.close();
        }
    }
}
