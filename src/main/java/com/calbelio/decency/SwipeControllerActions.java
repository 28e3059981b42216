package com.calbelio.decency;

/**
 * What a tap on a swiped row's button does. Both do nothing unless overridden.
 */
public abstract class SwipeControllerActions {

    public void onLeftClicked(int position) {
    }

    public void onRightClicked(int position) {
    }

}
