package org.jpos.jcard.emv;

/**
 * CVN 22 builder class
 *
 */
public class CVN22DataBuilder extends CVN18DataBuilder {
}
