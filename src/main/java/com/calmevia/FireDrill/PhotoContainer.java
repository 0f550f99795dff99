/*
 * Describes a parent view that owns one shared colour animator, so every placeholder inside it
 * pulses in step. PlaceholderAnimator counts its update listeners: adding the first one starts it
 * and removing the last one ends it, so it runs only while some view is listening.
 */
package com.calmevia.FireDrill;

import com.nineoldandroids.animation.ArgbEvaluator;
import com.nineoldandroids.animation.ValueAnimator;

public interface PhotoContainer {
    static class PlaceholderAnimator extends ValueAnimator {
        private int mNumListeners = 0;

        /**
         * The values are ARGB colours. The animator fades for one second each way, reversing
         * forever, after a one-second start delay.
         */
        public PlaceholderAnimator(int... values) {
            setIntValues(values);
            setDuration(1000);
            setEvaluator(new ArgbEvaluator());
            setRepeatCount(ValueAnimator.INFINITE);
            setRepeatMode(ValueAnimator.REVERSE);
            setStartDelay(1000);
        }        
        
        public int getColor() {
            return (Integer) getAnimatedValue();
        }
        
        @Override
        public void addUpdateListener(ValueAnimator.AnimatorUpdateListener listener) {
            super.addUpdateListener(listener);
            mNumListeners++;
            // The count is not checked for duplicates, so every add must be paired with exactly
            // one remove.
            if (mNumListeners == 1) {
                start();
            }
        }
        
        @Override
        public void removeUpdateListener(ValueAnimator.AnimatorUpdateListener listener) {
            super.removeUpdateListener(listener);
            mNumListeners--;
            if (mNumListeners == 0) {
                end();
            }
        }        
    }
    
    PlaceholderAnimator getPlaceholderAnimator();
}
