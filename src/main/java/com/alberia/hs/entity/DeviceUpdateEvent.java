/*
 * An empty class with no fields or methods, so its instances carry nothing but their type.
 */
package com.alberia.hs.entity;

public class DeviceUpdateEvent {
}
