/*
 * Names one Section of a Folio and carries its server version, which may be absent.
 */
package com.valnezo.cosmicoriginsandroid.model.vo;

/**
 * The values given for one Section of a Folio. A null serverVersion means "not given".
 */
public class SectionDescriptor {
   public String name;
   public Integer serverVersion;
}
