/*
 * Carries the type and millisecond duration that AnimationFactory reads through package access,
 * and picks a random type for rotation.
 */
package com.norlenia.view.animation;

public class AnimationProperties {
    public enum AnimType {
        ANIMATION_VERTICAL_UP,
        ANIMATION_VERTICAL_DOWN,
        ANIMATION_HORIZONTAL_LEFT,
        ANIMATION_HORIZONTAL_RIGHT,
        ANIMATION_TOAST_DOWN,
        ANIMATION_TOAST_UP
    }

    public static AnimType getRandomType() {
        // After the cast this gives 1 to 4: 1 vertical up, 2 horizontal right, 3 horizontal left,
        // 4 vertical down via the default; toast types are never chosen.
        return getType((int) (Math.random() * 4 + 1));
    }

    private static AnimType getType(Integer i) {
        // A null index falls to the default, vertical down.
        if (i == null)
            i = 0;
        AnimType type = null;
        switch (i) {
            case 1:
                type = AnimationProperties.AnimType.ANIMATION_VERTICAL_UP;
                break;
            case 2:
                type = AnimationProperties.AnimType.ANIMATION_HORIZONTAL_RIGHT;
                break;
            case 3:
                type = AnimationProperties.AnimType.ANIMATION_HORIZONTAL_LEFT;
                break;
            default:
                type = AnimationProperties.AnimType.ANIMATION_VERTICAL_DOWN;
                break;
        }
        return type;
    }

    long duration;
    AnimType type;

    public AnimationProperties(long duration, AnimType type) {
        this.duration = duration;
        this.type = type;
    }
}
