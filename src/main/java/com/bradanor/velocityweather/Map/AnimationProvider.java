package com.bradanor.velocityweather.Map;

import java.util.List;

/**
 * Supplies the animations an {@link AnimationController} plays.
 */
interface AnimationProvider {
	List<Animation> getAnimations(AnimationController controller);
}
