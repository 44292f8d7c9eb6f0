/*
 * Holds one string code and has no logic.
 */
package com.alberia.hs.entity;

public class WXEvent {
    public String code;
}
