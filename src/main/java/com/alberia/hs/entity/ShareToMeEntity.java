/*
 * Plain holder for a shared user's id, picture, nickname and last sport time.
 */
package com.alberia.hs.entity;


public class ShareToMeEntity {
    public int id;
    public String headPortrait;
    public String nickName;
    public long lastSportTime;
}
