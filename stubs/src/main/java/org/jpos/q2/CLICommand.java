// Stand-in for org.jpos.q2.CLICommand (jPOS), written from this project's callers.
package org.jpos.q2;

/** A command run by `Q2 --cli NAME args`: class org.jpos.q2.cli.NAME; args[0] is NAME. */
public interface CLICommand {
    void exec(CLIContext cli, String[] args) throws Exception;
}
