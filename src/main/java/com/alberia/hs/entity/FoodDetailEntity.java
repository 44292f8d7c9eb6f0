/*
 * A plain data holder for collection info, unit type, calories and a list of FoodConversionEntity
 * unit conversions.
 */
package com.alberia.hs.entity;

import java.util.List;

public class FoodDetailEntity {
    public int isCollection;
    public int collectionId;
    public int unitType;
    public int calories;
    public List<FoodConversionEntity> unit_list;
}
