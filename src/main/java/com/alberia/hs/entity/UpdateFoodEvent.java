/*
 * Empty class: only its type carries meaning to the code that receives an instance.
 */
package com.alberia.hs.entity;


public class UpdateFoodEvent {

}
