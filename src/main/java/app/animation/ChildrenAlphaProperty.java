/*
 * Treats the alpha of all of a ViewGroup's children as one Float property that animators can
 * drive. The last value set is kept as a tag on the group and copied onto each current child.
 * Reading returns that tag, or 1.0 if no value has been set yet.
 */
package app.animation;

import android.util.Property;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.material.R;

public class ChildrenAlphaProperty extends Property {

    /**
     * This is the only instance, because the constructor is private.
     */
    public static final Property CHILDREN_ALPHA = new ChildrenAlphaProperty("childrenAlpha");

    private ChildrenAlphaProperty(String name) {
        super(Float.class, name);
    }

    public Float getChildrenAlpha(ViewGroup v) {
        Float alpha = (Float) v.getTag(R.id.mtrl_internal_children_alpha_tag);
        return alpha != null ? alpha : 1.0F;
    }

    public void setChildrenAlpha(ViewGroup v, Float value) {
        float alpha = value;
        v.setTag(R.id.mtrl_internal_children_alpha_tag, alpha);
        // Only children present now are updated, so children added later keep their own alpha
        // until the next set.
        int count = v.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = v.getChildAt(i);
            child.setAlpha(alpha);
        }
    }

    @Override
    public Object get(Object object) {
        return getChildrenAlpha((ViewGroup) object);
    }

    @Override
    public void set(Object object, Object value) {
        setChildrenAlpha((ViewGroup) object, (Float) value);
    }
}
