package com.valnezo.cosmicoriginsandroid.utils;

/**
 * A class representing a modification key to unlock modification of data.
 */
public class ModificationKey {
}
