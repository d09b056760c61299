package in.bravebex.common.framework.animation;

/**
 * An animation of an entity's named property, handed to a ParentProvider to start.
 */
public class Animation {
}
