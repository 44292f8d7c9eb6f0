/*
 * Declares an activity that adds no members to BaseAct.
 */
package com.alberia.hs.ui.data;

import com.alberia.hs.ui.base.BaseAct;

public class DataXZIndexAct extends BaseAct {}
