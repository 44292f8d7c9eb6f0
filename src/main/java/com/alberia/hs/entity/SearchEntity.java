/*
 * Plain holder for a search result's id, user name and icon string.
 */
package com.alberia.hs.entity;


public class SearchEntity {




    public int id;
    public String username;
    public String icon;
}
