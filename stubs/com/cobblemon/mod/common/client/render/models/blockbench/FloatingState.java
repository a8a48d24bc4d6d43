/* Stand-in for Cobblemon 1.6's FloatingState: a PosableState not tied to an entity (GUI models). */
package com.cobblemon.mod.common.client.render.models.blockbench;

public class FloatingState extends PosableState {
}
