package launch;

import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;

import org.robolectric.annotation.Filter;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowView;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/**
 * Stand-in for the end of an image view's animation in Android's draw pass, which Robolectric leaves
 * out: Robolectric runs a view's animation by itself and clears it when it ends, but never calls the
 * view's onAnimationEnd, which Android's draw pass calls once the animation has ended (even for an
 * invisible view that is fading in, as the app's RemoteImageView does). This calls it then, once per
 * animation. (Only image views: a shadow of View itself would not be the shadow of Robolectric's
 * other view shadows.)
 */
@Implements(ImageView.class)
public class AnimationEndStandIn extends ShadowView {
	@RealObject
	private View mView;
	private Animation mEnded;

	@Override
	@Filter(order = Filter.Order.AFTER)
	protected void clearAnimation() {
		super.clearAnimation();
		List<Animation> animations = getAnimations();
		Animation last = animations.isEmpty() ? null : animations.get(animations.size() - 1);
		if (last != null && last != mEnded && last.hasEnded()) {
			mEnded = last;
			ReflectionHelpers.callInstanceMethod(View.class, mView, "onAnimationEnd");
		}
	}
}
