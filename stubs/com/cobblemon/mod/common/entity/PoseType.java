/* Stand-in for Cobblemon 1.6's PoseType (a few of its poses). */
package com.cobblemon.mod.common.entity;

public enum PoseType {
    STAND, WALK, SLEEP, PORTRAIT, PROFILE, NONE
}
