/*
 * Plain holder for one food search result, with no logic.
 */
package com.alberia.hs.entity;

public class FoodSearchEntity {
    public int id;
    public  String name;
    public  int health_level;
    public int unit_type;
    public int calories;
}
