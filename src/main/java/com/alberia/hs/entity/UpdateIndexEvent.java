/*
 * Holds one int type. Its values mean what the creating and reading code agree on.
 */
package com.alberia.hs.entity;


public class UpdateIndexEvent {
    public int type;
}
